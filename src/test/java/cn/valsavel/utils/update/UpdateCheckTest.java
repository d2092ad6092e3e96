/*
 * Exercises the update check against a local JDK HttpServer. The server returns a per-test check
 * reply at /check and a fixed byte body at /app.apk. check repeats a manual check: it resets the
 * last-check time and the global dialog flag, aims a builder at /check with its own dialog display
 * on, idles the main looper and returns the newest AlertDialog. The tests cover the up-to-date
 * toast, the optional and forced offer dialogs, the global show-dialog switch, and the MD5 match
 * the download needs before an install intent starts.
 */
package cn.valsavel.utils.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import updater.UpdateUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdateCheckTest {

    /**
     * Served as the package body. The last test computes its real MD5 from these bytes, so their
     * content does not matter.
     */
    private static final byte[] APK = "not really an apk".getBytes(StandardCharsets.UTF_8);

    private Activity activity;
    private HttpServer server;
    /**
     * Set before each check. The /check handler reads it on every request, so successive checks
     * can get different replies.
     */
    private String checkReply;

    @Before
    public void setUp() throws Exception {
        cn.valsavel.gjoamobile.run.AppRun.forgetFileProviderPaths();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Makes AsyncTask work run inline. After the main looper is idled, its results have
        // already been delivered.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, and url reads it back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/check", exchange -> reply(exchange, checkReply.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/app.apk", exchange -> reply(exchange, APK));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
        // Sends the exact body length as the content length. Closing the stream then completes the
        // exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** 与“我的”页一样：手动检查，通知号 998（3 秒内的重复检查会被忽略，所以先清掉上次的时间） */
    private AlertDialog check(String infoJson) {
        checkReply = infoJson;
        UpdateConfig.UpdateBuilder.lastCheckTime = 0;
        // The global flag is turned off, so only the builder's own setShowDialog(true) makes the
        // outcome visible.
        UpdateConfig.setShowDialog(false);
        UpdateConfig.newBuilder(activity).setUrl(url("/check")).setShowDialog(true).setNotificationId(998).check();
        // Idling delivers the check result. getLatestAlertDialog returns null when the check only
        // showed a toast.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private String info(boolean hasUpdate, boolean isForce, String md5) {
        // versionCode 2 and versionName 1.1.0 never change. hasUpdate, isForce and md5 vary per
        // call, and url points the download at this server.
        return "{\"hasUpdate\":" + hasUpdate + ",\"isForce\":" + isForce + ",\"versionCode\":2,\"versionName\":\"1.1.0\","
                + "\"updateContent\":\"修复问题\",\"url\":\"" + url("/app.apk") + "\",\"md5\":\"" + md5 + "\"}";
    }

    @Test
    public void noNewerVersionIsToastedAndANewerOneIsOffered() {
        // With hasUpdate false no dialog appears, only the toast saying the app is already the
        // latest version.
        assertNull(check(info(false, false, "x")));
        assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());

        AlertDialog dialog = check(info(true, false, "x"));
        assertEquals("立即更新", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("以后再说", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // An optional update offers an update-now button and a later button, and the dialog can be
        // dismissed.
        assertTrue(shadowOf(dialog).isCancelable());
    }

    @Test
    public void theGlobalShowDialogSettingMakesChecksShowTheirOutcome() {
        checkReply = info(false, false, "x");
        UpdateConfig.UpdateBuilder.lastCheckTime = 0;
        // Only the global flag is set here; the builder has no setShowDialog call. The finally
        // block turns the flag off again so other tests start without it.
        UpdateConfig.setShowDialog(true);
        try {
            UpdateConfig.newBuilder(activity).setUrl(url("/check")).check();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            UpdateConfig.setShowDialog(false);
        }
        assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aForcedUpdateCanOnlyBeConfirmed() {
        // A forced update keeps only the OK button, hides the negative button and cannot be
        // cancelled.
        AlertDialog dialog = check(info(true, true, "x"));
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void theDownloadIsInstalledOnlyWhenItsMd5Matches() throws Exception {
        // A well-formed hash that does not match APK. The download is rejected with the
        // verification-error toast, no file stays under that name, and nothing is started.
        String md5 = "0123456789abcdef0123456789abcdef";
        check(info(true, false, md5)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("下载失败：安装包校验错误", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(UpdateUtils.cacheDir, md5 + ".apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The real hash of APK as lowercase hex padded to 32 digits. With it the file is kept as
        // md5.apk, and an ACTION_VIEW intent with the package-archive type is started through an
        // updatefileprovider content URI.
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(APK)));
        check(info(true, false, md5)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("cn.valsavel.gjoamobile.updatefileprovider", install.getData().getAuthority());
        assertTrue(new File(UpdateUtils.cacheDir, md5 + ".apk").exists());
    }
}
