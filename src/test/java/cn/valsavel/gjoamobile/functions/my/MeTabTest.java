/*
 * Robolectric tests of the profile tab, the settings screen, the password change, the update check
 * and the avatar upload. Each test starts fresh against a local OaServer already signed in as
 * zhangsan. openMeTab and openSettings reach the screens, awaitProfile waits until the profile has
 * loaded, and row, click and awaitStarted deal with list rows, the 300 ms click gap and started
 * intents. Tests that change the server's u1 record put the old value back in a finally block.
 */
package cn.valsavel.gjoamobile.functions.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppHelper;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.login.LoginActivity;
import cn.valsavel.gjoamobile.functions.tabbar.MainActivity;
import cn.valsavel.gjoamobile.run.AppRun;
import cn.valsavel.utils.update.UpdateConfig;
import cn.valsavel.utils.util.model.UserBean;

import com.alibaba.fastjson.JSONObject;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.OaServer;

/** “我的”页、设置、修改密码与检查更新 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeTabTest {
    private OaServer server;
    /**
     * Set only by openMeTab; null in tests that have not called it.
     */
    private MainActivity main;
    private MyHomeFragment me;

    @Before
    public void setUp() throws Exception {
        server = AppRun.freshStart();
        // Signed in before launch, so launching leads to MainActivity and not the sign-in page.
        AppRun.startSignedIn("zhangsan", "123456");
    }

    private void openMeTab() {
        AppRun.launch();
        main = (MainActivity) AppRun.follow(5000);
        main.findViewById(R.id.tab_my).performClick();
        AppRun.idle();
        // The fragment is looked up in main.tabs by the tab's view id, and isVisible confirms the
        // tab switch took effect.
        me = (MyHomeFragment) main.tabs.get(R.id.tab_my);
        assertTrue(me.isVisible());
    }

    private void awaitProfile() {
        // A non-null adapter is the sign that the profile has loaded. The extra 300 ms let later
        // clicks pass the click-gap check.
        AppRun.await("the profile", () -> me.adapter != null, 5000);
        AppRun.settle(300);
    }

    /**
     * Scrolls first because findViewHolderForAdapterPosition returns null for a row that is not
     * laid out, and the itemView access would then throw.
     */
    private static View row(View screen, int position) {
        RecyclerView list = screen.findViewById(R.id.list_lv);
        list.scrollToPosition(position);
        AppRun.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** xUtils 的 @Event 点击间隔不到 300 ms 时不响应 */
    private static void click(View view) {
        AppRun.settle(350);
        view.performClick();
        AppRun.idle();
    }

    /**
     * Drains started intents in order until one passes the predicate. Intents that fail it are
     * discarded and cannot be read later. The one-element array lets the lambda hand back the
     * match.
     */
    private static Intent awaitStarted(Predicate<Intent> which) {
        Intent[] found = new Intent[1];
        AppRun.await("the page", () -> {
            Intent next;
            while ((next = shadowOf(AppRun.app()).getNextStartedActivity()) != null) {
                if (which.test(next)) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }, 5000);
        return found[0];
    }

    /**
     * Finds u1 in the server's user list under the server's monitor, and fails the test if u1 is
     * missing.
     */
    private JSONObject serverUser() {
        synchronized (server) {
            for (JSONObject u : server.db.getJSONArray("users").toJavaList(JSONObject.class)) {
                if ("u1".equals(u.getString("userId"))) {
                    return u;
                }
            }
        }
        throw new AssertionError("no u1");
    }

    /**
     * The profile must be loaded before the title button is clicked to reach SettingActivity.
     */
    private SettingActivity openSettings() {
        openMeTab();
        awaitProfile();
        click(me.getView().findViewById(R.id.tv_title_siren));
        return (SettingActivity) AppRun.follow(5000);
    }

    @Test
    public void theMeTabShowsTheProfileAndDials() {
        openMeTab();
        awaitProfile();

        List<String> texts = AppRun.texts(me.getView());
        for (String shown : new String[]{"张三", "星河科技有限公司", "工程师", "研发部", "13800000001",
                "zhangsan@example.com"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        // The profile list has 12 rows. Row 10 is the version, row 6 dials the phone number and
        // row 11 opens joining a company.
        assertEquals(12, me.adapter.getItemCount());
        assertEquals(java.util.Arrays.asList("当前版本", "1.0.0"), AppRun.texts(row(me.getView(), 10)));

        row(me.getView(), 6).performClick();
        Intent dial = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        assertEquals(Uri.parse("tel:13800000001"), dial.getData());

        row(me.getView(), 11).performClick();
        // Intents started before the join page are skipped by the predicate.
        Intent join = awaitStarted(i -> i.hasExtra(FlutterBoostActivity.EXTRA_URL));
        assertEquals("kJoinGroup", join.getStringExtra(FlutterBoostActivity.EXTRA_URL));

        click(me.getView().findViewById(R.id.toSettingHeader));
        Intent viewer = awaitStarted(i -> i.hasExtra(FlutterBoostActivity.EXTRA_URL));
        assertEquals("kImageDetailPage", viewer.getStringExtra(FlutterBoostActivity.EXTRA_URL));
        // Tapping the header opens the image viewer with the user's head image id, head1.
        assertEquals("head1", ((Map<?, ?>) viewer.getSerializableExtra(FlutterBoostActivity.EXTRA_URL_PARAM)).get("imageUrl"));
    }

    @Test
    public void aFailedLoadShowsTheErrorPageAndReloadRecovers() {
        UserBean user = AppHelper.getCurrentUser();
        String token = user.access_token;
        // An invalid token is saved so the profile request fails; the real token is kept in token
        // to put back later.
        user.access_token = "expired";
        AppHelper.updateInDb(user);
        openMeTab();
        View error = me.getView().findViewById(R.id.mNetError);
        AppRun.await("the error page", () -> error.getVisibility() == View.VISIBLE, 5000);

        user.access_token = token;
        AppHelper.updateInDb(user);
        // The reload runs only after the real token is saved again, and the error view must then
        // be gone.
        error.findViewById(R.id.widget_err_reload).performClick();
        awaitProfile();
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(AppRun.texts(me.getView()).contains("张三"));
    }

    @Test
    public void theUpdateCheckDownloadsAndInstallsTheNewVersion() {
        openMeTab();
        awaitProfile();
        // lastCheckTime is static, so it is zeroed here so that a value from any earlier check in
        // the process does not carry over into this one.
        UpdateConfig.UpdateBuilder.lastCheckTime = 0;

        row(me.getView(), 10).performClick();
        AppRun.await("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("立即更新", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The install intent is picked out by ACTION_VIEW. It carries the APK MIME type and a URI
        // from the update FileProvider.
        Intent install = awaitStarted(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("cn.valsavel.gjoamobile.updatefileprovider", install.getData().getAuthority());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCroppedAvatarIsUploadedAndSaved() throws Exception {
        SettingActivity setting = openSettings();
        // The delete icon is expected to be visible on the settings screen.
        assertEquals(View.VISIBLE, setting.findViewById(R.id.delete_iv).getVisibility());
        // Storage and camera permissions are granted up front so the chooser opens without a
        // permission request.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // 有相机应用；公共目录在外部存储之下，与手机一样
        shadowOf(AppRun.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                new android.content.pm.ResolveInfo() {{
                    activityInfo = new android.content.pm.ActivityInfo();
                    activityInfo.packageName = "camera.app";
                    activityInfo.name = "camera.app.Capture";
                }});
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        click(setting.findViewById(R.id.head_iv));
        // Tapping the head image starts a chooser for result.
        ShadowActivity.IntentForResult chooser = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // 拍照一项的输出文件经 FileProvider 交给相机
        Intent shoot = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The camera intent passes its output file through the app's FileProvider authority.
        assertEquals("cn.valsavel.gjoamobile.fileprovider", ((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());

        // NATIVE graphics mode lets this 8 by 8 bitmap be encoded into a real PNG, which stands as
        // the picked image.
        File picked = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returning the file URI as the chooser result should open the crop page with that file's
        // path as picUrl.
        shadowOf(setting).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = awaitStarted(i -> "kCropImagePage".equals(i.getStringExtra(FlutterBoostActivity.EXTRA_URL)));
        assertEquals(picked.getPath(), ((Map<?, ?>) crop.getSerializableExtra(FlutterBoostActivity.EXTRA_URL_PARAM)).get("picUrl"));

        // 裁剪页（宿主）以广播交回裁好的图片
        try {
            setting.sendBroadcast(new Intent("imageCrop").setPackage(setting.getPackageName())
                    .putExtra("type", "imageCrop").putExtra("path", picked.getPath()));
            // The upload is done once the server's headImg for u1 is no longer head1. The new id
            // must then match a stored file whose businessType is userHeadImg.
            AppRun.await("the saved head image", () -> !"head1".equals(serverUser().getString("headImg")), 5000);
            String id = serverUser().getString("headImg");
            synchronized (server) {
                assertTrue(server.db.getJSONArray("files").toJavaList(JSONObject.class).stream()
                        .anyMatch(f -> id.equals(f.getString("id")) && "userHeadImg".equals(f.getString("businessType"))));
            }
        } finally {
            // Puts head1 back so the server's u1 record ends up as it was.
            serverUser().put("headImg", "head1");
        }
    }

    @Test
    public void signingOutAfterConfirmingReturnsToSignIn() {
        SettingActivity setting = openSettings();
        // In the settings list, row 1 is sign out and row 0 is the password change.
        row(setting.getWindow().getDecorView(), 1).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否确定退出登录？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button before the login start is looked for.
        AppRun.idle();

        awaitStarted(i -> LoginActivity.class.getName().equals(i.getComponent().getClassName()));
        assertTrue(setting.isFinishing());
        assertFalse(AppRun.app().loggedIn);
    }

    @Test
    public void thePasswordChangeKeepsItsRules() {
        SettingActivity setting = openSettings();
        row(setting.getWindow().getDecorView(), 0).performClick();
        ResetPasswordActivity reset = (ResetPasswordActivity) AppRun.follow(5000);
        EditText old = reset.findViewById(R.id.old_password_et);
        EditText fresh = reset.findViewById(R.id.new_password_et);
        EditText again = reset.findViewById(R.id.new_password_confirm_et);
        View submit = reset.findViewById(R.id.btn_submit);

        // Checks run in order. With only the new password filled, the old password is asked for
        // first, then the confirmation. Then 654320 against 654321 is caught as a mismatch, all
        // before any request.
        fresh.setText("654321");
        click(submit);
        assertEquals("请输入原密码", ShadowToast.getTextOfLatestToast());
        old.setText("123456");
        click(submit);
        assertEquals("请再次输入新密码", ShadowToast.getTextOfLatestToast());
        again.setText("654320");
        click(submit);
        assertEquals("新密码两次输入不一致，请重新输入", ShadowToast.getTextOfLatestToast());

        old.setText("000000");
        again.setText("654321");
        click(submit);
        // The wrong old password is caught only by the server, so the toast is awaited.
        AppRun.await("the refusal", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()), 5000);

        try {
            old.setText("123456");
            click(submit);
            AppRun.await("the change", () -> "修改成功，请重新登录".equals(ShadowToast.getTextOfLatestToast()), 5000);
            // After a successful change, the server's u1 record holds the new password and the
            // user is sent back to sign in.
            assertEquals("654321", serverUser().getString("password"));
            awaitStarted(i -> LoginActivity.class.getName().equals(i.getComponent().getClassName()));
            assertFalse(AppRun.app().loggedIn);
        } finally {
            // Puts 123456 back in the server's u1 record.
            serverUser().put("password", "123456");
        }
    }

    @Test
    public void aCompanyChangeReloadsTheProfile() {
        openMeTab();
        awaitProfile();
        UserBean user = AppHelper.getCurrentUser();
        user.group = "c2";
        AppHelper.updateInDb(user);
        // Clearing the adapter makes the next awaitProfile wait for a fresh load rather than pass
        // at once.
        me.adapter = null;

        // The company-change broadcast makes the fragment reload for group c2, which shows c2's
        // department.
        main.sendBroadcast(new Intent(MyHomeFragment.EVENT_COMPANY_INFO_CHANGED));
        awaitProfile();
        assertEquals("c2", me.groupId);
        assertTrue(AppRun.texts(me.getView()).contains("市场部"));
    }
}
