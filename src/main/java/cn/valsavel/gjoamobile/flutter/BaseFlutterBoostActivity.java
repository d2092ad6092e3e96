/*
 * Base Flutter Boost container that links Dart pages to native Android features. A method channel
 * answers Wi-Fi and server URL requests. A single app-wide listener on "baseNativeEvent" handles
 * actions such as login, logout, file upload and chat messages. The static current field, set in
 * onResume, is the shared state the listener reads, so the container that resumed last handles
 * each event. The Wi-Fi lookup needs location permission; when it is missing, the permission is
 * requested and onRequestPermissionsResult later pushes the result over the method channel instead
 * of returning it.
 */
package cn.valsavel.gjoamobile.flutter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.gjoamobile.functions.tabbar.MainActivity;

import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import androidx.core.content.ContextCompat;

import app.config.ServerConfig;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.EventListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.core.app.ActivityCompat;

import com.jaeger.library.StatusBarUtil;

import app.upload.FileUploadManager;

import app.message.popup.MqttManager;

import app.util.AppHelper;

public class BaseFlutterBoostActivity extends FlutterBoostActivity {

    /**
     * Created per engine in configureFlutterEngine. It carries the Dart method calls handled below
     * and also the delayed Wi-Fi result pushed from onRequestPermissionsResult, which sends
     * nothing while this is still null.
     */
    public MethodChannel methodChannel;
    /**
     * Starts true and is rewritten by each "top" event: only the string "yes" gives true, so any
     * other value or a missing key gives false.
     */
    public boolean topVisible = true;
    // 当前显示的容器，原生事件由它处理
    public static BaseFlutterBoostActivity current;

    /**
     * Answers only the two method names below; for any other name result is never called.
     */
    private void handleMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method) {
            case "getMacAddress":
                // The map is empty when location permission is missing; the action key is added
                // either way so Dart can tell which reply this is.
                HashMap resultMap = getWifiMacInfo(BaseFlutterBoostActivity.this);
                resultMap.put("action", "getMacAddress");
                result.success(resultMap);
                break;
            case "getUrlMap":
                // upgradeUrl and globalUrl both carry gatewayUrl, imageUrl takes serverUrl and
                // h5Url takes oaAppUrl, all read from ServerConfig at call time.
                HashMap urlMap = new HashMap();
                urlMap.put("upgradeUrl", ServerConfig.getInstance().gatewayUrl);
                urlMap.put("globalUrl", ServerConfig.getInstance().gatewayUrl);
                urlMap.put("imageUrl", ServerConfig.getInstance().serverUrl);
                urlMap.put("h5Url", ServerConfig.getInstance().oaAppUrl);
                result.success(urlMap);
                break;
        }
    }

    @Override
    public void configureFlutterEngine(io.flutter.embedding.engine.FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The Dart side must open its channel with exactly this name for its calls to arrive here.
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), " ");
        methodChannel.setMethodCallHandler((MethodCall methodCall, MethodChannel.Result result) -> {
            handleMethodCall(methodCall, result);
        });
    }

    /**
     * The listener is kept on the application object and registered only while none is stored, so
     * at most one is registered at a time. topVisible, finish and sendBroadcast act on the
     * container shown now (current), not on the one that registered it. It is removed when the
     * container shown last is destroyed, and a container registers it again when it resumes.
     */
    public final void registerNativeEvents() {
        if (MyApplication.getApplicationInstance().nativeEventRemover == null) {
            MyApplication.getApplicationInstance().nativeEventRemover = FlutterBoost.instance().addEventListener("baseNativeEvent", new EventListener() {
                @Override
                public void onEvent(String eventName, Map<String, Object> eventMap) {
                    BaseFlutterBoostActivity page = current;
                    // An event without one of the known action strings, including a missing
                    // action, falls through every branch and does nothing.
                    String action = (String) eventMap.get("action");
                    if ("top".equals(action)) {
                        page.topVisible = "yes".equals(eventMap.get("top"));
                    } else if ("login".equals(action)) {
                        // The cast unboxes the value, so a login event must carry a boolean
                        // "login". A false value first broadcasts log_out_action, and in both
                        // cases the page closes.
                        if (!(boolean) eventMap.get("login")) {
                            Intent intent = new Intent("log_out_action");
                            intent.putExtra("type", "broadcast_log_out");
                            page.sendBroadcast(intent);
                        }
                        page.finish();
                    } else if ("getMacAddress".equals(action)) {
                        // Unlike the method-channel path, the result goes back as a
                        // baseFlutterEvent. Without permission an empty map is sent now, and the
                        // real result arrives later through onRequestPermissionsResult on the
                        // method channel.
                        HashMap resultMap = page.getWifiMacInfo(page);
                        resultMap.put("action", "getMacAddress");
                        FlutterBoost.instance().sendEventToFlutter("baseFlutterEvent", resultMap);
                    } else if ("autoLogin".equals(action)) {
                        // If already logged in, this broadcasts changeCompany with the current
                        // user's group. Otherwise it marks the app logged in, keeps the event's
                        // groupId as pendingGroupId and starts MainActivity in a new task; there
                        // groupId is required, since toString on a missing value throws. Both
                        // branches close the page.
                        if (MyApplication.getApplicationInstance().loggedIn) {
                            Intent intent = new Intent("changeCompany");
                            intent.putExtra("groupId", AppHelper.getCurrentUser().group);
                            intent.putExtra("type", "changeCompany");
                            page.sendBroadcast(intent);
                        } else {
                            MyApplication.getApplicationInstance().setLoggedIn(true);
                            Intent intent = new Intent(page, MainActivity.class);
                            MyApplication.getApplicationInstance().pendingGroupId = eventMap.get("groupId").toString();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            page.startActivity(intent);
                        }
                        page.finish();
                    } else if ("uploadFile".equals(action)) {
                        // filePath, type and id are all required; a missing key throws on toString
                        // before any upload starts.
                        String filePath = eventMap.get("filePath").toString();
                        String type = eventMap.get("type").toString();
                        String downloadId = eventMap.get("id").toString();
                        FileUploadManager.getInstance(page.getContext()).uploadSplitFiles(filePath, type, downloadId);
                    } else if ("sendMessage".equals(action)) {
                        // "message" (the JSON sent on receive_chat_topic) and its "id" are both
                        // required; the result goes back to Dart as chatResult.
                        String message = eventMap.get("message").toString();
                        String messageId = eventMap.get("id").toString();
                        // The current time in milliseconds is passed along with the message id.
                        MqttManager.getInstance(page).sendMessageAsync("receive_chat_topic", message, page, System.currentTimeMillis(), true, messageId);
                    }
                }
            });
        }
    }

    /**
     * Returns name and address only when a scan entry's BSSID equals the connected BSSID;
     * otherwise, or when there is no Wi-Fi service, the map is empty. Without fine location
     * permission it requests coarse and fine location and returns the empty map at once.
     */
    public final HashMap getWifiMacInfo(Context context) {
        HashMap resultMap = new HashMap();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // onRequestPermissionsResult checks for request code 1000 before it redoes the
                // lookup.
                ActivityCompat.requestPermissions(BaseFlutterBoostActivity.this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION }, 1000);
            } else {
                List<ScanResult> scanResults = wifiManager.getScanResults();
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                if (scanResults != null && connectionInfo != null) {
                    for (int index = 0; index < scanResults.size(); index++) {
                        ScanResult result = scanResults.get(index);
                        String conn = connectionInfo.getBSSID();
                        String scanBssid = result.BSSID;
                        if (conn != null && conn.length() > 0 && scanBssid != null && scanBssid.length() > 0) {
                            // If several scan entries share the connected BSSID, each match
                            // overwrites the map, so the last one wins.
                            if (conn.equals(scanBssid)) {
                                String bssid = result.BSSID.trim();
                                String[] parts = bssid.split(":");
                                // pad single-digit octets to two characters
                                for (int j = 0; j < parts.length; j++) {
                                    String part = parts[j];
                                    // For example "0:1a:b:3c:4d:5e" becomes "00:1a:0b:3c:4d:5e";
                                    // parts that already have two characters stay as they are.
                                    if (part.length() == 1) {
                                        parts[j] = "0" + part;
                                    }
                                }
                                String address = String.join(":", parts);
                                resultMap.put("name", result.SSID);
                                resultMap.put("address", address);
                            }
                        }
                    }
                }
            }
        }
        return resultMap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets an opaque light gray window background and a fully transparent status bar color
        // right after the container is created.
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFFF2F2F2));
        StatusBarUtil.setColor(BaseFlutterBoostActivity.this, Color.argb(0, 0, 0, 0));
        // Lets the system choose the orientation, whereas SubFlutterBoostActivity locks it to
        // portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Also called in onResume; the null check in registerNativeEvents makes repeat calls do
        // nothing while a listener is stored.
        registerNativeEvents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before registering, so the events handled from now on act on this container.
        current = this;
        registerNativeEvents();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 最后显示的容器关闭时注销监听，不再让应用引用已销毁的页面
        if (current == this) {
            current = null;
            MyApplication.getApplicationInstance().nativeEventRemover.remove();
            MyApplication.getApplicationInstance().nativeEventRemover = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Redoes the lookup started by getWifiMacInfo with request code 1000, using the same BSSID
        // match and padding. It also adds the action key and pushes each matching result to Dart
        // with invokeMethod on baseFlutterEvent.
        if (requestCode == 1000) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int result = ContextCompat.checkSelfPermission(BaseFlutterBoostActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
            List<ScanResult> scanResults = wifiManager.getScanResults();
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (scanResults != null && connectionInfo != null) {
                for (int index = 0; index < scanResults.size(); index++) {
                    ScanResult ret = scanResults.get(index);
                    String conn = connectionInfo.getBSSID();
                    // conn is checked for null only; equals then rejects a null scan BSSID.
                    if (conn != null && conn.equals(ret.BSSID)) {
                        if (methodChannel != null) {
                            HashMap resultMap = new HashMap();
                            String bssid = ret.BSSID.trim();
                            String[] parts = bssid.split(":");
                            for (int j = 0; j < parts.length; j++) {
                                String part = parts[j];
                                if (part.length() == 1) {
                                    parts[j] = "0" + part;
                                }
                            }
                            String address = String.join(":", parts);
                            resultMap.put("name", ret.SSID);
                            resultMap.put("address", address);
                            resultMap.put("action", "getMacAddress");
                            methodChannel.invokeMethod("baseFlutterEvent", resultMap);
                        }
                    }
                }
            }
        }
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only messages with what equal to 22 are passed on, as the string form of obj; other
            // codes are dropped. The no-argument Handler uses the looper of the thread that
            // creates the activity.
            if (msg.what == 22) {
                onMessage(msg.obj.toString());
            }
        }
    };

    public final void onMessage(String event) {

    }
}
