/*
 * Shared base for the app's screens. onCreate sets the page to 1, stores the activity as context,
 * injects views through xUtils, sets the window background from a colour resource, and wires the
 * title view, if the layout has one, to onRefresh and handleBack. Subclasses page through pageNo:
 * resetPage and nextPage change it and call onLoadData, then finishRefreshOrLoad and
 * updateLoadMore close the spinner and switch load-more by the result's page total. It also offers
 * toasts, an optional double-back exit, a dialog that leads to the app's system settings, and a
 * font scale fixed at 1.
 */
package cn.valsavel.utils.baseactivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.utils.network.entity.ResultBean;
import cn.valsavel.utils.view.GJTitleView;

import com.scwang.smart.refresh.layout.constant.RefreshState;

import network.ActivityHelper;

import org.xutils.x;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import listener.TitleClickListener;

import es.dmoral.toasty.Toasty;

/**
 * 基础 Activity：统一处理页面状态、点击事件与生命周期逻辑
 */
public class GJBaseActivity extends FragmentActivity implements View.OnClickListener {

  /**
   * Set to this activity in onCreate; the Toasty helpers and the double-back toast use it, so they
   * need onCreate to have run.
   */
  public Context context;
  public int pageNo;
  public boolean loading;
  public GJTitleView titleView;
  public ActivityHelper activityHelper;
  /** 是否需要双击退出 */
  public boolean exitOnDoubleBack;
  /** 双击退出参考变量 */
  public long lastBackPressTime;
  /** 当前 Activity 引用 */
  public volatile static Activity currentActivity;

  /** 恢复时刷新当前 Activity 引用 */
  @Override
  public void onResume() {
    super.onResume();
    setCurrentActivity(this);
  }

  /** 设置当前 Activity 引用 */
  public final void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  /** 标题栏返回处理：默认调用 onBackPressed */
  public void handleBack() {
    onBackPressed();
  }

  @Override
  public void onClick(View v) {

  }

  /** 标题栏右侧点击回调，子类可重写 */
  public void onRefresh() {

  }

  /**
   * 刷新或加载完成后收起相应头部/底部。
   */
  public void finishRefreshOrLoad(RefreshLayout refreshLayout) {
    // Only a page-1 refresh still in the Refreshing state closes the header; every other case
    // closes the footer.
    if (pageNo == 1 && refreshLayout.getState() == RefreshState.Refreshing) {
      refreshLayout.finishRefresh();
    } else {
      refreshLayout.finishLoadMore();
    }
  }

  /** 更新分页加载状态，根据总页数启用或禁用加载更多 */
  public void updateLoadMore(RefreshLayout refreshLayout, ResultBean resultBean) {
    // With totalPages 5 and pageNo 2, load-more stays on; at pageNo 5, or with a null result, it
    // is switched off.
    if (resultBean != null && resultBean.totalPages > pageNo) {
      refreshLayout.setEnableLoadMore(true);
    } else {
      refreshLayout.setEnableLoadMore(false);
    }
  }

  public void nextPage() {
    // The page is advanced before onLoadData runs, so the subclass loads the new page number.
    pageNo += 1;
    onLoadData();
  }

  public void resetPage() {
    pageNo = 1;
    onLoadData();
  }

  public void onLoadData() {

  }

  public void showToast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  public void showSuccessToast(String message) {
    Toasty.success(context, message, Toast.LENGTH_SHORT, true).show();
  }

  public void showWarningToast(String message) {
    Toasty.warning(context, message, Toast.LENGTH_SHORT, true).show();
  }

  public void showErrorToast(String message) {
    Toasty.error(context, message, Toast.LENGTH_SHORT, true).show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    pageNo = 1;
    context = this;
    activityHelper = ActivityHelper.getInstance(this);
    // Injection runs after super.onCreate so the @ContentView layout is in place before
    // findViewById looks for the title view.
    x.view().inject(this);
    getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.color_f2f2f2));
    titleView = findViewById(R.id.gj_title_view);
    if (titleView != null) {
      titleView.setmCallBack(new TitleClickListener() {
        @Override
        public void onRightClick() {
          onRefresh();
        }

        @Override
        public void onBackClick() {
          handleBack();
        }
      });
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (!exitOnDoubleBack) {
      return super.onKeyDown(keyCode, event);
    }
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
      // 双击退出逻辑
      if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
        Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_SHORT).show();
        lastBackPressTime = System.currentTimeMillis();
      } else {
        MyApplication.getApplicationInstance().exitApp();
      }
      // The back event is consumed in both cases, so the default back handling does not run.
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /** 提示对话框：引导前往应用设置页 */
  public void showGoSettingsDialog(String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert);
    builder.setTitle("提示");
    builder.setMessage(message);
    builder.setCancelable(false);
    // The dialog cannot be dismissed by tapping outside it; only the settings button acts, and
    // cancel just closes it.
    builder.setPositiveButton("前往设置", (dialog, i) -> openAppSettings(dialog, i));
    builder.setNegativeButton("取消", null);
    builder.show();
  }

  private void openAppSettings(DialogInterface dialog, int which) {
    Intent intent = new Intent();
    // NEW_TASK lets the settings screen start as its own task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Below API 9, the installed-app details screen is opened by explicit component with the
    // package name as an extra; from API 9 on, the standard app-details action with a package: URI
    // is used.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
      intent.setAction("android.intent.action.VIEW");
      String targetPackage = "com.android.settings";
      String targetClass = "com.android.settings.InstalledAppDetails";
      intent.setClassName(targetPackage, targetClass);
      intent.putExtra("com.android.settings.ApplicationPkgName", this.getPackageName());
    } else {
      intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
      Uri uri = Uri.fromParts("package", this.getPackageName(), null);
      intent.setData(uri);
    }
    startActivity(intent);
  }

  /** 禁止系统字体缩放：将页面字体缩放固定为 1.0 */
  @Override
  public Resources getResources() {
    Resources resources = super.getResources();
    // Any font scale other than 1, e.g. 1.3 from system settings, is overwritten with 1 and
    // written back into the Resources, so text sizes ignore the user's font setting from the first
    // resource lookup on.
    if (resources != null && resources.getConfiguration().fontScale != 1) {
      Configuration configuration = resources.getConfiguration();
      configuration.fontScale = (float) 1;
      resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
    return resources;
  }
}
