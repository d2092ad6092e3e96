/*
 * Opens the form centre, function settings and flow settings screens by tapping tiles on the
 * workbench built with WorkbenchTest's helpers. It then checks what each screen shows, which
 * intents it starts and what it writes back to the server. Server state is read and written as
 * per-user lists under key u1 in the server's db, each access under a lock on the server. Tests
 * that change those lists reset them in a finally block to the values they start from.
 */
package cn.valsavel.gjoamobile.functions.attendance;

import static cn.valsavel.gjoamobile.functions.attendance.WorkbenchTest.openWorkbench;
import static cn.valsavel.gjoamobile.functions.attendance.WorkbenchTest.started;
import static cn.valsavel.gjoamobile.functions.attendance.WorkbenchTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import app.config.ServerConfig;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.attendance.view.model.FunctionModel;
import cn.valsavel.gjoamobile.functions.web.BaseWebActivity;
import cn.valsavel.gjoamobile.run.AppRun;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.OaServer;

/** FormActivity, FunctionSetting and WorkSettingActivity, opened from the workbench. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FunctionScreensTest {
    private OaServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.freshStart();
    }

    /**
     * Signs in as zhangsan through openWorkbench, taps the named tile in the given grid and
     * launches the activity that tap started.
     */
    private Activity openFromWorkbench(int grid, String tile) throws Exception {
        View root = openWorkbench("zhangsan").getView();
        tile(root.findViewById(grid), tile).performClick();
        return AppRun.launch(started());
    }

    /**
     * Returns u1's list under the named object, such as myTop, myList or follows.
     */
    private List<String> serverList(String name) {
        synchronized (server) {
            return server.db.getJSONObject(name).getJSONArray("u1").toJavaList(String.class);
        }
    }

    private void setServerList(String name, String... ids) {
        synchronized (server) {
            server.db.getJSONObject(name).put("u1", new JSONArray(Arrays.asList((Object[]) ids)));
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void formsShowTheCompanyAndOpenEachForm() throws Exception {
        Activity forms = openFromWorkbench(R.id.rv_function, "表单中心");
        // The company code is awaited first since the fields fill in after the screen opens; the
        // name is checked once the code is there.
        AppRun.await("the company", () -> "XH001".equals(text(forms.findViewById(R.id.company_dep_code))), 5000);
        assertEquals("星河科技有限公司", text(forms.findViewById(R.id.company_name)));
        AppRun.settle(300);
        tile(forms.findViewById(R.id.recycler_view), "报销");

        // Tapping a form starts the H5 page, with type following "work-add?&", then flowId and
        // userId, and an empty token.
        tile(forms.findViewById(R.id.recycler_view), "请假").performClick();

        Intent web = started();
        assertEquals(BaseWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(ServerConfig.getInstance().oaAppUrl + "work-add?&type=" + Uri.encode("请假") + "&flowId=fl1&userId=u1&token=",
                web.getStringExtra("url"));
    }

    @Test
    public void pinAndFrequentMarksAreSavedToTheServer() throws Exception {
        try {
            Activity settings = openFromWorkbench(R.id.rv_function, "添加");
            FunctionSetting screen = (FunctionSetting) settings;
            AppRun.await("the functions", () -> screen.functionGroups != null, 5000);
            AppRun.settle(300);
            View list = settings.findViewById(R.id.recycler_view);
            // 审批消息 is fn1: it starts pinned, and unpinning it leaves myTop as [fn2].
            assertEquals("已置顶", text(tile(list, "审批消息").findViewById(R.id.tv_top)));

            // a pinned function can only be unpinned
            tile(list, "审批消息").performLongClick();
            View menu = shadowOf(AppRun.app()).getLatestPopupWindow().getContentView();
            assertEquals("取消置顶", text(menu.findViewById(R.id.content)));
            assertEquals(View.GONE, menu.findViewById(R.id.head).getVisibility());
            menu.findViewById(R.id.content).performClick();
            AppRun.await("the pins saved", () -> serverList("myTop").equals(Arrays.asList("fn2")), 5000);
            assertEquals(View.GONE, tile(list, "审批消息").findViewById(R.id.tv_top).getVisibility());

            // a frequent one can only be dropped from the frequent list
            tile(list, "考勤打卡").performLongClick();
            menu = shadowOf(AppRun.app()).getLatestPopupWindow().getContentView();
            assertEquals(View.GONE, menu.findViewById(R.id.content).getVisibility());
            assertEquals("取消常用", text(menu.findViewById(R.id.head)));
            menu.findViewById(R.id.head).performClick();
            // 考勤打卡 is fn5: dropping it leaves myList as {fn3, fn4}, compared as sets so order does
            // not matter.
            AppRun.await("the frequent list saved", () -> new HashSet<>(serverList("myList")).equals(new HashSet<>(Arrays.asList("fn3", "fn4"))), 5000);

            // then it is free to be pinned
            tile(list, "考勤打卡").performLongClick();
            menu = shadowOf(AppRun.app()).getLatestPopupWindow().getContentView();
            assertEquals(View.VISIBLE, menu.findViewById(R.id.head).getVisibility());
            menu.findViewById(R.id.content).performClick();
            // Pinning fn5 adds it beside fn2, so myTop becomes {fn2, fn5}.
            AppRun.await("the pins saved", () -> new HashSet<>(serverList("myTop")).equals(new HashSet<>(Arrays.asList("fn2", "fn5"))), 5000);

            // a function with forms opens them
            tile(list, "表单中心").performClick();
            Intent forms = started();
            assertEquals(FormActivity.class.getName(), forms.getComponent().getClassName());
            // The tile passes its groups as the JSON string extra children: here one group whose
            // second entry is 报销.
            List<FunctionModel> children = JSON.parseArray(forms.getStringExtra("children"), FunctionModel.class);
            assertEquals(1, children.size());
            assertEquals("报销", children.get(0).children.get(1).functionName);
        } finally {
            // Puts back the starting lists, myTop fn1, fn2 and myList fn3, fn4, fn5, even when an
            // assertion failed midway.
            setServerList("myTop", "fn1", "fn2");
            setServerList("myList", "fn3", "fn4", "fn5");
        }
    }

    @Test
    public void followingAFlowIsSavedToTheServer() throws Exception {
        try {
            Activity flows = openFromWorkbench(R.id.rv_progress, "添加");
            AppRun.await("the flows", () -> ((WorkSettingActivity) flows).flowModels != null, 5000);
            AppRun.settle(300);
            View list = flows.findViewById(R.id.recycler_view);
            // 请假 is fl1, followed at the start; 加班 is fl2, not followed.
            assertTrue(tile(list, "请假").findViewById(R.id.iv_select).isSelected());
            assertFalse(tile(list, "加班").findViewById(R.id.iv_select).isSelected());

            tile(list, "加班").performClick();
            AppRun.await("the follow", () -> serverList("follows").contains("fl2"), 5000);
            tile(list, "请假").performClick();
            AppRun.await("the unfollow", () -> !serverList("follows").contains("fl1"), 5000);
            // Each tap is checked on the server first; the marks are read after AppRun.idle so the
            // list shows both taps.
            AppRun.idle();
            assertFalse(tile(list, "请假").findViewById(R.id.iv_select).isSelected());
            assertTrue(tile(list, "加班").findViewById(R.id.iv_select).isSelected());
        } finally {
            // Back to the starting follows list, fl1 alone.
            setServerList("follows", "fl1");
        }
    }
}
