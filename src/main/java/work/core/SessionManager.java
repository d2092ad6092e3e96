/*
 * Singleton that holds the application context and offers one operation, clear. clear resets
 * session state kept in three places: the "login" SharedPreferences, fields of the MyApplication
 * instance, and ActivityMonitor's invite-prompt fields. After it runs, the next login starts
 * without a saved login and with zero unread counts, and it is prompted for pending invites again.
 */
package work.core;

import android.content.Context;

import cn.valsavel.gjoamobile.application.MyApplication;

import monitor.ActivityMonitor;

/**
 * 会话管理：未登录或退出登录时清除上一次登录留下的会话数据
 */
public class SessionManager {
    public static SessionManager instance;
    public Context context;

    public SessionManager(Context context) {
        // Keeps the application context so the singleton outlives any page that created it.
        this.context = context.getApplicationContext();
    }

    public synchronized static SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    /**
     * 清除会话：保存的登录密码摘要（TempPD，与 isLogin 一起决定启动时是否已登录），
     * 以及内存中的签名图、待切换的企业、未读计数（连同桌面角标）和邀请提示状态
     */
    public void clear() {
        // apply writes to disk asynchronously; the in-memory preferences reflect the removal at
        // once.
        context.getSharedPreferences("login", Context.MODE_PRIVATE).edit().remove("TempPD").apply();
        MyApplication application = MyApplication.getApplicationInstance();
        application.avatar = null;
        application.pendingGroupId = "";
        application.unreadBadge = 0;
        application.unreadPushCount = 0;
        application.unreadAlerts = 0;
        // Called after all counts are zeroed, so the badge it refreshes shows the cleared state.
        application.updateBadgeNumber();
        ActivityMonitor monitor = ActivityMonitor.getInstance(context);
        // Resetting both fields lets ActivityMonitor.start query again and show a prompt on any
        // page for the next user.
        monitor.inviteHandled = false;
        monitor.shownOn = null;
    }
}
