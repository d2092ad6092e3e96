/*
 * Singleton that receives JPush operation results for alias, tags, tag check and mobile number,
 * and only logs them. Each handler passes a label to log, which writes an info line for error code
 * 0 and a warning with the code otherwise.
 */
package cn.valsavel.jiguang;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.api.JPushMessage;

/**
 * 极光推送操作（别名、标签、标签校验、手机号）的结果写入日志；结果码 0 为成功
 */
public class JPushEventDispatcher {

    private static final String TAG = "JPushEventDispatcher";
    private static JPushEventDispatcher instance;

    /**
     * Synchronized so that two threads calling it first at the same time cannot create two
     * instances.
     */
    public static synchronized JPushEventDispatcher getInstance() {
        if (instance == null) {
            instance = new JPushEventDispatcher();
        }
        return instance;
    }

    public void handleAliasResult(Context context, JPushMessage jPushMessage) {
        log("别名", jPushMessage);
    }

    public void handleTagResult(Context context, JPushMessage jPushMessage) {
        log("标签", jPushMessage);
    }

    public void handleCheckTagResult(Context context, JPushMessage jPushMessage) {
        log("标签校验", jPushMessage);
    }

    public void handleMobileNumberResult(Context context, JPushMessage jPushMessage) {
        log("手机号", jPushMessage);
    }

    private void log(String operation, JPushMessage jPushMessage) {
        // Only the error code is read; any nonzero value, whatever it means, takes the warning
        // branch.
        int code = jPushMessage.getErrorCode();
        if (code == 0) {
            Log.i(TAG, operation + "设置成功");
        } else {
            Log.w(TAG, operation + "设置失败，错误码 " + code);
        }
    }
}
