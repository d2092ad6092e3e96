/*
 * Robolectric tests of the sign-in screen, each starting the app fresh against a local OaServer
 * and reaching a LoginActivity in setUp. Tests type into the username and password fields through
 * signIn, click the login button, and then check the started intent, the latest toast, the stored
 * current user and the "login" shared preferences. The logo-tap test also drives the environment
 * popup and checks its effect on ServerConfig and the preferences.
 */
package cn.valsavel.gjoamobile.functions.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.config.ServerConfig;
import app.util.AppHelper;
import app.util.HexMd5;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.flutter.BaseFlutterBoostActivity;
import cn.valsavel.gjoamobile.functions.tabbar.MainActivity;
import cn.valsavel.gjoamobile.run.AppRun;
import cn.valsavel.utils.network.header.GJEnvironmentConfig;
import cn.valsavel.utils.util.model.UserBean;

import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import server.OaServer;

/** 登录页：登录成功与失败、空输入提示、无企业用户、隐藏的环境切换 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInTest {
    /**
     * Local server returned by freshStart; the environment test compares its base URL with the
     * gateway URL that ServerConfig ends up using.
     */
    private OaServer server;
    private LoginActivity login;

    /** 已同意隐私政策、未登录的启动：欢迎页之后是登录页 */
    @Before
    public void setUp() throws Exception {
        server = AppRun.freshStart();
        // Setting protocolPop to 1 before onCreate runs again makes the start skip the privacy
        // prompt. commit writes synchronously, so the value is in place before onCreate.
        AppRun.app().getSharedPreferences("protocolPop", Context.MODE_PRIVATE).edit().putInt("protocolPop", 1).commit();
        AppRun.app().onCreate();
        AppRun.launch();
        // The cast assumes the activity reached within 5000 ms is the LoginActivity; any other
        // screen fails here with a ClassCastException.
        login = (LoginActivity) AppRun.follow(5000);
    }

    /**
     * Each call overwrites both fields before clicking, so input from an earlier call never
     * carries over; all validation happens on the click.
     */
    private void signIn(String username, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /**
     * The preferences file where the tests expect the username, the password hash under TempPD and
     * the chosen environment.
     */
    private SharedPreferences prefs() {
        return AppRun.app().getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    @Test
    public void signInOpensMainWithTheUserStored() {
        // The test expects the server to accept this pair as user u1.
        signIn("zhangsan", "123456");

        Intent next = AppRun.awaitStarted(5000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        UserBean user = AppHelper.getCurrentUser();
        assertEquals("u1", user.userId);
        assertTrue(user.isLogin);
        assertEquals("Bearer", user.token_type);
        assertTrue(AppRun.app().loggedIn);
        // TempPD is compared with the MD5 hex of the typed password, so the preference holds the
        // hash and not the plain text.
        assertEquals(HexMd5.md5("123456"), prefs().getString("TempPD", ""));
        assertEquals("zhangsan", prefs().getString("username", ""));
        // 头像存在新登录的用户名下
        assertEquals("head1", AppRun.app().getHeadImg());
    }

    @Test
    public void refusedSignInShowsTheServersMessage() {
        signIn("zhangsan", "wrong");

        // The refusal comes back from the server asynchronously, so the toast is polled for up to
        // 5000 ms rather than read once.
        AppRun.await("the refusal", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // With no activity started and the page not finishing, the user stays on sign-in.
        assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void anEmptyFieldShowsItsHint() {
        // With the username empty, the username hint is expected even though the password is
        // filled in.
        signIn("", "123456");
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());

        // A password of one space is expected to count as empty and show the password hint.
        signIn("zhangsan", " ");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // Lets 300 ms pass so that a late start would show up before the null check.
        AppRun.settle(300);
        assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
    }

    @Test
    public void aUserWithoutACompanyIsSentToJoinOne() {
        signIn("zhaoliu", "123456");

        Intent next = AppRun.awaitStarted(5000);
        // A user with no company goes to the Flutter container on the kJoinGroup route instead of
        // MainActivity.
        assertEquals(BaseFlutterBoostActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("kJoinGroup", next.getStringExtra(FlutterBoostActivity.EXTRA_URL));
        UserBean user = AppHelper.getCurrentUser();
        // The uid parameter must equal the stored user's id even though isLogin stays false for
        // this user.
        assertEquals(user.userId, ((java.util.Map<?, ?>) next.getSerializableExtra(FlutterBoostActivity.EXTRA_URL_PARAM)).get("uid"));
        assertFalse(user.isLogin);
        assertTrue(login.isFinishing());
    }

    @Test
    public void eightLogoTapsShowTheEnvironmentSwitch() {
        Button setting = login.findViewById(R.id.login_setting_btn);
        assertEquals(View.GONE, setting.getVisibility());
        // Eight taps are sent, and visibility is checked only after the last one.
        for (int i = 0; i < 8; i++) {
            login.findViewById(R.id.logo_img).performClick();
        }
        assertEquals(View.VISIBLE, setting.getVisibility());
        assertEquals("已显示可切换环境按钮", ShadowToast.getTextOfLatestToast());

        setting.performClick();
        assertTrue(login.envPopup.isShowing());
        // Choosing the debug entry should close the popup, relabel the button, store DEBUG under
        // "environment" and switch ServerConfig to debug.
        login.envPopup.getContentView().findViewById(R.id.btn_debug).performClick();
        assertFalse(login.envPopup.isShowing());
        assertEquals("环境(测试)", setting.getText().toString());
        assertEquals(GJEnvironmentConfig.DEBUG.toString(), prefs().getString("environment", ""));
        assertTrue(ServerConfig.getInstance().isDebug());
        // 本机服务替身的设置仍然优先
        assertEquals(server.baseUrl() + "/gateway/", ServerConfig.getInstance().gatewayUrl);

        AppRun.settle(350); // xUtils 的 @Event 点击间隔不到 300 ms 时不响应
        setting.performClick();
        // Hiding the switch sets the button back to GONE and leaves no showEnvironmentSetting key
        // in the preferences.
        login.envPopup.getContentView().findViewById(R.id.btn_hide).performClick();
        assertEquals(View.GONE, setting.getVisibility());
        assertFalse(prefs().contains("showEnvironmentSetting"));
    }

    @Test
    public void registerOpensTheRegisterPage() {
        login.findViewById(R.id.registerBtn).performClick();

        // The register button opens the Flutter route kRegister.
        Intent next = AppRun.awaitStarted(5000);
        assertEquals("kRegister", next.getStringExtra(FlutterBoostActivity.EXTRA_URL));
    }
}
