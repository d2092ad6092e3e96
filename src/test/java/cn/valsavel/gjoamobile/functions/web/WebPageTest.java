/*
 * Exercises the H5 approval page under Robolectric against the local OA server, signed in as
 * zhangsan. Each test opens the page as the message list would, then drives it by handing gjapp:
 * links to the WebView's client, because the WebView renders nothing here. It checks the intents
 * started, the toasts and the server's rows. setUp adds a private business "b-sign" that waits on
 * u1 and mounts shadow external storage; tearDown removes the row again. Signing runs
 * SignActivity, then DrawActivity, then back to SignActivity on resume, whose ok button sends the
 * approval.
 */
package cn.valsavel.gjoamobile.functions.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.test.platform.app.InstrumentationRegistry;

import app.util.AppHelper;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.gjoamobile.functions.tabbar.MainActivity;
import cn.valsavel.gjoamobile.run.AppRun;
import cn.valsavel.gjoamobile.sign.DrawActivity;
import cn.valsavel.gjoamobile.sign.SignActivity;
import cn.valsavel.utils.util.model.UserBean;


import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.OaServer;

/** The H5 pages in BaseWebActivity, their gjapp: commands, and signing with SignActivity and DrawActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPageTest {
    private OaServer server;
    private UserBean user;
    private Activity main;
    /**
     * The row this test adds to server.db; it is the same object the list holds, so later reads of
     * it show what the server wrote.
     */
    private JSONObject business;

    @Before
    public void setUp() throws Exception {
        server = AppRun.freshStart();
        user = AppRun.startSignedIn("zhangsan", "123456");
        // 一张等 zhangsan 审批的单子（照 b1），测试各自的
        synchronized (server) {
            // The JSON round trip makes a deep copy, so the re-keying below leaves the seeded b1
            // row as it was.
            business = JSON.parseObject(server.db.getJSONArray("businesses").getJSONObject(0).toJSONString());
            business.put("id", "b-sign");
            // The ArrayList wrapper keeps the examiners list mutable, which singletonList alone
            // would not; u1 is the id that the approval test later expects in examined.
            business.put("examiners", new JSONArray(new ArrayList<>(Collections.singletonList("u1"))));
            business.put("examined", new JSONArray());
            // "3" is the waiting status: the approval test expects it to become "4", and the test
            // with nothing drawn expects it to stay "3".
            business.put("businessStatus", "3");
            server.db.getJSONArray("businesses").add(business);
        }
        // 存储已挂载、权限早已给过，公共目录在外部存储之下，与手机一样
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The public directories then sit under external storage, so the DCIM count in the signing
        // test reads the shadow file system.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        main = AppRun.launch(new Intent(AppRun.app(), MainActivity.class));
    }

    @After
    public void tearDown() {
        synchronized (server) {
            server.db.getJSONArray("businesses").remove(business);
        }
    }

    /** A tap; xUtils drops a click within 300 ms of the one before, as a finger can't be that quick. */
    private static void click(Activity activity, int id) throws InterruptedException {
        // 350 ms clears the 300 ms window with some margin, so the click is never dropped as a
        // repeat.
        Thread.sleep(350);
        activity.findViewById(id).performClick();
    }

    /** Opens the approval as the message list does. */
    private BaseWebActivity openDetail() {
        // "b-sign" and "nd1" come back as the page URL's id and as the sign intent's oid and nid
        // extras, and "u2" comes back as the chat's uidList.
        AppHelper.openWorkPage(main, 1, "", "b-sign", "", "", "", "fl1", "u2", "u2", "nd1", "3", "1", user.group);
        // nextPage passes over the permission requests that the tabs behind raise, and takes the
        // first real page within 2 s.
        return (BaseWebActivity) AppRun.launch(AppRun.nextPage(2000));
    }

    private static WebView webView(Activity page) {
        return page.findViewById(R.id.web_view);
    }

    /** The gjapp: link of the given type on the page the WebView loaded, as the page shows it. */
    private static String link(WebView view, String type) throws Exception {
        try (InputStream in = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
            Matcher m = Pattern.compile("href=\"(gjapp:[^\"]*type=" + type + "[^\"]*)\"")
                    .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue("a link of type " + type, m.find());
            return m.group(1).replace("&amp;", "&");
        }
    }

    /**
     * Calls the hook a real WebView calls when a link is followed; true means the activity handled
     * the URL itself, false lets the WebView load it.
     */
    private static boolean tap(WebView view, String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        return client.shouldOverrideUrlLoading(view, url);
    }

    /**
     * One stroke sharing one downTime: down at (20,20), a move to (120,80) 10 ms later, and up at
     * (220,40) 20 ms later, so the pad holds a non-empty path.
     */
    private static void draw(View pad) {
        long t = SystemClock.uptimeMillis();
        float[][] points = {{20, 20}, {120, 80}, {220, 40}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], points[i][0], points[i][1], 0));
        }
    }

    @Test
    public void detailPageSignsAndApproves() throws Exception {
        BaseWebActivity page = openDetail();
        String loaded = shadowOf(webView(page)).getLastLoadedUrl();
        // The token must be the last parameter and the id the first, which is what the
        // token-renewal test relies on.
        assertTrue(loaded, loaded.startsWith(server.baseUrl() + "/oaApp/work-detail?id=b-sign&"));
        assertTrue(loaded, loaded.endsWith("&token=" + user.access_token));

        // The type 1001 link is the sign action; it must start SignActivity with the business and
        // node ids.
        assertTrue(tap(webView(page), link(webView(page), "1001")));
        Intent signIntent = AppRun.nextPage(2000);
        assertEquals("b-sign", signIntent.getStringExtra("oid"));
        assertEquals("nd1", signIntent.getStringExtra("nid"));
        SignActivity sign = (SignActivity) AppRun.launch(signIntent);

        click(sign, R.id.at_sign_iv);
        DrawActivity drawing = (DrawActivity) AppRun.launch(AppRun.nextPage(2000));
        View pad = drawing.findViewById(R.id.at_create_signature_custor_view);
        draw(pad);
        click(drawing, R.id.at_create_signature_ok);
        assertTrue(drawing.isFinishing());
        assertEquals(pad.getWidth(), AppRun.app().avatar.getHeight());
        // Exactly one image is written to DCIM for the single signature.
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).list().length);

        // Stands in for returning from DrawActivity: the resume is where SignActivity picks up the
        // drawn signature and shows the re-sign text.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(sign);
        assertEquals(View.VISIBLE, sign.findViewById(R.id.re_sign_tv).getVisibility());
        click(sign, R.id.ok_tv);
        // The approval goes over HTTP off the main thread; await idles the looper until the
        // activity finishes, for up to 5 s.
        AppRun.await("the approval", sign::isFinishing, 5000);
        assertEquals("审批成功！", ShadowToast.getTextOfLatestToast());
        // Read straight from the live row, with no new request needed.
        assertEquals("4", business.getString("businessStatus"));
        assertTrue(business.getJSONArray("examined").contains("u1"));
    }

    @Test
    public void nothingDrawnIsNeitherSavedNorSent() throws Exception {
        // Launched directly and given no stroke, so the ok button has nothing to save.
        DrawActivity drawing = (DrawActivity) AppRun.launch(new Intent(AppRun.app(), DrawActivity.class));
        click(drawing, R.id.at_create_signature_ok);
        assertTrue(!drawing.isFinishing());
        assertNull(AppRun.app().avatar);

        Intent intent = new Intent(AppRun.app(), SignActivity.class).putExtra("oid", "b-sign").putExtra("nid", "nd1")
                .putExtra("token", user.access_token);
        SignActivity sign = (SignActivity) AppRun.launch(intent);
        click(sign, R.id.ok_tv);
        // Gives any request 300 ms to run; the unchanged status and the empty examined list then
        // show that nothing was sent.
        AppRun.settle(300);
        assertEquals("请签名后重试！", ShadowToast.getTextOfLatestToast());
        assertTrue(!sign.isFinishing());
        assertEquals("3", business.getString("businessStatus"));
        assertTrue(business.getJSONArray("examined").isEmpty());
    }

    @Test
    public void aNewTokenReplacesTheOldOne() {
        BaseWebActivity page = openDetail();
        UserBean current = AppHelper.getCurrentUser();
        // Writes the renewed token into the stored user, where the page reads it on its next
        // resume.
        current.access_token = "renewed";
        AppHelper.updateInDb(current);
        // A pause, then a resume, as when the user leaves and comes back; the test expects the URL
        // to be rebuilt on the resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(page);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(page);

        String loaded = shadowOf(webView(page)).getLastLoadedUrl();
        assertTrue(loaded, loaded.endsWith("&token=renewed"));
        assertTrue(loaded, !loaded.contains(user.access_token));
    }

    @Test
    public void commandsCloseChatAndSignOut() throws Exception {
        BaseWebActivity page = openDetail();
        // Each command that closes the page needs a fresh openDetail before the next one.
        assertTrue(tap(webView(page), "gjapp://back?type=202"));
        assertTrue(page.isFinishing());

        page = openDetail();
        assertTrue(tap(webView(page), "gjapp://done?type=200"));
        assertTrue(page.isFinishing());
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());

        page = openDetail();
        assertTrue(tap(webView(page), link(webView(page), "310")));
        assertTrue(page.isFinishing());
        Intent chat = AppRun.nextPage(2000);
        assertEquals("kChatPage", chat.getStringExtra("url"));
        // url_param is a serializable Map, and its uidList prints as "[u2]", the user passed to
        // openDetail.
        assertEquals("[u2]", String.valueOf(((Map<?, ?>) chat.getSerializableExtra("url_param")).get("uidList")));

        page = openDetail();
        assertTrue(tap(webView(page), "gjapp://open?oid=b1"));
        // A non-gjapp URL is left to the WebView, so the hook returns false.
        assertTrue(!tap(webView(page), "https://example.invalid/page"));
        assertTrue(tap(webView(page), "gjapp://logout?type=403"));
        // Searches every broadcast sent during the test for the logout action.
        assertTrue(shadowOf(AppRun.app()).getBroadcastIntents().stream().anyMatch(i -> "log_out_action".equals(i.getAction())));
    }

    @Test
    public void attachmentIsDownloadedOpenedAndWrittenBack() throws Exception {
        BaseWebActivity page = openDetail();
        // The type 335 link downloads att1 into the app's Download directory and then opens it
        // with ACTION_VIEW; the download is why the wait is 5 s.
        assertTrue(tap(webView(page), link(webView(page), "335")));
        Intent view = AppRun.nextPage(5000);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File file = new File(page.getExternalFilesDir("Download"), "att1");
        byte[] original = server.fileBytes("att1");
        assertArrayEquals(original, Files.readAllBytes(file.toPath()));

        // 别的应用改完保存（手机上由 FileObserver 的 CLOSE_WRITE 报来，Robolectric 不发这个事件）后写回；再存回原文
        byte[] edited = "请假说明：改为三天。".getBytes(StandardCharsets.UTF_8);
        // Writes the edit and then the original back, each awaited until the server's bytes match,
        // so att1 ends as it was seeded.
        for (byte[] content : new byte[][]{edited, original}) {
            Files.write(file.toPath(), content);
            page.uploadFile(file.getPath());
            AppRun.await("the file written back", () -> Arrays.equals(content, server.fileBytes("att1")), 5000);
        }
    }

    @Test
    public void fileChooserOffersTheCameraAndReturnsThePhoto() throws Exception {
        BaseWebActivity page = openDetail();
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Registers a fake camera activity so that a capture intent can resolve and the chooser
        // includes it.
        shadowOf(AppRun.app().getPackageManager()).addResolveInfoForIntent(camera, new android.content.pm.ResolveInfo() {{
            activityInfo = new android.content.pm.ActivityInfo();
            activityInfo.packageName = "camera.app";
            activityInfo.name = "camera.app.Capture";
        }});
        // An array holder lets the lambda store the callback's result.
        Uri[][] chosen = new Uri[1][];
        WebChromeClient chrome = shadowOf(webView(page)).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(webView(page), value -> chosen[0] = value, null));

        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The first initial intent is the camera capture, whose output URI comes from the app's
        // FileProvider.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("cn.valsavel.gjoamobile.fileprovider", output.getAuthority());

        // RESULT_OK with no data means no file was picked, so the page answers with its own camera
        // path, a file: URI.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(page.cameraImagePath, chosen[0][0].toString());
        assertTrue(page.cameraImagePath.startsWith("file:/"));
    }
}
