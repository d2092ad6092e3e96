/*
 * Exercises the bridge between Flutter pages and native code. Each test starts from
 * AppRun.freshStart, signs in as zhangsan and opens MainActivity. It then opens Flutter containers
 * through FlutterBoost and drives them with events and method calls from Dart. Results are read
 * back from FlutterBoost's recorded events and calls to Dart, from started intents, and from the
 * server's db. The cases cover the URL map, chunked uploads with leftover and refused parts, the
 * container a native event acts on, the padded MAC address after a location grant, and the H5
 * routes.
 */
package cn.valsavel.gjoamobile.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.config.ServerConfig;
import app.upload.FileUploadManager;
import app.util.AppHelper;

import io.flutter.plugin.common.MethodCall;

import cn.valsavel.gjoamobile.functions.tabbar.MainActivity;
import cn.valsavel.gjoamobile.functions.web.BaseWebActivity;
import cn.valsavel.gjoamobile.run.AppRun;
import cn.valsavel.utils.util.model.UserBean;

import com.alibaba.fastjson.JSONObject;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;
import server.OaServer;

/** The Flutter container's method channel and native events, the chunked upload and the page routes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FlutterBridgeTest {
    private static final int MIB = 1024 * 1024;
    private OaServer server;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppRun.freshStart();
        AppRun.startSignedIn("zhangsan", "123456");
        main = AppRun.launch(new Intent(AppRun.app(), MainActivity.class));
    }

    /** Opens a Flutter page as the app's callers do; PageRouter starts its container. */
    private BaseFlutterBoostActivity openFlutter(String pageName) {
        // The intent the router starts must name the page in EXTRA_URL; launching it gives the
        // container the events in each test act on.
        FlutterBoost.instance().open(new FlutterBoostRouteOptions.Builder().pageName(pageName).arguments(new HashMap<>()).build());
        Intent intent = AppRun.nextPage(2000);
        assertEquals(pageName, intent.getStringExtra(FlutterBoostActivity.EXTRA_URL));
        return (BaseFlutterBoostActivity) AppRun.launch(intent);
    }

    /**
     * Arguments are read as key, value pairs, so their count must be even.
     */
    private static Map<String, Object> event(String... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static File bytesFile(Context context, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the content, and so the MD5, the same on every run for a
        // given size; the name also depends only on the size, so two calls with one size write the
        // same file.
        new Random(size).nextBytes(data);
        File file = new File(context.getCacheDir(), "pick-" + size + ".bin");
        Files.write(file.toPath(), data);
        return file;
    }

    /** The upload results sent to Dart, once n of them have come. */
    private static List<Map<?, ?>> uploadResults(int n) {
        List<Map<?, ?>> out = new ArrayList<>();
        AppRun.await(n + " upload results", () -> {
            // The list is rebuilt on every poll, since getSentEvents returns every event sent so
            // far.
            out.clear();
            for (MethodCall c : FlutterBoost.instance().getSentEvents()) {
                Map<?, ?> args = (Map<?, ?>) c.arguments;
                if ("baseFlutterEvent".equals(c.method) && "uploadFileResult".equals(args.get("action"))) {
                    out.add(args);
                }
            }
            return out.size() >= n;
        }, 15000);
        // The short settle lets the app finish the work after the nth result, such as deleting
        // parts, before the caller checks files.
        AppRun.settle(300);
        return out;
    }

    @Test
    public void flutterPageGetsTheUrlsAndUploadsAFileInParts() throws Exception {
        BaseFlutterBoostActivity page = openFlutter("kChatPage");
        // getUrlMap answers with the gateway URL as globalUrl and the oaApp URL as h5Url.
        Map<?, ?> urls = (Map<?, ?>) FlutterBoost.instance().invokeMethodFromDart(" ", "getUrlMap", null).get(0);
        assertEquals(ServerConfig.getInstance().gatewayUrl, urls.get("globalUrl"));
        assertEquals(ServerConfig.getInstance().oaAppUrl, urls.get("h5Url"));

        // 5 MiB splits into parts of up to 2 MiB (2 + 2 + 1), so totalCount is 3; one more result
        // than parts is awaited, and each must report success with the whole file's MD5 and the id
        // d1.
        File file = bytesFile(page, 5 * MIB);
        String md5 = FileUploadManager.computeMd5(file.getPath());
        FlutterBoost.instance().sendEventFromDart("baseNativeEvent",
                event("action", "uploadFile", "filePath", file.getPath(), "type", "chat", "id", "d1"));

        List<Map<?, ?>> results = uploadResults(4);
        assertEquals(3, results.get(0).get("totalCount"));
        for (Map<?, ?> r : results) {
            assertEquals(true, r.get("isSuccess"));
            assertEquals(md5, r.get("fileMd5"));
            assertEquals("d1", r.get("id"));
        }
        // The server must hold one file with the whole file's MD5 and size 5 × 1048576 = 5242880
        // bytes.
        boolean stored = server.db.getJSONArray("files").toJavaList(JSONObject.class).stream()
                .anyMatch(f -> md5.equals(f.getString("md5")) && f.getIntValue("size") == 5 * MIB);
        assertTrue("the joined file on the server", stored);
        // The parts folder, named by the file's MD5 under filesDir, must be empty once the upload
        // ends.
        assertEquals(0, new File(page.getFilesDir(), md5).list().length);
    }

    @Test
    public void leftoverPartIsSentAndDeletedAndRefusedPartsAreReported() throws Exception {
        BaseFlutterBoostActivity page = openFlutter("kChatPage");
        File file = bytesFile(page, 3 * MIB);
        String md5 = FileUploadManager.computeMd5(file.getPath());
        // The parts folder gets only part "1", holding bytes 2 MiB to 3 MiB, so the upload starts
        // with one part already on disk.
        File parts = new File(page.getFilesDir(), md5);
        parts.mkdirs();
        byte[] second = Arrays.copyOfRange(Files.readAllBytes(file.toPath()), 2 * MIB, 3 * MIB);
        Files.write(new File(parts, "1").toPath(), second);
        String partMd5 = FileUploadManager.computeMd5(new File(parts, "1").getPath());
        Map<String, Object> upload = event("action", "uploadFile", "filePath", file.getPath(), "type", "chat", "id", "d2");

        FlutterBoost.instance().sendEventFromDart("baseNativeEvent", upload);
        // With that part present only it is sent: a single successful result whose splitMd5 is the
        // part's own MD5, after which the folder is empty.
        List<Map<?, ?>> results = uploadResults(1);
        assertEquals(1, results.size());
        assertEquals(true, results.get(0).get("isSuccess"));
        assertEquals(partMd5, results.get(0).get("splitMd5"));
        assertEquals(0, parts.list().length);

        UserBean user = AppHelper.getCurrentUser();
        // With this token the server refuses the parts; the recorded events are cleared so
        // uploadResults counts only this run's results.
        user.access_token = "expired";
        AppHelper.updateInDb(user);
        FlutterBoost.instance().getSentEvents().clear();
        FlutterBoost.instance().sendEventFromDart("baseNativeEvent", upload);
        // With the folder now empty, the file is split again into two parts (totalCount 2). The
        // refused part gives isSuccess false, and a further result carries the login-expired
        // reason. Both parts stay on disk.
        results = uploadResults(3);
        assertEquals(2, results.get(0).get("totalCount"));
        assertEquals(false, results.get(1).get("isSuccess"));
        assertEquals("登录失效，请重新登录", results.get(2).get("reason"));
        assertEquals(2, parts.list().length);
    }

    @Test
    public void nativeEventsActOnTheContainerShownNow() {
        BaseFlutterBoostActivity first = openFlutter("kJoinGroup");
        BaseFlutterBoostActivity second = openFlutter("kCropImagePage");
        Map<String, Object> login = new HashMap<>();
        login.put("action", "login");
        login.put("login", true);

        // The login event finishes only the container on top, second; first, underneath it, stays.
        FlutterBoost.instance().sendEventFromDart("baseNativeEvent", login);

        assertTrue(second.isFinishing());
        assertFalse(first.isFinishing());
    }

    @Test
    public void macAddressNeedsLocationAndIsPadded() {
        BaseFlutterBoostActivity page = openFlutter("kCheckTab");
        // Without location permission the call returns just the action and requests a permission
        // with request code 1000.
        List<Object> reply = FlutterBoost.instance().invokeMethodFromDart(" ", "getMacAddress", null);
        assertEquals(Collections.singletonMap("action", "getMacAddress"), reply.get(0));
        assertEquals(1000, shadowOf(page).getLastRequestedPermission().requestCode);

        // BSSID groups of one hex digit come back padded to two: a:1b:c:d:e:f becomes
        // 0a:1b:0c:0d:0e:0f, and the scan result supplies the name office.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("a:1b:c:d:e:f");
        WifiManager wifi = (WifiManager) AppRun.app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("office", "a:1b:c:d:e:f", "", -50, 2412)));
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Reporting the grant for code 1000 makes the page push the address to Dart as a
        // baseFlutterEvent; a later direct call then answers with name and address at once.
        page.onRequestPermissionsResult(1000, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        List<MethodCall> calls = FlutterBoost.instance().getMethodCallsToDart();
        MethodCall pushed = calls.get(calls.size() - 1);
        assertEquals("baseFlutterEvent", pushed.method);
        assertEquals("0a:1b:0c:0d:0e:0f", ((Map<?, ?>) pushed.arguments).get("address"));
        Map<?, ?> direct = (Map<?, ?>) FlutterBoost.instance().invokeMethodFromDart(" ", "getMacAddress", null).get(0);
        assertEquals("office", direct.get("name"));
        assertEquals("0a:1b:0c:0d:0e:0f", direct.get("address"));
    }

    @Test
    public void dartOpensTheH5Pages() {
        openFlutter("kCheckTab");
        // For webNative the arguments become query parameters. title becomes type
        // (percent-encoded) and id becomes flowId. clockType becomes form_clock_in_split and ymd
        // becomes form_clock_in_time. userId is u1 from the signed-in user, and the token comes
        // last and empty.
        Map<String, Object> args = event("title", "请假", "id", "fl1", "clockType", "1", "ymd", "2024-05-06");
        FlutterBoost.instance().pushNativeRouteFromDart(new FlutterBoostRouteOptions.Builder().pageName("webNative").arguments(args).build());
        Intent add = AppRun.nextPage(2000);
        assertEquals(BaseWebActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(ServerConfig.getInstance().oaAppUrl + "work-add?type=%E8%AF%B7%E5%81%87&flowId=fl1&userId=u1"
                + "&form_clock_in_split=1&form_clock_in_time=2024-05-06&token=", add.getStringExtra("url"));

        // For MessageDetailWebNative oid becomes id right after work-detail? and nodeId keeps its
        // name; only that prefix and that pair are checked.
        args = event("oid", "b1", "nodeId", "nd1", "op", "1");
        FlutterBoost.instance().pushNativeRouteFromDart(new FlutterBoostRouteOptions.Builder().pageName("MessageDetailWebNative").arguments(args).build());
        String detail = AppRun.nextPage(2000).getStringExtra("url");
        assertTrue(detail, detail.startsWith(ServerConfig.getInstance().oaAppUrl + "work-detail?id=b1&"));
        assertTrue(detail, detail.contains("&nodeId=nd1&"));
    }
}
