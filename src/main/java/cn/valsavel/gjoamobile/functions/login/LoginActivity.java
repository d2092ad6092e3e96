/*
 * Login screen: restores the last username and the environment-switch flag from the "login"
 * SharedPreferences, keeps the login button in view above the keyboard, and lets a run of logo
 * taps reveal a popup for choosing the server environment. A login tap hides the keyboard,
 * requests storage permissions still missing below API 33, and then doLogin validates input,
 * encrypts the password and posts it to auth/form. The reply becomes a UserBean that is saved
 * before the user goes back (launched with a code of 400 or more), into MainActivity (private
 * auths present) or to the kJoinGroup Flutter page.
 */
package cn.valsavel.gjoamobile.functions.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Toast;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.gjoamobile.functions.tabbar.MainActivity;
import cn.valsavel.utils.baseactivity.GJBaseActivity;
import cn.valsavel.utils.network.entity.ResultBean;
import cn.valsavel.utils.network.header.GJEnvironmentConfig;
import cn.valsavel.utils.util.model.UserBean;
import cn.valsavel.utils.util.model.UserPrivateAuth;
import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.jaeger.library.StatusBarUtil;

import network.ApiCallback;

import app.config.ServerConfig;

import app.util.AppHelper;
import app.util.HexMd5;
import app.util.PasswordCipher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;

import monitor.ActivityMonitor;

import auth.AuthInfo;

@ContentView(R.layout.activity_login)
public class LoginActivity extends GJBaseActivity {

    /**
     * Shown when the showEnvironmentSetting preference exists or after the logo taps, hidden again
     * by hideEnvSetting; its label names the selected environment.
     */
    @ViewInject(R.id.login_setting_btn)
    private Button mLoginSettingBtn;


    /**
     * 登录按钮
     */
    @ViewInject(R.id.login_btn)
    private Button loginBtn;
    /**
     * 用户名输入框
     */
    @ViewInject(R.id.login_username)
    private EditText username_et;

    /**
     * 密码输入框
     */
    @ViewInject(R.id.login_password)
    private EditText password_et;

    /**
     * Start time, in epoch milliseconds, of the current three-second logo-tap window used by
     * onSettingsTap.
     */
    public long lastClickTime;
    /**
     * Taps counted inside the current window; reset to zero whenever a new window starts.
     */
    public long clickCount = 0;

    /**
     * Environment chooser built once by initEnvPopup and shown by showPopWindow.
     */
    public PopupWindow envPopup;
    /**
     * Callback of the login request last posted; kept so onResult can call dismiss on it.
     */
    public ApiCallback requestTask;

    /**
     * Guards doLogin against a second request while one is pending; set just before posting and
     * cleared first in onResult.
     */
    public boolean loggingIn = false;

    /**
     * Value of the "type" intent extra, 0 when absent; exactly 403 shows the expired-login dialog,
     * and any value of 400 or more makes a successful login save the user and go back.
     */
    public int statusCode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // getExtras() is null when the intent carries no extras, so it is checked before the key
        // lookup.
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("type")) {
                statusCode = getIntent().getIntExtra("type", statusCode);
            }
        }


        StatusBarUtil.setTranslucentForImageView(this, 0, null);
        StatusBarUtil.setLightMode(this);


        com.gyf.immersionbar.ImmersionBar.with(this).init();
        // Only the exact code 403 raises this prompt; other codes of 400 or more change only what
        // happens after login.
        if (statusCode == 403){
            AppHelper.showConfirmDialog(context, "提示", "登录失效，请重新登录", null, null);
        }

        //读取上次登录使用的账户名
        SharedPreferences sharedPreferences = getSharedPreferences("login", Context.MODE_PRIVATE);

        //判断是否已经存在username属性，存在时将其值重新赋给账号输入框
        if (sharedPreferences.contains("username")) {
            username_et.setText(sharedPreferences.getString("username", ""));
        }
        if (sharedPreferences.contains("showEnvironmentSetting")) {
            mLoginSettingBtn.setVisibility(View.VISIBLE); // 显示 环境设置 按钮
        }

        // The root view's layout changes drive the scrolling that keeps the login button reachable
        // while the keyboard is open.
        View scrollView = findViewById(R.id.root_view);
        // 绑定滚动buttom问题
        bindKeyboardScroll(scrollView, loginBtn);

        // Logo taps count toward revealing the environment button; the same preferences object
        // receives the saved flag.
        findViewById(R.id.logo_img).setOnClickListener(v -> onSettingsTap(sharedPreferences, v));

        // Sets mLoginSettingBtn's label, so it relies on that button already being bound.
        initEnvPopup();

        loginBtn.setOnClickListener(this::onLoginClick);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 100, as used in onLoginClick, continues to doLogin, and only the first
        // result is read; an empty result array, as when the request is interrupted, counts as not
        // granted.
        boolean granted = requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            doLogin();
        }
    }

    /**
     * Registers a global-layout listener that re-runs scrollToShowView on each layout pass, such
     * as when the soft keyboard opens or closes.
     */
    public static void bindKeyboardScroll(View scrollView, View bottomView) {
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            scrollToShowView(scrollView, bottomView); // 当键盘弹出或收起时滚动视图
        });
    }

    public static void scrollToShowView(View scrollView, View targetView) {
        Rect rect = new Rect();
        scrollView.getWindowVisibleDisplayFrame(rect);

        // Root view height serves as the screen height for the keyboard test below.
        int screenHeight = scrollView.getRootView().getHeight();

        // The keyboard counts as open when the part of the root view below the visible frame
        // exceeds a quarter of its height: a 2000 px root with visible bottom 1200 leaves 800 >
        // 500, so it scrolls.
        if (scrollView.getRootView().getHeight() - rect.bottom > screenHeight / 4) {
            // 键盘弹出，滚动到底部按钮
            int[] location = new int[2];
            targetView.getLocationInWindow(location);
            // Scrolls just enough to bring the target's bottom edge to the visible bottom: a
            // target at y 1500, 120 high, with visible bottom 1200 gives 1500 + 120 - 1200 = 420.
            int scrollTo = location[1] + targetView.getHeight() - rect.bottom;

            scrollView.scrollTo(0, scrollTo);
        } else {
            // 键盘收起，回到顶部
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Hides the keyboard, gathers storage permissions still missing, and either requests them,
     * with doLogin resumed in onRequestPermissionsResult, or logs in at once.
     */
    private void onLoginClick(View v) {
        hideKeyboard();

        //权限申请
        List<String> permissions = new ArrayList();

        int per_WRITE = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int per_READ = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);//读取权限

        // Entries are added only below API 33, each only when not yet granted; from API 33 the
        // list stays empty and doLogin runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int per_Image = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            if (per_WRITE != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (per_READ != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }


        if (!permissions.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 100);
            } else {
                // Request code 100 links the answer back to onRequestPermissionsResult; both
                // permissions are asked for together even if one is already granted.
                androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
            }
        } else {
            doLogin();
        }
    }

    @Event(value = R.id.registerBtn)
    private void goRegister(View view) {
        UserBean currentUser = AppHelper.getCurrentUser();

        //跳转到注册页面
        Map<String, Object> param = new HashMap();
        // The registration Flutter page receives only the gateway and image server URLs, no token.
        param.put("globalUrl", ServerConfig.getInstance().gatewayUrl);
        param.put("globalImageUrl", ServerConfig.getInstance().serverUrl);

        FlutterBoostRouteOptions request = new FlutterBoostRouteOptions.Builder()
                .pageName("kRegister")
                .arguments(param)
                .build();
        FlutterBoost.instance().open(request);


    }


    @Event(value = R.id.login_setting_btn)
    private void showPopWindow(View view) {
        View windowView = getWindow().getDecorView();
        // Shows the full-screen environment popup anchored to the bottom of the window's decor
        // view.
        envPopup.showAtLocation(windowView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 隐藏虚拟键盘
     */
    public final void hideKeyboard() {
        // Focus is cleared on the contentView ScrollView, then the input method is hidden using
        // that view's window token.
        ScrollView scrollView = findViewById(R.id.contentView);
        scrollView.clearFocus(); // 清除焦点

        InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputmanger.hideSoftInputFromWindow(scrollView.getWindowToken(), 0);
    }


    /**
     * A tap more than three seconds after the window start opens a new window with count zero;
     * taps inside it increment the count, and at the seventh increment, the eighth tap, the button
     * appears and showEnvironmentSetting is saved. The window start does not move with each tap,
     * so all eight taps must fall within three seconds of the first; further taps in that window
     * repeat the toast.
     */
    private void onSettingsTap(SharedPreferences sharedPreferences, View v) {
        if (System.currentTimeMillis() - lastClickTime > 3000) {
            lastClickTime = System.currentTimeMillis();
            clickCount = 0;
        } else {
            clickCount++;

            if (clickCount >= 7) {
                mLoginSettingBtn.setVisibility(View.VISIBLE);
                Toast.makeText(this, "已显示可切换环境按钮", Toast.LENGTH_SHORT).show();
                sharedPreferences.edit().putString("showEnvironmentSetting", "true").apply();
            }
        }
    }


    /**
     * Removing the preference keeps the button hidden on later launches too, since onCreate shows
     * it only when the key exists.
     */
    private void hideEnvSetting(SharedPreferences sh, View v) {
        envPopup.dismiss();

        sh.edit().remove("showEnvironmentSetting").apply();
        mLoginSettingBtn.setVisibility(View.GONE);
    }

    private void selectReserveEnv(SharedPreferences sh, View v) {
        envPopup.dismiss();

        // Each environment choice saves the enum's toString under "environment", switches
        // ServerConfig at once and relabels the button as development, test or production;
        // initEnvPopup reads the same key back.
        sh.edit().putString("environment", GJEnvironmentConfig.RESERVE.toString()).apply();
        ServerConfig.getInstance().setEnvironment(GJEnvironmentConfig.RESERVE);
        mLoginSettingBtn.setText("环境(开发)");
    }


    private void selectDebugEnv(SharedPreferences sh, View v) {
        envPopup.dismiss();

        // Same steps as selectReserveEnv, for DEBUG with the test label.
        sh.edit().putString("environment", GJEnvironmentConfig.DEBUG.toString()).apply();
        ServerConfig.getInstance().setEnvironment(GJEnvironmentConfig.DEBUG);
        mLoginSettingBtn.setText("环境(测试)");
    }

    private void selectReleaseEnv(SharedPreferences sh, View v) {
        envPopup.dismiss();

        // Same steps as selectReserveEnv, for RELEASE with the production label.
        sh.edit().putString("environment", GJEnvironmentConfig.RELEASE.toString()).apply();
        ServerConfig.getInstance().setEnvironment(GJEnvironmentConfig.RELEASE);
        mLoginSettingBtn.setText("环境(正式)");
    }


    private void dismissEnvPopup(View view) {
        envPopup.dismiss();
    }


    /**
     * Builds the popup once: full-screen, touchable and closed by outside touches, with five
     * buttons bound to the three environment handlers, hideEnvSetting and close.
     */
    public final void initEnvPopup() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.layout_select_environment, null, false);
        this.envPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.envPopup.setOutsideTouchable(true);
        this.envPopup.setTouchable(true);
        this.envPopup.setAnimationStyle(R.style.anim_menu_bottombar);

        // Captured by the button lambdas; the same "login" file also holds username, the
        // environment flag and TempPD.
        SharedPreferences sh = getSharedPreferences("login", Context.MODE_PRIVATE);

        contentView.findViewById(R.id.btn_release).setOnClickListener(v -> selectReleaseEnv(sh, v));
        contentView.findViewById(R.id.btn_debug).setOnClickListener(v -> selectDebugEnv(sh, v));
        contentView.findViewById(R.id.btn_reserve).setOnClickListener(v -> selectReserveEnv(sh, v));
        contentView.findViewById(R.id.btn_hide).setOnClickListener(v -> hideEnvSetting(sh, v));
        contentView.findViewById(R.id.btn_close).setOnClickListener(this::dismissEnvPopup);

        // A missing or unrecognised stored value falls back to the production label; this only
        // relabels the button and does not call setEnvironment.
        String envKey = sh.getString("environment", GJEnvironmentConfig.RELEASE.toString());
        if (envKey.equals(GJEnvironmentConfig.DEBUG.toString())) {
            mLoginSettingBtn.setText("环境(测试)");
        } else if (envKey.equals(GJEnvironmentConfig.RESERVE.toString())) {
            mLoginSettingBtn.setText("环境(开发)");
        } else {
            mLoginSettingBtn.setText("环境(正式)");
        }
    }


    /**
     * Returns at once while loggingIn is set, rejects an empty trimmed username or password by
     * toasting that field's hint, saves the username, and posts the encrypted password to
     * auth/form.
     */
    public final void doLogin() {
        if (loggingIn) return;
        //获取输入账号和密码
        String username = username_et.getText().toString().trim();
        String password = password_et.getText().toString().trim();

        //对账号密码做非空校验
        if (com.blankj.utilcode.util.StringUtils.isEmpty(username)) {
            // The field hint doubles as the empty-field message, shown through showSuccessToast.
            showSuccessToast(username_et.getHint().toString());
            return;
        }
        if (com.blankj.utilcode.util.StringUtils.isEmpty(password)) {
            showSuccessToast(password_et.getHint().toString());
            return;
        }
        //使用请求体进行参数封装
        Map<String, Object> body = new HashMap<>();
        body.put("username", username);

        // The body carries the password only as PasswordCipher.encrypt output.
        body.put("password", PasswordCipher.encrypt(password));

        SharedPreferences sh = getSharedPreferences("login", Context.MODE_PRIVATE);
        // Saved before the request, so the username is prefilled next time even when login fails.
        sh.edit().putString("username", username).apply();


        // Set only after validation passes, so an empty-field rejection leaves later taps working.
        loggingIn = true;
        //将api的路径和请求参数通过post传递给http帮助类
        requestTask = new ApiCallback(context, true) {
            @Override
            public void onResult(ResultBean result) {
                // Cleared before anything else so a failed attempt can be retried.
                loggingIn = false;

                if (result.success) {       //表示返回结果正常
                    boolean isAuth = false;

                    // On success data is cast to a map holding a user map and token, with group,
                    // auth, currentAuths and extend read only when present.
                    Map<String, Object> data = (Map<String, Object>) result.data;
                    Map<String, Object> user = (Map<String, Object>) data.get("user");

                    // Stores an MD5 hex of the plain password under TempPD in the login
                    // preferences.
                    sh.edit().putString("TempPD", HexMd5.md5(password)).apply();

                    String orgId = "";
                    // group becomes the user's group, left as an empty string when absent.
                    if (data.containsKey("group")) {
                        orgId = data.get("group").toString();
                    }
                    // auth is kept on the user as a JSON string and also parsed with Gson into
                    // AuthInfo; a non-empty privateAuths list sets isAuth, which later chooses
                    // MainActivity over kJoinGroup.
                    if (data.containsKey("auth")) {//判断是否有权限
                        Map<String, Object> authMap = (Map<String, Object>) data.get("auth");
                        user.put("auth", com.alibaba.fastjson.JSON.toJSONString(authMap));
                        List<UserPrivateAuth> authList = new Gson().fromJson(com.alibaba.fastjson.JSON.toJSONString(authMap), AuthInfo.class).privateAuths;
                        if (authList != null && authList.size() > 0) {
                            isAuth = true;
                        }
                    }
                    if (data.containsKey("currentAuths")) {
                        Map<String, Object> authMap = (Map<String, Object>) data.get("currentAuths");
                        user.put("currentAuths", com.alibaba.fastjson.JSON.toJSONString(authMap));
                    }

                    // token becomes access_token, and the server's id is dropped before the map
                    // turns into a UserBean.
                    user.put("access_token", (String) data.get("token"));
                    user.put("group", orgId);
                    user.remove("id");

                    //获取头像
                    Map<String, Object> extend = null;
                    if (data.containsKey("extend")) {
                        extend = (Map<String, Object>) data.get("extend");
                    }

                    // Converts the map by serialising it to JSON and parsing it back with
                    // fastjson, so map keys land on UserBean's fields.
                    UserBean userBean = com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(user), UserBean.class);
                    String tokenType = userBean.token_type;
                    // A missing or empty token_type defaults to Bearer, which the invite and join
                    // pages receive as tokenType.
                    if (tokenType == null || tokenType.isEmpty()) {
                        userBean.token_type = "Bearer";
                    }

                    // Registers userId as the JPush alias with sequence 1; an empty id is skipped.
                    if (userBean.userId.length() > 0) {
                        JPushInterface.setAlias(LoginActivity.this, 1, userBean.userId);
                    }
                    // Calls dismiss on the callback before any navigation.
                    if (requestTask != null) {
                        requestTask.dismiss();
                    }

                    // Branch order matters: a launch code of 400 or more saves the user and calls
                    // handleBack whatever isAuth is, without setting isLogin.
                    if (statusCode >= 400) {
                        AppHelper.saveToDb(userBean);
                        handleBack();
                    } else if (isAuth) {
                        // Only this branch marks the user and the application as logged in before
                        // saving.
                        userBean.isLogin = true;
                        MyApplication.getApplicationInstance().setLoggedIn(true);

                        AppHelper.saveToDb(userBean);

                        Intent intent = new Intent(context, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // Without private auths the user is saved, the kJoinGroup Flutter page
                        // opens with token, token type and uid, and ActivityMonitor.finishAll is
                        // called.
                        AppHelper.saveToDb(userBean);
                        //跳转到请求页面
                        Map<String, Object> param = new HashMap();
                        param.put("globalUrl", ServerConfig.getInstance().gatewayUrl);
                        param.put("globalImageUrl", ServerConfig.getInstance().serverUrl);
                        param.put("token", userBean.access_token);
                        param.put("tokenType", userBean.token_type);
                        param.put("uid", userBean.userId);

                        FlutterBoostRouteOptions actionRequest = new FlutterBoostRouteOptions.Builder()
                                .pageName("kJoinGroup")
                                .arguments(param)
                                .build();
                        FlutterBoost.instance().open(actionRequest);

                        //直接销毁
                        ActivityMonitor.getInstance(context).finishAll();
                    }
                    // The avatar from extend is applied after whichever branch ran, even once
                    // navigation has started.
                    if (extend != null && extend.containsKey("headImg")) {
                        MyApplication.getApplicationInstance().setHeadImg(extend.get("headImg").toString());
                    }
                } else {
                    // Failures toast the server message passed through AppHelper.toSafeString.
                    showSuccessToast(AppHelper.toSafeString(result.msg));      //将失败信息提示
                }
            }
        };
        // activityHelper comes from GJBaseActivity and posts the body map, with requestTask
        // receiving the reply.
        activityHelper.post("auth/form", body, requestTask);
    }

}
