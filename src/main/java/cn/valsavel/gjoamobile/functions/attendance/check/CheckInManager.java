/*
 * Sends location reports to the attendance endpoint and, when the server returns a check-in or
 * check-out result, shows a toast and opens AutoCheckDialogActivity. One shared instance from
 * getInstance holds the throttling state. start enables it and clears the timestamps.
 * refreshIfReady asks the application to start location only when isCheckReady allows it.
 * reportLocation forwards coordinates to postAttendanceLocation, which adds the BSSID of the
 * connected Wi-Fi network. A result with check 0 or 1 records lastCheckTime, which holds off
 * further location requests for two hours.
 */
package cn.valsavel.gjoamobile.functions.attendance.check;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.utils.network.entity.ResultBean;

import network.ActivityHelper;
import network.ApiCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckInManager {
  /**
   * Created lazily once, under the class lock, by getInstance.
   */
  public static CheckInManager instance;
  /**
   * Replaced on every getInstance call, so the latest caller's context is used for the Wi-Fi
   * lookup, the API callback and starting the dialog.
   */
  public Context context;
  public ActivityHelper apiClient;
  /**
   * Time of the last response with check 0 or 1; 0 means none yet.
   */
  public long lastCheckTime = 0;
  /**
   * 2 × 3600 × 1000 = 7,200,000 ms, two hours between location requests after a check.
   */
  public int intervalMs = 2 * 3600 * 1000;
  /**
   * Set whenever isCheckReady returns true, enforcing at least 30 s between requests.
   */
  public long lastPromptTime = 0;
  public boolean enabled = false;
  /**
   * The most recently parsed response.
   */
  public CheckInRecordEntity record;

  public CheckInManager(Context ctx) {
    this.context = ctx;
  }

  public static CheckInManager getInstance(Context ctx) {
    if (instance == null) {
      synchronized (CheckInManager.class) {
        if (instance == null) {
          instance = new CheckInManager(ctx);
          // The API client is taken only once, with the first caller's context.
          instance.apiClient = ActivityHelper.getInstance(ctx);
        }
      }
    }
    instance.context = ctx;
    return instance;
  }

  public void reportLocation(double lat, double lng, String address) {
    this.postAttendanceLocation(lat, lng, address);
  }

  public void refreshIfReady() {
    if (isCheckReady()) {
      MyApplication.getApplicationInstance().startLocation();
    }
  }

  public void start() {
    this.enabled = true;
    // With both timestamps at 0, now minus either exceeds its limit, so the refresh below starts
    // location at once.
    this.lastCheckTime = 0;
    this.lastPromptTime = 0;
    this.refreshIfReady();
  }

  /**
   * Returns "name" (SSID) and "address" (padded BSSID) for the scan result whose BSSID matches the
   * connected network. It returns an empty map when the Wi-Fi service is missing, fine-location
   * permission is not granted, either source is null or nothing matches. If several results match,
   * the last one wins.
   */
  public final HashMap collectWifiInfo(Context ctx) {
    HashMap result = new HashMap();
    WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
    if (wifiManager != null) {
      int checkResult = androidx.core.content.ContextCompat.checkSelfPermission(ctx.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
      if (checkResult == PackageManager.PERMISSION_GRANTED) {
        List<ScanResult> scanResults = wifiManager.getScanResults();
        WifiInfo wifiinfo = wifiManager.getConnectionInfo();
        if (scanResults != null && wifiinfo != null) {
          for (int i = 0; i < scanResults.size(); i++) {
            String BSSID = wifiinfo.getBSSID();
            ScanResult scanResult = scanResults.get(i);
            if (BSSID != null && BSSID.length() > 0 && scanResult.BSSID != null && scanResult.BSSID.length() > 0) {
              if (BSSID.equals(scanResult.BSSID)) {
                String mac = scanResult.BSSID.trim();
                String[] macArray = mac.split(":");
                for (int n = 0; n < macArray.length; n++) {
                  // Pads single-character octets, e.g. "0:1a:2b:3:4c:5d" becomes
                  // "00:1a:2b:03:4c:5d".
                  if (macArray[n].length() == 1) {
                    macArray[n] = "0" + macArray[n];
                  }
                }
                String macString = String.join(":", macArray);
                result.put("name", scanResult.SSID);
                result.put("address", macString);
              }
            }
          }
        }
      }
    }
    return result;
  }

  // 上报位置并处理打卡结果
  public final void postAttendanceLocation(double lat, double lng, String address) {
    if (apiClient != null) {
      HashMap wifiMap = this.collectWifiInfo(this.context);
      // An empty string is sent when no matching network was found.
      String mac = wifiMap.containsKey("address") ? wifiMap.get("address").toString() : "";
      Map params = new HashMap();
      params.put("lat", lat);
      params.put("lng", lng);
      params.put("mac", mac);
      params.put("address", address);
      apiClient.post("route-attendance/attendanceRecord/dir_record", params, new ApiCallback(this.context, false) {
        @Override
        public void onResult(ResultBean result) {
          if (result.success) {
            // result.data is serialised and parsed again with fastjson to turn it into the entity.
            record = com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(result.data), CheckInRecordEntity.class);
            // Both check 0 and check 1 restart the two-hour wait; only 1 can show a dialog.
            if (record != null && (record.check == 0 || record.check == 1)) {
              lastCheckTime = System.currentTimeMillis();
            }
            if (record != null && record.check == 1) {
              String startTime = record.attendanceRecord.startTime;
              String endTime = record.attendanceRecord.endTime;
              String startResult = record.attendanceRecord.startResult;
              String endResult = record.attendanceRecord.endResult;
              // A check-out takes priority over a check-in. Late, field and early results show no
              // dialog, and a recorded check-out never shows the check-in one.
              if (endTime != null && endTime.length() > 0 && endResult != null && endResult.length() > 0
                  && !endResult.equals("early") && !endResult.equals("field")) {
                showCheckInSuccess(endTime, true);
              } else if ((endTime == null || endTime.length() == 0) && startTime != null && startTime.length() > 0 && startResult != null && startResult.length() > 0
                  && !startResult.equals("late") && !startResult.equals("field")) {
                showCheckInSuccess(startTime, false);
              }
            }
          }
        }
      });
    }
  }

  /**
   * Not a pure query: a true result also stamps lastPromptTime. With the manager enabled and both
   * times at 0 it returns true; a call 10 s later returns false because 10,000 < 30,000.
   */
  public boolean isCheckReady() {
    if (!this.enabled) return false;
    long now = System.currentTimeMillis();
    if (now - this.lastCheckTime < this.intervalMs) return false;
    if (now - this.lastPromptTime < 30000) return false;
    this.lastPromptTime = System.currentTimeMillis();
    return true;
  }

  /**
   * Chooses the title, content and audio resource by direction, shows a toast and starts the
   * dialog.
   */
  public final void showCheckInSuccess(String time, boolean isCheckOut) {
    String title = isCheckOut ? "下班极速打卡成功" : "上班极速打卡成功";
    String content = isCheckOut ? "下班打卡" : "上班打卡";
    int audioId = isCheckOut ? R.raw.checkout : R.raw.work_100_10;

    Toast.makeText(this.context, "打卡成功", Toast.LENGTH_SHORT).show();

    Intent intent = new Intent(this.context, AutoCheckDialogActivity.class);
    intent.putExtra("title", title);
    intent.putExtra("content", content);
    intent.putExtra("rowId", audioId);

    // NEW_TASK is required when an activity is started from a context that is not an activity, as
    // in the fallback below.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The dialog opens from the visible activity when there is one; otherwise the stored context
    // starts it.
    Activity activity = MyApplication.getApplicationInstance().getTopActivity();
    if (activity != null) {
      activity.startActivity(intent);
    } else {
      this.context.startActivity(intent);
    }
  }
}
