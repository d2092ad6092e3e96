/*
 * Decides at launch whether to show the agreement dialog or go straight on, then after a
 * one-second pause opens either the main screen or the login screen. checkProtocol reads a stored
 * flag: a positive value skips the dialog, and otherwise the dialog's agree button starts app
 * initialisation and then the same delayed entry. enterApp finishes this screen in both branches,
 * so back navigation does not return here.
 */
package cn.valsavel.gjoamobile.welcome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.gjoamobile.functions.login.LoginActivity;
import cn.valsavel.gjoamobile.functions.tabbar.MainActivity;
import cn.valsavel.utils.baseactivity.GJBaseActivity;
import cn.valsavel.utils.view.protocolview.LEProtocolPopView;

import org.xutils.view.annotation.ContentView;

import work.core.SessionManager;

import app.message.popup.MqttManager;

import com.jaeger.library.StatusBarUtil;

/**
 * 欢迎界面：展示协议与隐私弹窗，并根据登录状态进入主页或登录页
 */
@ContentView(R.layout.activity_welcome)
public class WelcomeActivity extends GJBaseActivity {

  /** 用户同意隐私协议后的处理 */
  private void onAgreed(View v) {
    // On this path app initialisation runs only after agreement; when the stored flag is already
    // positive, checkProtocol goes to startDelayedEntry without calling initApp here.
    MyApplication.getApplicationInstance().initApp();
    startDelayedEntry();
  }

  /** onCreate：设置状态栏并检查是否需要展示协议弹窗 */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    StatusBarUtil.setTranslucentForImageView(this, 0, null);
    StatusBarUtil.setLightMode(this);
    // context is assigned by the base class onCreate, so super.onCreate must run first.
    checkProtocol(context);
  }

  /** 进入应用：若已登录进入主页，否则进入登录页 */
  public final void enterApp(View view) {
    if (MyApplication.getApplicationInstance().loggedIn) {
      Intent intent = new Intent(context, MainActivity.class);
      startActivity(intent);
    } else {
      // When not logged in, the local session is cleared and an offline status is sent before the
      // login screen opens.
      SessionManager.getInstance(context).clear();
      MqttManager.getInstance(context).sendOfflineStatus();
      Intent intent = new Intent(context, LoginActivity.class);
      startActivity(intent);
    }
    finish();
  }

  /** 检查协议并弹出隐私弹窗（首启时） */
  public final void checkProtocol(Context mContext) {
    SharedPreferences sp = mContext.getSharedPreferences("protocolPop", Context.MODE_PRIVATE);
    // A missing key yields -1, so the dialog shows unless a value above zero has been stored.
    int protocolPop = sp.getInt("protocolPop", -1);
    if (protocolPop > 0) {
      startDelayedEntry();
    } else {
      AlertDialog.Builder b = new AlertDialog.Builder(mContext);
      LEProtocolPopView pop = new LEProtocolPopView(mContext);
      b.setCancelable(false);
      b.setView(pop).create();
      AlertDialog dialog = b.show();
      // The view is given the dialog only after show() has created it.
      pop.setPopDialog(dialog);
      pop.setAgreeClickListener(v -> onAgreed(v));
    }
  }

  /** 延迟进入：短暂延迟后进入主页/登录 */
  public final void startDelayedEntry() {
    new Thread() {
      @Override
      public void run() {
        try {
          // The one-second wait runs on a worker thread so the caller is not blocked; enterApp is
          // then invoked from that thread with a null view.
          Thread.sleep(1000);
          enterApp(null);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
  }
}
