/*
 * Robolectric tests of the messages tab, run against a local OaServer that ChatRun.freshStart
 * returns and that ChatRun.restoreServer resets after every test. Most tests open MainActivity
 * signed in as zhangsan, wait for the conversation RecyclerView to fill, and then act on rows,
 * menus, the inline filter or paging. They check both the screen and what ends up in ChatGroupDao,
 * ChatMessageDao, MqttManager and the server's own records. The search tests go on into
 * SearchActivity and SearchResultActivity. The one test that points the gateway at a closed port
 * puts the real URL back in a finally block.
 */
package cn.valsavel.gjoamobile.functions.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.PopupWindow;

import app.config.ServerConfig;
import app.message.popup.MqttManager;
import app.util.HexMd5;

import chat.storage.ChatMessageDao;

import cn.valsavel.utils.view.LESearchView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppHelper;

import chat.storage.ChatGroupDao;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.message.model.VPMsgHomeListModel;
import cn.valsavel.gjoamobile.functions.tabbar.MainActivity;
import cn.valsavel.gjoamobile.run.AppRun;
import cn.valsavel.gjoamobile.run.ChatRun;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import server.OaServer;

/** The messages tab: the conversation list, its menus, filter and paging, and the search screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MessagesTest {
    /**
     * Tests read pin flags from this server, send chat messages through it and add groups directly
     * to its db.
     */
    private OaServer server;

    @Before
    public void setUp() throws Exception {
        server = ChatRun.freshStart();
    }

    /**
     * Runs after each test whether it passed or failed.
     */
    @After
    public void tearDown() {
        ChatRun.restoreServer();
    }

    @Test
    public void conversationListComesFromTheServerAndIsStored() throws Exception {
        ActivityController<MainActivity> main = ChatRun.openMain("zhangsan");
        RecyclerView list = ChatRun.list(main.get());
        // The seed data is expected to give zhangsan exactly three conversations.
        ChatRun.awaitRows(list, 3);

        // 工资条 (newest), 李四 (single chat: the other member), 研发群
        assertEquals("李四", ChatRun.rowText(list, 1, R.id.tvGroupName));
        // A single-chat row shows the other member's name and a preview formed as sender, a
        // full-width colon, then the text.
        assertEquals("李四：请看一下报销单", ChatRun.rowText(list, 1, R.id.tvMessageContent));
        assertEquals("系统：四月工资条", ChatRun.rowText(list, 0, R.id.tvMessageContent));
        TextView preview = list.getChildAt(2).findViewById(R.id.tvMessageContent);
        assertEquals("王五：@张三 会议室已订好", preview.getText().toString());
        // The mention must be highlighted by exactly one ForegroundColorSpan whose start and end
        // cover only the "@张三" text.
        ForegroundColorSpan[] spans = ((Spanned) preview.getText()).getSpans(0, preview.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals("@张三", preview.getText().subSequence(((Spanned) preview.getText()).getSpanStart(spans[0]),
                ((Spanned) preview.getText()).getSpanEnd(spans[0])).toString());
        // The group row's badge shows the unread count, 2.
        assertEquals("2", ChatRun.rowText(list, 2, R.id.tvCircleStatus));

        // The list is also stored for u1 in the same order as the screen, with g4 first, and g1's
        // stored unread count matches the badge.
        List<VPMsgHomeListModel> stored = ChatGroupDao.getInstance(main.get()).getGroupList("u1");
        assertEquals(3, stored.size());
        assertEquals("g4", stored.get(0).groupId);
        assertEquals("2", ChatGroupDao.getInstance(main.get()).getHomeListModel("u1", "g1").msgNum);
    }

    @Test
    public void storedListIsShownWhenTheServerCannotBeReached() throws Exception {
        ActivityController<MainActivity> first = ChatRun.openMain("zhangsan");
        ChatRun.awaitRows(ChatRun.list(first.get()), 3);
        // The first activity is fully destroyed so the second instance starts with no loaded
        // state.
        first.pause().stop().destroy();

        String gateway = ServerConfig.getInstance().gatewayUrl;
        int closedPort;
        // Binding to port 0 lets the OS pick a free port. Once try-with-resources closes the
        // socket, nothing listens there, so requests to that port cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // This changes a shared singleton; the finally block restores it so later code sees the
        // real gateway.
        ServerConfig.getInstance().gatewayUrl = "http://127.0.0.1:" + closedPort + "/gateway/";
        try {
            ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class,
                    new Intent(AppRun.app(), MainActivity.class)).setup();
            RecyclerView list = ChatRun.list(second.get());
            // the filter is used before the stored list has been read
            LESearchView filter = ChatRun.home(second.get()).rootView.findViewById(R.id.select_date_layout);
            filter.editText.setText("研发");
            // ENTER on the filter's edit text submits the filter text.
            filter.editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            // Even with "研发" typed in first, all three stored rows are expected to appear, with
            // their previews and unread badge read back from storage.
            ChatRun.awaitRows(list, 3);
            assertEquals("李四：请看一下报销单", ChatRun.rowText(list, 1, R.id.tvMessageContent));
            assertEquals("研发群", ChatRun.rowText(list, 2, R.id.tvGroupName));
            assertEquals("2", ChatRun.rowText(list, 2, R.id.tvCircleStatus));
        } finally {
            ServerConfig.getInstance().gatewayUrl = gateway;
        }
    }

    @Test
    public void localReloadLeavesNoThreadBehind() throws Exception {
        ActivityController<MainActivity> main = ChatRun.openMain("zhangsan");
        ChatRun.awaitRows(ChatRun.list(main.get()), 3);
        ChatRun.awaitConnected(main.get());
        // Snapshot of the live threads before the reload. The wait only passes once no new thread
        // named Timer-N or pool-N-thread-1 is still alive. These are the default names of
        // java.util.Timer threads and of the first thread of a default Executors pool.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // as a chat data change does: the stored list is read again
        ChatRun.home(main.get()).loadLocalData();
        AppRun.await("the reload's timer and executor threads to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().matches("Timer-\\d+|pool-\\d+-thread-1")), 8000);
    }

    @Test
    public void longPressPinsAndUnpinsAndMarksRead() throws Exception {
        ActivityController<MainActivity> main = ChatRun.openMain("zhangsan");
        RecyclerView list = ChatRun.list(main.get());
        ChatRun.awaitRows(list, 3);

        // Row 2 is the unpinned 研发群, so its menu offers pin and mark-as-read.
        list.getChildAt(2).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[置顶, 标为已读]", Arrays.toString(shadowOf(menu).getItems()));
        shadowOf(menu).clickOnItem(0);
        // rowTextAfterLayout is used because the pinned row moves to position 0 only after the
        // list lays out again.
        AppRun.await("研发群 pinned first", () -> "研发群".equals(ChatRun.rowTextAfterLayout(list, 0, R.id.tvGroupName)), 5000);
        // Pinning is also sent to the server: its "top" flag for u1 and g1 turns true.
        assertEquals(true, ChatRun.serverFlag(server, "u1", "g1", "top"));
        // A pinned row gets the 0xFFF7F8FA background and an unpinned row plain white 0xFFFFFFFF,
        // so the two colours tell pinned rows apart.
        assertEquals(0xFFF7F8FA, ((ColorDrawable) list.getChildAt(0).findViewById(R.id.llHomeItem).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) list.getChildAt(1).findViewById(R.id.llHomeItem).getBackground()).getColor());

        list.getChildAt(0).performLongClick();
        menu = ShadowAlertDialog.getLatestAlertDialog();
        // For a pinned row the first item becomes unpin, and item 1 is still mark-as-read.
        assertEquals("[取消置顶, 标为已读]", Arrays.toString(shadowOf(menu).getItems()));
        shadowOf(menu).clickOnItem(1);
        // The layout call refreshes the rows before the badge is read; marking as read should hide
        // the unread badge.
        AppRun.await("研发群 read", () -> {
            ChatRun.rowTextAfterLayout(list, 0, R.id.tvGroupName);
            return list.getChildAt(0).findViewById(R.id.tvCircleStatus).getVisibility() == View.GONE;
        }, 5000);

        list.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Unpinning puts 研发群 back at position 2 and clears the server's top flag.
        AppRun.await("研发群 unpinned", () -> "研发群".equals(ChatRun.rowTextAfterLayout(list, 2, R.id.tvGroupName)), 5000);
        assertEquals(false, ChatRun.serverFlag(server, "u1", "g1", "top"));
    }

    @Test
    public void tapOpensTheChatOrSalaryPageAndClearsTheUnreadCount() throws Exception {
        ActivityController<MainActivity> main = ChatRun.openMain("zhangsan");
        RecyclerView list = ChatRun.list(main.get());
        ChatRun.awaitRows(list, 3);
        // Clears earlier starts so the next getNextStartedActivity returns the intent from this
        // tap.
        shadowOf(AppRun.app()).clearNextStartedActivities();

        list.getChildAt(2).performClick();
        Intent chat = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals("kChatPage", chat.getStringExtra("url"));
        Map<?, ?> args = (Map<?, ?>) chat.getSerializableExtra("url_param");
        assertEquals("g1", args.get("groupId"));
        assertEquals("研发群", args.get("username"));
        assertEquals("u1", args.get("currentUid"));
        assertEquals("c1", args.get("currentCompanyId"));
        // Opening the chat records g1 as MqttManager's current group and resets the stored unread
        // count to "0".
        assertEquals("g1", MqttManager.getInstance(main.get()).currentGroupId);
        assertEquals("0", ChatGroupDao.getInstance(main.get()).getHomeListModel("u1", "g1").msgNum);

        list.getChildAt(0).performClick();
        Intent salary = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals("kSalaryPage", salary.getStringExtra("url"));
        // The salary page receives the MD5 hex of the sign-in password, not the password itself.
        assertEquals(HexMd5.md5("123456"), ((Map<?, ?>) salary.getSerializableExtra("url_param")).get("password"));
    }

    @Test
    public void plusMenuOpensTheCreateChatPage() throws Exception {
        ActivityController<MainActivity> main = ChatRun.openMain("zhangsan");
        shadowOf(AppRun.app()).clearNextStartedActivities();
        // The left bar button opens the plus menu as a PopupWindow.
        ChatRun.home(main.get()).rootView.findViewById(R.id.op_bar_left_layout).performClick();
        PopupWindow menu = shadowOf(AppRun.app()).getLatestPopupWindow();
        assertTrue(menu.isShowing());

        menu.getContentView().findViewById(R.id.createChat).performClick();
        // Picking create-chat closes the popup before the page starts, and the page receives the
        // user id u1.
        assertFalse(menu.isShowing());
        Intent page = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals("kCreateChatPage", page.getStringExtra("url"));
        assertEquals("u1", ((Map<?, ?>) page.getSerializableExtra("url_param")).get("uid"));
    }

    @Test
    public void inlineFilterKeepsMatchingConversations() throws Exception {
        ActivityController<MainActivity> main = ChatRun.openMain("zhangsan");
        RecyclerView list = ChatRun.list(main.get());
        ChatRun.awaitRows(list, 3);
        View root = ChatRun.home(main.get()).rootView;
        LESearchView filter = root.findViewById(R.id.select_date_layout);
        View button = root.findViewById(R.id.search_button);

        // Focusing the filter makes the search button visible.
        filter.editText.requestFocus();
        assertEquals(View.VISIBLE, button.getVisibility());
        filter.editText.setText("研发");
        filter.editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // ENTER applies the filter, and only 研发群 matches "研发".
        ChatRun.awaitRows(list, 1);
        assertEquals("研发群", ChatRun.rowText(list, 0, R.id.tvGroupName));

        // Clearing the text and pressing the button brings back all three rows.
        filter.editText.setText("");
        button.performClick();
        ChatRun.awaitRows(list, 3);
    }

    @Test
    public void loadMoreAppendsTheNextPageOnce() throws Exception {
        // The added groups are written into server.db while holding the server's monitor.
        synchronized (server) {
            // With the 21 added groups plus the 3 seeded ones, the user has 24 conversations. The
            // first page is expected to show 20, so load more should add the last 4.
            for (int i = 1; i <= 21; i++) {
                JSONObject group = new JSONObject();
                group.put("groupId", "extra" + i);
                group.put("groupName", "项目组" + i);
                group.put("groupType", "1");
                group.put("companyId", "c1");
                group.put("headImg", "");
                group.put("members", new JSONArray(Arrays.asList("u1", "u2")));
                server.db.getJSONArray("chatGroups").add(group);
            }
        }
        ActivityController<MainActivity> main = ChatRun.openMain("zhangsan");
        RecyclerView list = ChatRun.list(main.get());
        ChatRun.awaitRows(list, 20);
        SmartRefreshLayout refresh = ChatRun.home(main.get()).rootView.findViewById(R.id.refresh_layout);
        // mEnableLoadMore is a private field of SmartRefreshLayout, read by reflection. The test
        // waits for it to turn true after the first page.
        AppRun.await("load more enabled", () -> ReflectionHelpers.<Boolean>getField(refresh, "mEnableLoadMore"), 5000);

        refresh.autoLoadMore();
        ChatRun.awaitRows(list, 24);
        // Once the last page has arrived, load more is expected to be switched off.
        AppRun.await("load more done", () -> !ReflectionHelpers.<Boolean>getField(refresh, "mEnableLoadMore"), 5000);
        // 24 distinct group ids in a 24-item list shows that no page was appended twice.
        Set<String> ids = new HashSet<>();
        for (VPMsgHomeListModel item : ChatRun.home(main.get()).allList) {
            ids.add(item.groupId);
        }
        assertEquals(24, ChatRun.home(main.get()).allList.size());
        assertEquals(24, ids.size());
    }

    @Test
    public void searchFindsUsersAndStoredMessagesAndShowsAConversationsMatches() throws Exception {
        ActivityController<MainActivity> main = ChatRun.openMain("zhangsan");
        ChatRun.awaitRows(ChatRun.list(main.get()), 3);
        // The connection is awaited before sending so that the message arrives live. The message
        // must be in ChatMessageDao before the search screen is opened.
        ChatRun.awaitConnected(main.get());
        server.sendChat("u2", "g1", "text", "明天的评审改到十点");
        AppRun.await("the message stored", () -> !ChatMessageDao.getInstance(main.get()).searchMessages("评审").isEmpty(), 10000);

        shadowOf(AppRun.app()).clearNextStartedActivities();
        ChatRun.home(main.get()).rootView.findViewById(R.id.op_bar_right_layout).performClick();
        // The right bar button opens SearchActivity.
        SearchActivity search = (SearchActivity) AppRun.follow(5000);
        // Searching needs the user list, so the test waits until userList is set.
        AppRun.await("users loaded", () -> search.userList != null, 5000);

        search.searchView.editText.setText("王");
        search.searchView.editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // "王" matches one user, 王五. Tapping that row opens a chat whose uid parameter is u3.
        ChatRun.awaitRows(search.recyclerView, 1);
        assertEquals("王五", ChatRun.rowText(search.recyclerView, 0, R.id.tvGroupName));
        search.recyclerView.getChildAt(0).findViewById(R.id.ll_root).performClick();
        Intent chat = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals("kChatPage", chat.getStringExtra("url"));
        assertEquals("u3", ((Map<?, ?>) chat.getSerializableExtra("url_param")).get("uid"));

        search.searchView.editText.setText("评审");
        // This time the search runs through the button, and the stored message makes its
        // conversation come back with a one-match count line.
        search.findViewById(R.id.search_button).performClick();
        ChatRun.awaitRows(search.recyclerView, 1);
        assertEquals("研发群", ChatRun.rowText(search.recyclerView, 0, R.id.tvGroupName));
        assertEquals("1条相关聊天记录", ChatRun.rowText(search.recyclerView, 0, R.id.tvMessageContent));

        search.recyclerView.getChildAt(0).findViewById(R.id.llHomeItem).performClick();
        // Tapping the conversation opens the result page. Row 0 is the group header and row 1 is
        // the matching message, with sender 李四 and the full text.
        SearchResultActivity result = (SearchResultActivity) AppRun.follow(5000);
        ChatRun.awaitRows(result.recyclerView, 2);
        assertEquals("研发群", ChatRun.rowText(result.recyclerView, 0, R.id.tvGroupName));
        assertEquals("李四", ChatRun.rowText(result.recyclerView, 1, R.id.searchUserName));
        assertEquals("明天的评审改到十点", ChatRun.rowText(result.recyclerView, 1, R.id.tvSearchContent));
    }

    @Test
    public void searchRefusesAChatWithOneself() throws Exception {
        ActivityController<MainActivity> main = ChatRun.openMain("zhangsan");
        // SearchActivity is built directly from the main activity's context instead of through the
        // bar button.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(main.get(), SearchActivity.class)).setup().get();
        AppRun.await("users loaded", () -> search.userList != null, 5000);
        // search() is called directly. Searching one's own name gives a single row.
        search.search("张三");
        ChatRun.awaitRows(search.recyclerView, 1);
        shadowOf(AppRun.app()).clearNextStartedActivities();
        search.recyclerView.getChildAt(0).findViewById(R.id.ll_root).performClick();
        // Tapping one's own row shows a toast and starts no activity.
        assertEquals("暂不支持给自己发送消息", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
    }
}
