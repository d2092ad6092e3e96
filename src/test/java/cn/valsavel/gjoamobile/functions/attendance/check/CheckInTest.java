/*
 * Robolectric tests of automatic check-in. Each test fixes the server's clock and the phone's last
 * known GPS fix, signs in and launches the app. It then checks what CheckInManager.instance
 * reported, the attendance row the server stored and whether the check-in dialog activity started.
 * Between page starts, the tests reset the manager's record or shift its lastPromptTime to step
 * through the 30 s and two-hour gates. tearDown puts the server back on the system clock, since
 * most tests replace it.
 */
package cn.valsavel.gjoamobile.functions.attendance.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.attendance.FormActivity;
import cn.valsavel.gjoamobile.run.AppRun;

import com.alibaba.fastjson.JSONObject;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import server.OaServer;

/** Automatic check-in: a location fix at an activity start goes to dir_record; the dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CheckInTest {
    /**
     * Fixes at these coordinates check in; the tests use 31.0, 121.0 as a position away from them.
     */
    private static final double OFFICE_LAT = 30.2741;
    private static final double OFFICE_LNG = 120.1551;

    private OaServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.freshStart();
    }

    @After
    public void tearDown() {
        // Puts the server back on the system clock after each test.
        server.clock = Clock.systemDefaultZone();
    }

    /** The server's time, the phone's position, the user signed in with location allowed. */
    private void at(String dateTime, double lat, double lng) throws Exception {
        // Reads the time string in the JVM's default zone, so 08:55 means 08:55 local time on the
        // server.
        ZoneId zone = ZoneId.systemDefault();
        server.clock = Clock.fixed(LocalDateTime.parse(dateTime).atZone(zone).toInstant(), zone);
        AppRun.startSignedIn("zhangsan", "123456");
        // Grants fine location so the app may read the fix.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        moveTo(lat, lng);
    }

    private static void moveTo(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Stamps the fix with the current time so it counts as recent.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private JSONObject attendance(String day) {
        synchronized (server) {
            // Scans a copy of the attendance array under the server lock for the first row of user
            // u1 on that work day, or returns null.
            for (JSONObject a : server.db.getJSONArray("attendance").toJavaList(JSONObject.class)) {
                if ("u1".equals(a.getString("userId")) && day.equals(a.getString("workDayId"))) {
                    return a;
                }
            }
        }
        return null;
    }

    /** The next start of the check-in dialog among the pages started since, or null. */
    private static Intent dialogStarted() {
        Intent next;
        // Consumes each queued start and discards pages that are not the dialog, so a later call
        // sees only starts after the match.
        while ((next = shadowOf(AppRun.app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && AutoCheckDialogActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    private static Intent awaitDialog() {
        // The one-element array lets the lambda hand out the intent it found.
        Intent[] shown = new Intent[1];
        AppRun.await("the check-in dialog", () -> (shown[0] = dialogStarted()) != null, 5000);
        return shown[0];
    }

    /** Another page of the app starts. */
    private static void startAPage() {
        // Any activity start, here the form page, is what prompts a new fix.
        AppRun.launch(new Intent(AppRun.app(), FormActivity.class).putExtra("title", "表单"));
        AppRun.settle(1000);
    }

    @Test
    public void aFixAtTheOfficeChecksInAndShowsTheDialog() throws Exception {
        at("2030-01-07T08:55:00", OFFICE_LAT, OFFICE_LNG);
        AppRun.launch();
        AppRun.follow(5000);

        Intent shown = awaitDialog();
        assertTrue(ShadowToast.showedToast("打卡成功"));
        assertEquals("上班极速打卡成功", shown.getStringExtra("title"));
        // The on-time check-in dialog carries this raw resource id.
        assertEquals(R.raw.work_100_10, shown.getIntExtra("rowId", 0));
        // The server stored an on-time start for the day.
        assertEquals("normal", attendance("2030-01-07").getString("startResult"));

        Activity dialog = AppRun.launch(shown);
        assertEquals("上班打卡(星河科技有限公司)", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // The button counts down from 3 before the dialog closes itself; the 6 s wait allows for
        // that countdown.
        assertEquals("我知道了（3）", ((TextView) dialog.findViewById(R.id.btn_know)).getText().toString());
        AppRun.await("the countdown to close the dialog", dialog::isFinishing, 6000);

        Activity again = AppRun.launch(shown);
        // The same intent is launched again to test the button that leads to the check tab.
        again.findViewById(R.id.btn_check_tab).performClick();
        assertTrue(again.isFinishing());
        Intent checkTab = AppRun.awaitStarted(5000);
        assertEquals("kCheckTab", checkTab.getStringExtra(FlutterBoostActivity.EXTRA_URL));
        Map<?, ?> args = (Map<?, ?>) checkTab.getSerializableExtra(FlutterBoostActivity.EXTRA_URL_PARAM);
        assertEquals("1", args.get("index"));
        assertEquals("星河科技有限公司", args.get("company"));
    }

    @Test
    public void aSecondFixInsideTheGateDoesNot() throws Exception {
        at("2030-01-08T08:50:00", 31.0, 121.0);
        AppRun.launch();
        AppRun.follow(5000);
        CheckInManager manager = CheckInManager.instance;
        AppRun.await("the first report", () -> manager.record != null, 5000);
        // Away from the office, the first report has check 2.
        assertEquals(2, manager.record.check);

        // within 30 s of the last attempt no fix is asked for
        manager.record = null;
        moveTo(OFFICE_LAT, OFFICE_LNG);
        // Now at the office, but still within 30 s of the last prompt.
        startAPage();
        assertNull(manager.record);

        // 30 s later a page start asks again: the check-in
        manager.lastPromptTime -= 31_000;
        startAPage();
        // At the office the report has check 1.
        assertEquals(1, manager.record.check);
        awaitDialog();

        // for two hours after a check-in, not even after 30 s
        manager.record = null;
        // Past the 30 s gate again, but still within two hours of the check-in.
        manager.lastPromptTime -= 31_000;
        startAPage();
        assertNull(manager.record);
        assertNull(dialogStarted());
    }

    @Test
    public void theOfficeWifiChecksOutAwayFromTheOffice() throws Exception {
        at("2030-01-09T18:05:00", 31.0, 121.0);
        WifiManager wifi = (WifiManager) AppRun.app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connected = ShadowWifiInfo.newInstance();
        // The connected BSSID matches the one scan result named office, so the phone is on that
        // network even though its fix is away.
        shadowOf(connected).setBSSID("a:1b:2c:3d:4e:5f");
        shadowOf(wifi).setConnectionInfo(connected);
        shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("office", "a:1b:2c:3d:4e:5f", "", -50, 2412)));
        AppRun.launch();
        AppRun.follow(5000);

        Intent shown = awaitDialog();
        assertEquals("下班极速打卡成功", shown.getStringExtra("title"));
        // A check-out dialog carries the checkout raw resource instead.
        assertEquals(R.raw.checkout, shown.getIntExtra("rowId", 0));
        assertEquals("normal", attendance("2030-01-09").getString("endResult"));
    }

    @Test
    public void aLateCheckInShowsNoDialog() throws Exception {
        at("2030-01-10T09:30:00", OFFICE_LAT, OFFICE_LNG);
        AppRun.launch();
        AppRun.follow(5000);
        AppRun.await("the check-in", () -> attendance("2030-01-10") != null, 5000);
        // Waits another 0.5 s so a dialog would have had time to start.
        AppRun.settle(500);

        assertEquals("late", attendance("2030-01-10").getString("startResult"));
        assertEquals(1, CheckInManager.instance.record.check);
        // A late check-in gets neither the success toast nor the dialog.
        assertFalse(ShadowToast.showedToast("打卡成功"));
        assertNull(dialogStarted());
    }

    @Test
    public void anEarlyCheckOutShowsNoCheckInDialog() throws Exception {
        at("2030-01-11T08:55:00", OFFICE_LAT, OFFICE_LNG);
        AppRun.launch();
        AppRun.follow(5000);
        awaitDialog();

        // at four the next fix (a company switch starts one) checks out early
        CheckInManager manager = CheckInManager.instance;
        manager.record = null;
        // 425 minutes after 08:55 is 16:00, which the server counts as an early end.
        server.clock = Clock.offset(server.clock, Duration.ofMinutes(425));
        // Calls start directly, as a company switch would.
        manager.start();
        AppRun.await("the check-out", () -> manager.record != null, 5000);
        AppRun.settle(500);
        assertEquals("early", attendance("2030-01-11").getString("endResult"));
        // The early check-out starts no dialog.
        assertNull(dialogStarted());
    }

    @Test
    public void aDialogPausedAndResumedStillClosesAfterThreeSeconds() {
        // Built directly, without any extras.
        ActivityController<AutoCheckDialogActivity> dialog = Robolectric.buildActivity(AutoCheckDialogActivity.class).setup();
        long shown = System.currentTimeMillis();
        // a system prompt covers it for a moment
        dialog.pause().resume();
        // The countdown still closes the dialog after a pause and resume.
        AppRun.await("the countdown to close the dialog", dialog.get()::isFinishing, 6000);
        // At least 2.5 s passed, so the pause did not cut the 3 s countdown short; the margin
        // below 3 s absorbs timing jitter.
        assertTrue(System.currentTimeMillis() - shown >= 2500);
    }
}
