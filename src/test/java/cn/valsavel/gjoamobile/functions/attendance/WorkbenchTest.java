/*
 * Robolectric tests of the workbench tab, each run against the server that AppRun.freshStart
 * returns. The tests read and edit that server's data only while holding its lock. openWorkbench
 * signs in and opens the main screen's workbench tab. It then polls the fragment until all four
 * home lists are filled, and drains earlier activity starts so started() sees only what a test's
 * own click opens. tile and find locate a grid cell by its visible text, and flutterArgs checks
 * that an intent targets a given Flutter page before returning its arguments. Tests that remove a
 * company from the server data put it back in a finally block.
 */
package cn.valsavel.gjoamobile.functions.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ServerConfig;
import app.util.AppHelper;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.flutter.BaseFlutterBoostActivity;
import cn.valsavel.gjoamobile.functions.attendance.spinner.NiceSpinner;
import cn.valsavel.gjoamobile.functions.login.LoginActivity;
import cn.valsavel.gjoamobile.functions.tabbar.MainActivity;
import cn.valsavel.gjoamobile.functions.web.BaseWebActivity;
import cn.valsavel.gjoamobile.run.AppRun;
import cn.valsavel.utils.util.model.UserBean;

import com.alibaba.fastjson.JSONArray;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import server.OaServer;

/** The workbench tab: home data, tiles, the company switch, the "more" popup, invitations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WorkbenchTest {
    /**
     * Every access below to this server's db synchronizes on this object.
     */
    private OaServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.freshStart();
    }

    /** Signs in, opens the main screen and its workbench tab, and waits for the home data. */
    static AttendanceFragment openWorkbench(String username) throws Exception {
        AppRun.startSignedIn(username, "123456");
        AppRun.launch();
        // follow waits up to 5 s for the activity the launch leads to; the cast fails if a
        // signed-in launch does not end on the main screen.
        MainActivity main = (MainActivity) AppRun.follow(5000);
        main.findViewById(R.id.tab_attendance).performClick();
        AttendanceFragment f = (AttendanceFragment) main.currentFragment;
        // The four home lists arrive separately, so the wait ends only once none of them is still
        // null.
        AppRun.await("the home data", () -> f.topFunctions != null && f.frequentItems != null && f.progressItems != null
                && f.bannerUrls != null, 8000);
        // Lets queued UI work run so the grids show the loaded lists before tests search them for
        // tiles.
        AppRun.idle();
        // The loop body is empty because getNextStartedActivity removes each start it returns;
        // draining them here means later waits see only starts a test causes.
        while (shadowOf(AppRun.app()).getNextStartedActivity() != null) {
            // earlier starts are not what a test looks for
        }
        return f;
    }

    /** The grid cell (a direct child of a list) that shows the text. */
    static View tile(View root, String text) {
        // Every visible text passed on the way is recorded, so a miss reports what the view tree
        // did show.
        List<String> seen = new ArrayList<>();
        View found = find(root, text, seen);
        if (found == null) {
            throw new AssertionError("no " + text + " in " + seen);
        }
        // Climbs from the matching text view to the ancestor whose parent is a RecyclerView, that
        // is, the list item itself; the text must therefore lie inside a RecyclerView.
        while (!(found.getParent() instanceof RecyclerView)) {
            found = (View) found.getParent();
        }
        return found;
    }

    /**
     * Depth-first search in child order that returns the first visible TextView whose text equals
     * the target. A TextView that is not VISIBLE is neither recorded nor matched, but ViewGroups
     * are searched whatever their visibility.
     */
    private static View find(View view, String text, List<String> seen) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            seen.add(((TextView) view).getText().toString());
            // contentEquals compares against the CharSequence, so styled text still matches by its
            // characters.
            if (text.contentEquals(((TextView) view).getText())) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text, seen);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * Turns each spinner item into its toString so the list can be compared with plain company
     * names.
     */
    private static List<String> names(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object o : items) {
            out.add(o.toString());
        }
        return out;
    }

    /**
     * Waits up to 5 s through AppRun.awaitStarted for the next activity start.
     */
    static Intent started() {
        return AppRun.awaitStarted(5000);
    }

    /**
     * Asserts that the intent targets the Flutter container activity and the given page, then
     * returns its parameter map; the generic part of the cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> flutterArgs(Intent intent, String page) {
        assertEquals(BaseFlutterBoostActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(page, intent.getStringExtra(FlutterBoostActivity.EXTRA_URL));
        return (Map<String, Object>) intent.getSerializableExtra(FlutterBoostActivity.EXTRA_URL_PARAM);
    }

    @Test
    public void homeShowsBannerPinnedFrequentProgressAndBadges() throws Exception {
        AttendanceFragment f = openWorkbench("zhangsan");
        View root = f.getView();

        // Exactly one banner, whose URL is the gateway URL followed by the file-manager path.
        assertEquals(Arrays.asList(ServerConfig.getInstance().gatewayUrl + "file-manager/file/simple/banner1"), f.bannerUrls);
        assertEquals("审批消息", ((TextView) root.findViewById(R.id.tv_checkStatics_left)).getText().toString());
        assertEquals("抄送给我", ((TextView) root.findViewById(R.id.tv_checkStatics_right)).getText().toString());
        // Collects the flow names in display order, so the assertion also checks that order and
        // that the add tile comes last.
        List<String> frequent = new ArrayList<>();
        for (int i = 0; i < f.frequentItems.size(); i++) {
            frequent.add(f.frequentItems.get(i).flowName);
        }
        assertEquals(Arrays.asList("发起申请", "表单中心", "考勤打卡", "添加"), frequent);
        // Only the first two progress items are checked: the followed flow, then the add tile.
        assertEquals(Arrays.asList("请假", "添加"), Arrays.asList(f.progressItems.get(0).flowName, f.progressItems.get(1).flowName));
        // one request waits for zhangsan's approval and one message copied to him is unread
        AppRun.await("the badges", () -> f.pendingExamine.badge == 1 && f.readExamine.badge == 1, 5000);
        // The two badges together make two unread items across the app-wide push and alert
        // counters.
        assertEquals(2, AppRun.app().unreadPushCount + AppRun.app().unreadAlerts);
        AppRun.idle();
        // The to-do tile's unread label shows the pending count of 1.
        assertEquals("1", ((TextView) tile(root.findViewById(R.id.rv_listFrag_missionModule), "待办事项").findViewById(R.id.tv_unread)).getText().toString());
    }

    @Test
    public void lastHomeDataShowsWhenTheServerIsDown() throws Exception {
        AttendanceFragment f = openWorkbench("zhangsan");
        String uid = AppHelper.getCurrentUser().userId;
        // The home lists were cached in the login preferences under myList plus the user id; the
        // relaunch below can show data only from this copy.
        assertTrue(AppRun.app().getSharedPreferences("login", 0).getString("myList" + uid, "").contains("表单中心"));

        // Points the gateway at an address that does not answer, so the new screen gets nothing
        // from the server.
        ServerConfig.getInstance().gatewayUrl = "http://127.0.0.1:1/gateway/";
        // A new main activity starts from scratch, so what it shows cannot come from the first
        // fragment's fields.
        MainActivity again = (MainActivity) AppRun.launch(new Intent(AppRun.app(), MainActivity.class));
        again.findViewById(R.id.tab_attendance).performClick();
        // Waits 1.5 s for the tab to settle without server data.
        AppRun.settle(1500);
        View root = again.currentFragment.getView();

        assertEquals("审批消息", ((TextView) root.findViewById(R.id.tv_checkStatics_left)).getText().toString());
        // tile throws when the text is missing, so these calls are themselves the assertions.
        tile(root.findViewById(R.id.rv_function), "表单中心");
        tile(root.findViewById(R.id.rv_progress), "请假");
    }

    @Test
    public void tilesOpenTheirPages() throws Exception {
        View root = openWorkbench("zhangsan").getView();
        View tasks = root.findViewById(R.id.rv_listFrag_missionModule);
        View frequent = root.findViewById(R.id.rv_function);
        View progress = root.findViewById(R.id.rv_progress);

        tile(tasks, "抄送给我").performClick();
        Map<String, Object> copy = flutterArgs(started(), "kCopyToUs");
        // The copied-to-me tile opens its Flutter page with type 4 and the current access token.
        assertEquals("4", copy.get("type"));
        assertEquals(AppHelper.getCurrentUser().access_token, copy.get("token"));

        tile(tasks, "待办事项").performClick();
        Map<String, Object> detail = flutterArgs(started(), "kMessageDetail");
        // The to-do tile opens the message detail page with type 2 and its own title.
        assertEquals("2", detail.get("type"));
        assertEquals("待办事项", detail.get("titleName"));

        // a frequent function with children opens its forms, one without opens its own target
        tile(frequent, "表单中心").performClick();
        Intent forms = started();
        assertEquals(FormActivity.class.getName(), forms.getComponent().getClassName());
        assertEquals("表单中心", forms.getStringExtra("title"));
        tile(frequent, "发起申请").performClick();
        Intent web = started();
        assertEquals(BaseWebActivity.class.getName(), web.getComponent().getClassName());
        // The assertion message is the actual URL, so a failure shows it.
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").startsWith(ServerConfig.getInstance().oaAppUrl + "work-type?"));
        tile(frequent, "考勤打卡").performClick();
        assertEquals("1", flutterArgs(started(), "kCheckTab").get("index"));

        // a followed flow opens its new-request page
        tile(progress, "请假").performClick();
        String url = started().getStringExtra("url");
        // The flow name is URI-encoded before it goes into the new-request URL, followed by the
        // flow id and the user id.
        assertTrue(url, url.contains("work-add?type=" + android.net.Uri.encode("请假") + "&flowId=fl1&userId=u1"));

        // "添加" opens the settings with what is chosen now
        tile(frequent, "添加").performClick();
        Intent settings = started();
        assertEquals(FunctionSetting.class.getName(), settings.getComponent().getClassName());
        // The ids arrive joined by comma and space; comparing sets ignores their order.
        assertEquals(new java.util.HashSet<>(Arrays.asList("fn1", "fn2")),
                new java.util.HashSet<>(Arrays.asList(settings.getStringExtra("topList").split(", "))));
        // Only checks that fn4 is among the frequent ids.
        assertTrue(settings.getStringExtra("frequentList").contains("fn4"));
        tile(progress, "添加").performClick();
        Intent flows = started();
        assertEquals(WorkSettingActivity.class.getName(), flows.getComponent().getClassName());
        // The follow list carries fl1 and also -1; set comparison again ignores order.
        assertEquals(new java.util.HashSet<>(Arrays.asList("fl1", "-1")),
                new java.util.HashSet<>(Arrays.asList(flows.getStringExtra("list").split(", "))));
    }

    @Test
    public void moreOpensTheScanPageAndTheTeamQrCode() throws Exception {
        AttendanceFragment f = openWorkbench("zhangsan");

        f.getView().findViewById(R.id.ib_more).performClick();
        // The popup is read from the shadow application's latest popup, not from the fragment.
        PopupWindow popup = shadowOf(AppRun.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.scanCollectLayout).performClick();
        // Choosing an entry dismisses the popup before the page starts.
        assertFalse(popup.isShowing());
        Map<String, Object> scan = flutterArgs(started(), "kScanPage");
        assertEquals("c1", scan.get("currentCompanyId"));
        // The scan page gets the current company id and the password kept in the login preferences
        // under TempPD.
        assertEquals(AppRun.app().getSharedPreferences("login", 0).getString("TempPD", null), scan.get("password"));

        f.getView().findViewById(R.id.ib_more).performClick();
        // The popup is looked up again because the first one was dismissed.
        shadowOf(AppRun.app()).getLatestPopupWindow().getContentView().findViewById(R.id.addLayout).performClick();
        Intent qr = started();
        assertEquals(BaseWebActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals("团队二维码", qr.getStringExtra("title"));
        // The URL is compared whole: the encoded company name, the company id and a token
        // parameter.
        assertEquals(ServerConfig.getInstance().oaAppUrl + "invite-qrcode?title=" + android.net.Uri.encode("星河科技有限公司")
                + "&companyId=c1&token=", qr.getStringExtra("url"));
    }

    @Test
    public void switchingCompanySignsIntoItAndReloads() throws Exception {
        AttendanceFragment f = openWorkbench("zhangsan");
        UserBean before = AppHelper.getCurrentUser();
        NiceSpinner spinner = f.getView().findViewById(R.id.spinner_company_name);
        // The spinner lists the user's two companies in this order.
        assertEquals(Arrays.asList("星河科技有限公司", "远山贸易有限公司"), names(spinner.items));

        spinner.performClick();
        // Picking index 1 selects the second company, c2.
        spinner.popupWindow.performItemClick(1);
        AppRun.await("the switch", () -> "c2".equals(AppHelper.getCurrentUser().group), 5000);

        UserBean after = AppHelper.getCurrentUser();
        // A switch signs in again, so the access token changes.
        assertNotEquals(before.access_token, after.access_token);
        assertTrue(after.isLogin);
        assertEquals("远山贸易有限公司", spinner.getText().toString());
        boolean told = false;
        // Scans every broadcast sent so far for the company-change action.
        for (Intent i : shadowOf(AppRun.app()).getBroadcastIntents()) {
            told |= "cn.valsavel.gjoamobile.company.change".equals(i.getAction());
        }
        assertTrue(told);
        // Reads the server data under its lock, as every access in these tests does.
        synchronized (server) {
            // The server now records the chosen company as the first user's default.
            assertEquals("c2", server.db.getJSONArray("users").getJSONObject(0).getString("defaultGroup"));
        }
        // c2's follow list is empty: only "添加" is left in the progress grid
        AppRun.await("c2's flows", () -> f.progressItems.size() == 1, 5000);

        // a Flutter page asks for a switch back (autoLogin while signed in)
        Intent change = new Intent("changeCompany");
        // The broadcast carries a type extra equal to its action and the id of the company to
        // switch to.
        change.putExtra("type", "changeCompany");
        change.putExtra("groupId", "c1");
        AppRun.app().sendBroadcast(change);
        AppRun.await("the switch back", () -> "c1".equals(AppHelper.getCurrentUser().group), 5000);
        AppRun.await("the rebuilt spinner", () -> "星河科技有限公司".contentEquals(spinner.getText()), 5000);
        synchronized (server) {
            // Puts the stored default back to c1 after the switch back.
            server.db.getJSONArray("users").getJSONObject(0).put("defaultGroup", "c1");
        }
    }

    @Test
    public void aCompanyLeftMeanwhileIsDroppedAndTheCurrentOneKept() throws Exception {
        AttendanceFragment f = openWorkbench("zhangsan");
        JSONArray groups;
        Object left;
        synchronized (server) {
            // Removes the second company from the first user's groups, keeping the array and the
            // removed entry so finally can restore it at the same index.
            groups = server.db.getJSONArray("users").getJSONObject(0).getJSONArray("groups");
            left = groups.remove(1);
        }
        try {
            String token = AppHelper.getCurrentUser().access_token;
            NiceSpinner spinner = f.getView().findViewById(R.id.spinner_company_name);
            spinner.performClick();
            spinner.popupWindow.performItemClick(1);
            // Choosing a company the server no longer lists is refused with a toast.
            AppRun.await("the refusal", () -> ShadowToast.showedToast("您已离开该组织，系统将自动为您切换到您的当前组织·····"), 5000);

            // after 3 s: the spinner without c2, and the current company signed into again
            AppRun.await("the retry", () -> !token.equals(AppHelper.getCurrentUser().access_token), 8000);
            // The rebuilt spinner lists only the remaining company.
            assertEquals(Arrays.asList("星河科技有限公司"), names(spinner.items));
            assertEquals("c1", AppHelper.getCurrentUser().group);
        } finally {
            synchronized (server) {
                // Restores the removed company at its old index and the default company.
                groups.add(1, left);
                server.db.getJSONArray("users").getJSONObject(0).put("defaultGroup", "c1");
            }
        }
    }

    @Test
    public void leavingTheOnlyCompanySignsOut() throws Exception {
        // Signs in as the second user in the server data, whose only company is removed below.
        openWorkbench("lisi");
        JSONArray groups;
        Object left;
        synchronized (server) {
            // Removes the first and only company of that user.
            groups = server.db.getJSONArray("users").getJSONObject(1).getJSONArray("groups");
            left = groups.remove(0);
        }
        try {
            // a Flutter page asks to sign into the company again
            Intent change = new Intent("changeCompany");
            change.putExtra("type", "changeCompany");
            change.putExtra("groupId", "c1");
            AppRun.app().sendBroadcast(change);

            // Sign-out is detected through the app's loggedIn flag.
            AppRun.await("the sign-out", () -> !AppRun.app().loggedIn, 8000);
            assertTrue(ShadowToast.showedToast("您已离开开组织，系统检测到您现在没有所属组织，将自动为您退出"));
            Intent next;
            // Skips other pages started on the way until the login screen appears; each started()
            // waits up to 5 s.
            do {
                next = started();
            } while (!LoginActivity.class.getName().equals(next.getComponent().getClassName()));
        } finally {
            synchronized (server) {
                // Restores the removed company at index 0.
                groups.add(0, left);
            }
        }
    }

    @Test
    public void confirmingTheInvitationOpensTheInvitePage() throws Exception {
        // This user's workbench shows the invitation dialog as soon as the tab opens.
        AppRun.startSignedIn("zhaoliu", "123456");
        AppRun.launch();
        MainActivity main = (MainActivity) AppRun.follow(5000);
        main.findViewById(R.id.tab_attendance).performClick();
        // AppRun.dialogs collects shown dialogs, and the first one is the invitation.
        AppRun.await("the invitation dialog", () -> !AppRun.dialogs().isEmpty(), 5000);
        Dialog dialog = AppRun.dialogs().get(0);
        // The dialog counts one invitation.
        assertEquals("1", ((TextView) dialog.findViewById(R.id.count_text)).getText().toString());

        dialog.findViewById(R.id.confirm_btn).performClick();

        // Confirming closes the dialog before the invite page starts.
        assertFalse(dialog.isShowing());
        Map<String, Object> invite = flutterArgs(started(), "kCompanyInvite");
        // a user without a company joins the inviting one and signs into it
        assertEquals("1", invite.get("autoLogin"));
        assertEquals(AppHelper.getCurrentUser().access_token, invite.get("token"));
    }
}
