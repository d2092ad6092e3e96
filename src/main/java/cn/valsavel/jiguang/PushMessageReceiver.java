/*
 * Receives JPush callbacks: opening a notification routes the user according to the notification's
 * JSON extras, and each alias, tag, check-tag and mobile-number result is passed to
 * JPushEventDispatcher before the superclass handles it. A failed alias operation binds the
 * current user's id as alias again. readMsg posts a JSON list of ids to the gateway's read-all
 * endpoint with 60-second timeouts and ignores the outcome. The other message, command,
 * registration and connection callbacks have empty bodies.
 */
package cn.valsavel.jiguang;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.valsavel.utils.util.model.UserBean;
import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import app.config.ServerConfig;

import app.util.AppHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;

import com.alibaba.fastjson.JSON;


public class PushMessageReceiver extends JPushMessageReceiver {

  private static final String TAG = "PushMessageReceiver";

  private void readMsg(List<String> idList) {
    // The endpoint path is appended to the gateway base URL held by ServerConfig.
    String url = ServerConfig.getInstance().gatewayUrl + "/messegeTipsReceive/readAll";
    RequestParams params = new RequestParams(url);
    // 设置超时时间
    int timeOut = 60000;
    params.setConnectTimeout(timeOut);
    params.setReadTimeout(timeOut);
    // 设置header
    params.setHeader("Content-Type", "application/json");
    // 转换body
    String body = JSON.toJSONString(idList);
    params.setAsJsonContent(true);
    params.setBodyContent(body);
    // All four callbacks are empty, so success and failure both pass silently.
    x.http().post(params, new Callback.CommonCallback<String>() {
      @Override
      public void onSuccess(String result) {}

      @Override
      public void onError(Throwable ex, boolean isOnCallback) {}

      @Override
      public void onCancelled(CancelledException cex) {}

      @Override
      public void onFinished() {}
    });
  }

  @Override
  public void onMultiActionClicked(Context context, Intent intent) {
    // Without an action extra there is nothing to dispatch on, so the method returns.
    String nActionExtra = intent.getExtras().getString("cn.jpush.android.NOTIFIACATION_ACTION_EXTRA");
    // 开发者根据不同 Action 携带的 extra 字段来分配不同的动作。
    if (nActionExtra == null) {
      return;
    }
    if (nActionExtra.equals("my_extra1")) {
    } else if (nActionExtra.equals("my_extra2")) {
    } else if (nActionExtra.equals("my_extra3")) {
    }
  }

  @Override
  public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    // The opened notification is removed from the tray before its extras are parsed.
    JPushInterface.clearNotificationById(context, message.notificationId);
    try {
      // Any exception thrown while parsing the extras or opening a target is caught below and only
      // printed.
      Map<String, Object> map = JSON.parseObject(message.notificationExtras);
      // notice_type takes precedence over config: when both keys exist only notice_type is
      // examined, and any type other than salaryPublish does nothing.
      if (map.containsKey("notice_type")) {
        if ("salaryPublish".equals(map.get("notice_type").toString())) {
          // 跳转
          SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
          UserBean userBean = AppHelper.getCurrentUser();
          // The salary page receives the current user's token, token type, id and name, the
          // gateway URL, and the TempPD value from the login preferences, or an empty string if it
          // is absent.
          Map<String, Object> configMap = new HashMap<>();
          configMap.put("token", userBean.access_token);
          configMap.put("tokenType", userBean.token_type);
          configMap.put("uid", userBean.userId);
          configMap.put("username", userBean.fullName);
          configMap.put("globalUrl", ServerConfig.getInstance().gatewayUrl);
          configMap.put("password", sp.getString("TempPD", ""));
          FlutterBoostRouteOptions request = new FlutterBoostRouteOptions.Builder()
              .pageName("kSalaryPage")
              .arguments(configMap)
              .build();
          // FlutterBoost opens the Flutter page registered as kSalaryPage with these arguments.
          FlutterBoost.instance().open(request);
        }
      } else if (map.containsKey("config")) {
        // Without notice_type, the config value is passed to AppHelper.openTarget as a string.
        AppHelper.openTarget(context, map.get("config").toString());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onMessage(Context context, CustomMessage customMessage) {
  }

  @Override
  public void onCommandResult(Context context, CmdMessage cmdMessage) {
  }

  @Override
  public void onNotifyMessageArrived(Context context, NotificationMessage message) {
  }

  @Override
  public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
  }

  @Override
  public void onRegister(Context context, String registrationId) {
  }

  @Override
  public void onConnected(Context context, boolean isConnected) {
  }

  @Override
  public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    // The dispatcher sees every alias result, including failures, before any retry.
    JPushEventDispatcher.getInstance().handleAliasResult(context, jPushMessage);
    // A non-zero error code means the alias operation failed; the alias is set again with sequence
    // 1 and the current user's id, but only if a user with an id exists.
    if (jPushMessage.getErrorCode() != 0) {
      // 绑定失败的情况下 重新绑定
      UserBean userBean = AppHelper.getCurrentUser();
      if (userBean != null && userBean.userId != null) {
        JPushInterface.setAlias(context, 0x01, userBean.userId);
      }
    }
    super.onAliasOperatorResult(context, jPushMessage);
  }

  @Override
  public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    JPushEventDispatcher.getInstance().handleCheckTagResult(context, jPushMessage);
    super.onCheckTagOperatorResult(context, jPushMessage);
  }

  @Override
  public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    JPushEventDispatcher.getInstance().handleMobileNumberResult(context, jPushMessage);
    super.onMobileNumberOperatorResult(context, jPushMessage);
  }

  @Override
  public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    JPushEventDispatcher.getInstance().handleTagResult(context, jPushMessage);
    super.onTagOperatorResult(context, jPushMessage);
  }
}
