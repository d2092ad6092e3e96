// Stand-in for the JPush push service's result of an alias or tag operation (a host, not served
// by any registry): 0 means success.
package cn.jpush.android.api;

public class JPushMessage {
    private final int errorCode;

    public JPushMessage(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
