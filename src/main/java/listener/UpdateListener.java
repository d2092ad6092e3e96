/*
 * Single callback; the implementer receives only a message string describing the failure.
 */
package listener;

/**
 * 检查更新出错时的回调，可能在后台线程调用
 */
public interface UpdateListener {
    void onError(String msg);
}
