/*
 * Callback with no arguments and no result; implementations carry whatever state they need.
 */
package app.callback;

/**
 * 弹窗按钮回调
 */
public interface ActionCallback {

    void onAction();

}
