/*
 * Queries the server for pending enterprise invites and shows a prompt on the topmost page. start
 * posts checkInvites to the main looper, and checkInvites sends a GET through ActivityHelper. Its
 * ApiCallback then decides whether to prompt. Three shared fields gate this: checking merges
 * overlapping starts into one request, inviteHandled stops all further queries, and shownOn blocks
 * a second prompt while the page showing the first is still alive. SessionManager.clear resets
 * inviteHandled and shownOn, so a later login is prompted again.
 */
package monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.util.AppHelper;

import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.gjoamobile.functions.invite.InviteModel;
import cn.valsavel.gjoamobile.welcome.WelcomeActivity;
import cn.valsavel.utils.network.entity.ResultBean;
import cn.valsavel.utils.util.model.UserBean;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import network.ActivityHelper;
import network.ApiCallback;

/**
 * 页面监控：登录后页面启动时查询待处理的企业邀请并弹出邀请提示；关闭全部页面
 */
public class ActivityMonitor {
    public static ActivityMonitor instance;
    public Context context;
    /**
     * 邀请提示已处理（取消或前往查看），之后不再提示
     */
    public boolean inviteHandled = false;
    /**
     * 查询已安排或进行中时为 true，同时启动的多个页面只查询一次
     */
    public boolean checking = false;
    /**
     * 显示邀请提示的页面；该页面关闭前不再重复提示
     */
    public Activity shownOn;

    /**
     * Keeps the application context, so the singleton never holds on to an Activity.
     */
    public ActivityMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; later calls return the existing instance.
     */
    public synchronized static ActivityMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityMonitor(context);
        }
        return instance;
    }

    /**
     * 延迟 delaySeconds 秒后查询待处理的邀请（页面启动时为 0，工作台创建后为 1）
     */
    public void start(long delaySeconds) {
        // For example, three pages starting together call start three times, but only the first
        // call gets past this guard until the result arrives.
        if (inviteHandled || checking) {
            return;
        }
        checking = true;
        // A delay of 0 runs the check on a later pass of the main loop; a delay of 1 waits 1000
        // ms.
        new Handler(Looper.getMainLooper()).postDelayed(this::checkInvites, delaySeconds * 1000L);
    }

    public final void checkInvites() {
        // The false flag means no loading dialog, and the empty map adds no query string.
        ActivityHelper.getInstance(context).get("voucher/s/invite/list", new HashMap<String, Object>(), new ApiCallback(context, false) {
            @Override
            public void onResult(ResultBean result) {
                // Cleared before any early return, so a failed or ignored result still lets a
                // later start query again.
                checking = false;
                // inviteHandled is checked again because the user may have dealt with a prompt
                // while this request was in flight.
                if (!result.success || result.data == null || inviteHandled) {
                    return;
                }
                // Round-trips the generic data through JSON text to turn it into a typed list of
                // InviteModel.
                List<InviteModel> invites = JSON.parseArray(JSON.toJSONString(result.data), InviteModel.class);
                // 提示显示在当前最上层的页面上；启动页随即自行关闭，不在其上提示
                Activity top = MyApplication.getApplicationInstance().getTopActivity();
                if (invites.isEmpty() || top == null || top.isFinishing() || top instanceof WelcomeActivity) {
                    return;
                }
                // A prompt already shown on a page that is neither finishing nor destroyed
                // suppresses a new one; once that page closes, a new prompt is allowed.
                if (shownOn != null && !shownOn.isFinishing() && !shownOn.isDestroyed()) {
                    return;
                }
                shownOn = top;
                UserBean currentUser = AppHelper.getCurrentUser();
                // 尚未加入企业的用户接受邀请后自动登录该企业
                boolean autoLogin = currentUser == null || currentUser.group == null || currentUser.group.isEmpty();
                AppHelper.showInviteDialog(top, invites.size(), autoLogin);
            }
        });
    }

    /**
     * 关闭全部已打开的页面
     */
    public void finishAll() {
        // Iterates over a copy, so changes to the application's activity list while pages close do
        // not affect the loop.
        for (Activity activity : new ArrayList<Activity>(MyApplication.getApplicationInstance().activities)) {
            activity.finish();
        }
    }
}
