/*
 * Drives the Work tab and the lists it opens (the CC list, the message list and the pending list)
 * against the seeded server as zhangsan. setUp saves the server's whole db as JSON text, and
 * restore puts the businesses, massages and follows tables back afterwards, since tests mark items
 * read or add rows. Lists fill asynchronously, so row() waits until a bound view holder exists
 * before a test reads or clicks it. Pages the app opens are checked through the started intent's
 * extras, and read state through the live massage rows on the server.
 */
package cn.valsavel.gjoamobile.functions.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppHelper;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.message.MsgDetailListActivity;
import cn.valsavel.gjoamobile.functions.web.BaseWebActivity;
import cn.valsavel.gjoamobile.run.AppRun;
import cn.valsavel.mysegment.MySegmentView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.OaServer;

/** The Work tab, the CC list and the flow lists, signed in as zhangsan (company c1). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WorkTest {
    private OaServer server;
    /**
     * The db as JSON text from before the test; restore brings back only three of its tables.
     */
    private String saved;

    @Before
    public void setUp() throws Exception {
        server = AppRun.freshStart();
        synchronized (server) {
            // Serialised under the server lock, so the snapshot is a consistent one.
            saved = server.db.toJSONString();
        }
        AppRun.startSignedIn("zhangsan", "123456");
    }

    @After
    public void restore() {
        // Parsed afresh, so each restored table is a new object rather than one the test changed.
        JSONObject seed = JSON.parseObject(saved);
        synchronized (server) {
            for (String table : new String[]{"businesses", "massages", "follows"}) {
                server.db.put(table, seed.get(table));
            }
        }
    }

    @Test
    public void workTabShowsBadgedTilesAndFlowsOpenTheirPages() {
        AppRun.launch();
        // The launcher activity starts the main screen, and follow opens whatever it starts.
        Activity main = AppRun.follow(5000);
        main.findViewById(R.id.tab_work).performClick();
        RecyclerView tiles = main.findViewById(R.id.task_lv);
        // 待办事项: b1 waits for zhangsan; 抄送给我: mm2 is unread
        AppRun.await("the badges", () -> "1".equals(badge(tiles, 1)) && "1".equals(badge(tiles, 3)), 5000);
        assertEquals(List.of("我发起的"), AppRun.texts(row(tiles, 0)));

        RecyclerView flows = main.findViewById(R.id.base_list_lv);
        // Row 0 is the 人事 group; its inner list holds the flows, and its first entry, 请假, opens
        // work-add with flowId fl1.
        assertEquals(List.of("人事", "请假", "加班"), AppRun.texts(row(flows, 0)));
        row(row(flows, 0).findViewById(R.id.work_list_rv), 0).performClick();
        // Uri.decode is needed because the Chinese type value is percent-encoded in the URL.
        assertTrue(Uri.decode(awaitWebPage()).contains("work-add?type=请假&flowId=fl1&"));

        // Tile 1 opens the message detail list with type "2", the same type the pending-list test
        // builds by hand.
        row(tiles, 1).performClick();
        Intent page = AppRun.awaitStarted(5000);
        assertEquals("kMessageDetail", page.getStringExtra("url"));
        Map<?, ?> args = (Map<?, ?>) page.getSerializableExtra("url_param");
        assertEquals("2", args.get("type"));
        assertEquals("待办事项", args.get("titleName"));
    }

    @Test
    public void ccListOpensTheDetailAndMarksTheItemRead() {
        Activity cc = openFunction("fn2");
        assertTrue(cc instanceof ChaoSongGeiWoActivity);
        RecyclerView list = cc.findViewById(R.id.list_lv);
        assertTrue(AppRun.texts(row(list, 0)).contains("王五的加班"));
        // Only mm2 is unread, so the unread list holds exactly one item.
        assertEquals(1, list.getAdapter().getItemCount());

        row(list, 0).performClick();
        String url = awaitWebPage();
        assertTrue(url, url.contains("work-detail?id=b3&"));
        // A massageStatus of "2" marks a massage as read.
        AppRun.await("the item marked read", () -> "2".equals(massage("mm2").getString("massageStatus")), 5000);

        ((MySegmentView) cc.findViewById(R.id.segment)).buttons.get(1).performClick();
        AppRun.await("the read list", () -> list.getAdapter().getItemCount() == 1
                && list.findViewHolderForAdapterPosition(0) != null
                && AppRun.texts(list.findViewHolderForAdapterPosition(0).itemView).contains("王五的加班"), 5000);
    }

    @Test
    public void ccReadAllMarksEverythingReadAndCloses() {
        Activity cc = openFunction("fn2");
        // Waits for the first row, so the list has loaded before read-all is pressed.
        row(cc.findViewById(R.id.list_lv), 0);
        cc.findViewById(R.id.check_all_btn).performClick();
        AppRun.await("the list closed", cc::isFinishing, 5000);
        assertEquals("2", massage("mm2").getString("massageStatus"));
    }

    @Test
    public void messageListOpensTheDetailAndMarksTheMessageRead() {
        Activity messages = openFunction("fn1");
        assertTrue(messages instanceof MsgDetailListActivity);
        assertTrue(AppRun.texts(messages.getWindow().getDecorView()).contains("审批消息"));
        RecyclerView list = messages.findViewById(R.id.list_lv);
        assertTrue(AppRun.texts(row(list, 0)).contains("李四的请假"));

        row(list, 0).performClick();
        String url = awaitWebPage();
        assertTrue(url, url.contains("work-detail?id=b1&"));
        AppRun.await("the message marked read", () -> "2".equals(massage("mm1").getString("massageStatus")), 5000);
    }

    @Test
    public void messageReadAllMarksEverythingReadAndCloses() {
        Activity messages = openFunction("fn1");
        row(messages.findViewById(R.id.list_lv), 0);
        messages.findViewById(R.id.right_btn).performClick();
        AppRun.await("the list closed", messages::isFinishing, 5000);
        assertEquals("2", massage("mm1").getString("massageStatus"));
    }

    @Test
    public void pendingListPagesByTen() {
        synchronized (server) {
            JSONArray businesses = server.db.getJSONArray("businesses");
            JSONObject b1 = businesses.getJSONObject(0);
            // Eleven copies of b1 plus b1 itself make twelve pending items: the first page shows
            // 10, and one load-more brings the total to 12.
            for (int i = 0; i < 11; i++) {
                JSONObject b = JSON.parseObject(b1.toJSONString());
                b.put("id", "bp" + i);
                businesses.add(b);
            }
        }
        JSONObject target = new JSONObject();
        target.put("android", MsgDetailListActivity.class.getName());
        // type "2" selects the pending list, as tile 1 on the Work tab does.
        target.put("jumpParams", JSON.parseArray("[{\"key\":\"type\",\"value\":\"2\"},{\"key\":\"title\",\"value\":\"待办\"}]"));
        AppHelper.openTarget(AppRun.app(), target.toJSONString());
        Activity pending = AppRun.follow(5000);
        RecyclerView list = pending.findViewById(R.id.list_lv);
        row(list, 0);
        assertEquals(10, list.getAdapter().getItemCount());

        ((SmartRefreshLayout) pending.findViewById(R.id.refresh_layout)).autoLoadMore();
        AppRun.await("the second page", () -> list.getAdapter().getItemCount() == 12, 5000);
    }

    /** Opens a function's android target from the server's config, as the workbench does. */
    private Activity openFunction(String functionId) {
        String target = null;
        synchronized (server) {
            // Scans every function and keeps the last match; config.jump.app holds the target JSON
            // that openTarget reads.
            for (Object o : server.db.getJSONArray("functions")) {
                JSONObject fn = (JSONObject) o;
                if (functionId.equals(fn.getString("functionId"))) {
                    target = fn.getJSONObject("config").getJSONObject("jump").getString("app");
                }
            }
        }
        AppHelper.openTarget(AppRun.app(), target);
        return AppRun.follow(5000);
    }

    /**
     * Returns the live row from server.db, so repeated calls inside await see the server's
     * updates; an unknown id fails the test.
     */
    private JSONObject massage(String id) {
        synchronized (server) {
            for (Object o : server.db.getJSONArray("massages")) {
                if (id.equals(((JSONObject) o).getString("id"))) {
                    return (JSONObject) o;
                }
            }
        }
        throw new AssertionError("no massage " + id);
    }

    private static View row(RecyclerView list, int position) {
        // The layout can lag behind the adapter, so this waits for the count, a valid view type
        // and a bound holder; position 0 needs at least one item.
        AppRun.await("row " + position, () -> list.getAdapter().getItemCount() > position
                && list.getAdapter().getItemViewType(position) >= 0
                && list.findViewHolderForAdapterPosition(position) != null, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String badge(RecyclerView tiles, int position) {
        // Returns null while the tile is not laid out or its badge is hidden, which lets await
        // simply try again.
        if (tiles.findViewHolderForAdapterPosition(position) == null) {
            return null;
        }
        TextView unread = tiles.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_unread);
        return unread.getVisibility() == View.VISIBLE ? unread.getText().toString() : null;
    }

    private static String awaitWebPage() {
        // The intent must name BaseWebActivity; its url extra is what the tests match substrings
        // in.
        Intent web = AppRun.awaitStarted(5000);
        assertEquals(BaseWebActivity.class.getName(), web.getComponent().getClassName());
        return web.getStringExtra("url");
    }
}
