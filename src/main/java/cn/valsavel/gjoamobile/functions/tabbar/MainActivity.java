/*
 * Hosts the bottom tab bar. onCreate adds each tab's fragment to main_content already hidden, maps
 * the radio button id to it in tabs, then checks the message tab so the checked-change listener
 * shows it. showTab hides currentFragment and shows the fragment for the checked id in one
 * transaction. A receiver for the "log_out_action" broadcast calls logOut, which clears login
 * state and session, stops MQTT, finishes tracked activities and opens LoginActivity. The receiver
 * is unregistered in onDestroy.
 */
package cn.valsavel.gjoamobile.functions.tabbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.message.popup.MqttManager;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.gjoamobile.functions.login.LoginActivity;
import cn.valsavel.gjoamobile.functions.message.HomeFragment;
import cn.valsavel.utils.baseactivity.GJBaseActivity;

import monitor.ActivityMonitor;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import work.core.SessionManager;

/**
 * 主页面：底部五个标签（消息、通讯录、工作台、工作、我的），双击返回退出；
 * 收到 "log_out_action" 广播时退出登录并回到登录页
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends GJBaseActivity {
    @ViewInject(R.id.main_tab_bar)
    private RadioGroup tabBar;

    /**
     * 标签按钮 id 对应的页面
     */
    public SparseArray<Fragment> tabs = new SparseArray<>();
    /**
     * Fragment now shown. It is null until the first showTab, so the first switch has nothing to
     * hide.
     */
    public Fragment currentFragment;
    public LogOutReceiver logOutReceiver;

    public class LogOutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            logOut();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exitOnDoubleBack = true;

        // 每个标签页一行：addTab(标签按钮 id, 页面)
        // 页面全部先加入并隐藏，切换标签时显示/隐藏（页面按 onHiddenChanged 刷新）
        addTab(R.id.tab_message, new HomeFragment());
        addTab(R.id.tab_attendance, new cn.valsavel.gjoamobile.functions.attendance.AttendanceFragment());
        addTab(R.id.tab_contacts, new cn.valsavel.gjoamobile.functions.contacts.ContactsFragment());
        addTab(R.id.tab_work, new cn.valsavel.gjoamobile.functions.work.WorkFragment());
        addTab(R.id.tab_my, new cn.valsavel.gjoamobile.functions.my.MyHomeFragment());

        // The listener is set before check so that check(R.id.tab_message) reaches showTab and the
        // message page becomes visible.
        tabBar.setOnCheckedChangeListener((group, checkedId) -> showTab(checkedId));
        tabBar.check(R.id.tab_message);

        logOutReceiver = new LogOutReceiver();
        IntentFilter intentFilter = new IntentFilter("log_out_action");
        // From API 33 (TIRAMISU) the flag overload exists. RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(logOutReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(logOutReceiver, intentFilter);
        }
    }

    /**
     * Each tab is its own transaction, added and hidden at once, so every page exists before any
     * is shown. Adding a tabId twice replaces the map entry but puts a second fragment in the
     * container.
     */
    public final void addTab(int tabId, Fragment fragment) {
        tabs.put(tabId, fragment);
        getSupportFragmentManager().beginTransaction().add(R.id.main_content, fragment).hide(fragment).commit();
    }

    /**
     * 显示标签对应的页面，隐藏当前页面；没有页面的标签不切换内容
     */
    public final void showTab(int tabId) {
        Fragment fragment = tabs.get(tabId);
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Reselecting the current tab hides and shows the same fragment in one transaction, which
        // leaves it visible.
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        transaction.show(fragment).commit();
        currentFragment = fragment;
    }

    /**
     * 退出登录：清除登录状态和会话，断开消息连接，关闭所有页面并打开登录页
     */
    public final void logOut() {
        // State is cleared first. finishAll runs before startActivity, so LoginActivity is created
        // after the existing activities are asked to finish and is not among them.
        MyApplication.getApplicationInstance().setLoggedIn(false);
        MqttManager.getInstance(this).stopMqtt();
        SessionManager.getInstance(this).clear();
        ActivityMonitor.getInstance(this).finishAll();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate. Without it the receiver would outlive this
        // activity.
        unregisterReceiver(logOutReceiver);
    }
}
