/*
 * Two callbacks: one for the submitted search text and one for focus changes.
 */
package listener;

/**
 * LESearchView 搜索框的回调：回车搜索和焦点变化
 */
public interface SearchCallback {
    void onSearch(String text);

    void onFocusChange(boolean focused);
}
