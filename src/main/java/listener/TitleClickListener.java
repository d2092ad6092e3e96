/*
 * Two no-argument callbacks, one for each title-bar button, back and right.
 */
package listener;

/**
 * GJTitleView 标题栏的点击回调
 */
public interface TitleClickListener {
    void onBackClick();

    void onRightClick();
}
