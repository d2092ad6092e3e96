/*
 * Drives the app against the OaServer from ChatRun.freshStart, with ChatRun.restoreServer after
 * every test. Each test opens MainActivity as zhangsan (u1 in every query) and waits for the MQTT
 * connection. The server then pushes or redelivers messages, and the test polls both sides. On the
 * app side it reads the local ChatMessageDao and ChatGroupDao. On the server side it reads the
 * server's db, under a lock on the server, for the acks and messages it received. Banners are read
 * through AppRun.dialogs, replies to Flutter through FlutterBoost's sent events, and the heartbeat
 * through the WorkManager unique work.
 */
package app.message.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import chat.storage.ChatGroupDao;
import chat.storage.ChatMessageDao;

import io.flutter.plugin.common.MethodCall;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.db.model.ChatMessage;
import cn.valsavel.gjoamobile.functions.message.model.VPMsgHomeListModel;
import cn.valsavel.gjoamobile.functions.tabbar.MainActivity;
import cn.valsavel.gjoamobile.run.AppRun;
import cn.valsavel.gjoamobile.run.ChatRun;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.idlefish.flutterboost.FlutterBoost;

import server.OaServer;

/** Live chat over MQTT against the server replacement's broker, the banner and the heartbeat worker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveChatTest {
    /**
     * Every read or write of this server's db in this class happens in a synchronized block on the
     * server object.
     */
    private OaServer server;

    @Before
    public void setUp() throws Exception {
        // Every helper below reads this server; the @After method restores it after each test,
        // whether the test passed or failed.
        server = ChatRun.freshStart();
    }

    @After
    public void tearDown() {
        ChatRun.restoreServer();
    }

    @Test
    public void messageFromAnotherMemberIsStoredAckedListedAndShownAsBanner() throws Exception {
        ActivityController<MainActivity> main = ChatRun.openMain("zhangsan");
        RecyclerView list = ChatRun.list(main.get());
        // Three rows and a live connection are awaited before anything is sent, so no message
        // races the list's first load.
        ChatRun.awaitRows(list, 3);
        ChatRun.awaitConnected(main.get());
        // the chat with 李四 is open over the list
        list.getChildAt(1).performClick();
        Activity chatPage = AppRun.follow(5000);
        // MainActivity is paused and stopped while the chat page opened from row 1 stays on
        // screen, so the list below is updated with its activity in the background.
        main.pause().stop();

        // The stored context keeps 三点<remind>@张三</remind>来一下, while the list row and the banner
        // both show 三点@张三来一下 with the tags removed.
        String id = server.sendChat("u3", "g1", "text", "三点<remind>@张三</remind>来一下").getString("id");
        awaitStored("g1", id);
        // u1's ack for a message outside the open conversation carries an empty status; the one
        // for the open conversation further down carries "1".
        awaitAck(id, "");
        VPMsgHomeListModel group = ChatGroupDao.getInstance(chatPage).getHomeListModel("u1", "g1");
        // msgNum is a string; after this one message g1's count is "3", the same figure the muted
        // and repeated-id tests reach.
        assertEquals("3", group.msgNum);
        assertEquals("三点<remind>@张三</remind>来一下", group.lastMsg.context);
        // g1, named 研发群, is expected to move to row 0, with the remind tags stripped from its
        // preview.
        AppRun.await("the list showing it", () -> "研发群".equals(ChatRun.rowTextAfterLayout(list, 0, R.id.tvGroupName))
                && "三点@张三来一下".equals(ChatRun.rowText(list, 0, R.id.tvMessageContent)), 10000);
        assertEquals("3", ChatRun.rowText(list, 0, R.id.tvCircleStatus));

        AppRun.await("the banner", () -> !AppRun.dialogs().isEmpty(), 5000);
        Dialog banner = AppRun.dialogs().get(0);
        assertEquals("研发群", ((TextView) banner.findViewById(R.id.name0)).getText().toString());
        TextView content = banner.findViewById(R.id.content);
        assertEquals("三点@张三来一下", content.getText().toString());
        // Exactly one span of any type covers the banner text, the one standing for the remind
        // tag.
        assertEquals(1, ((Spanned) content.getText()).getSpans(0, content.length(), Object.class).length);
        banner.dismiss();

        // a message in the open conversation: stored and acknowledged as read, no banner
        AppRun.settle(1100);
        // g2 is the conversation opened from row 1 above.
        String inOpen = server.sendChat("u2", "g2", "text", "好的").getString("id");
        awaitStored("g2", inOpen);
        awaitAck(inOpen, "1");
        AppRun.settle(500);
        assertTrue(AppRun.dialogs().isEmpty());
    }

    @Test
    public void tappingTheBannerOpensTheChat() throws Exception {
        ActivityController<MainActivity> main = ChatRun.openMain("zhangsan");
        ChatRun.awaitRows(ChatRun.list(main.get()), 3);
        ChatRun.awaitConnected(main.get());
        main.pause().stop();

        String id = server.sendChat("u2", "g1", "text", "在吗").getString("id");
        awaitStored("g1", id);
        AppRun.await("the banner", () -> !AppRun.dialogs().isEmpty(), 5000);
        // Earlier starts are cleared so getNextStartedActivity below returns only the activity
        // started by the banner tap.
        shadowOf(AppRun.app()).clearNextStartedActivities();
        View banner = AppRun.dialogs().get(0).findViewById(R.id.name0);
        // The click listener sits on an ancestor of the name view, so the loop climbs parents
        // until it reaches a view that has one.
        while (!banner.hasOnClickListeners()) {
            banner = (View) banner.getParent();
        }
        banner.performClick();

        // The tap opens the Flutter page kChatPage with groupId g1, makes g1 the MQTT manager's
        // current group and resets its unread count to "0".
        Intent page = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals("kChatPage", page.getStringExtra("url"));
        assertEquals("g1", ((Map<?, ?>) page.getSerializableExtra("url_param")).get("groupId"));
        assertEquals("g1", MqttManager.getInstance(main.get()).currentGroupId);
        assertEquals("0", ChatGroupDao.getInstance(main.get()).getHomeListModel("u1", "g1").msgNum);
    }

    @Test
    public void firstMessageOfAConversationWithoutMessagesIsStoredAndListed() throws Exception {
        // A group g5 with members u1 and u2 and no messages is added on the server before sign-in,
        // so the list starts with four rows instead of three.
        JSONObject group = new JSONObject();
        group.put("groupId", "g5");
        group.put("groupName", "新项目组");
        group.put("groupType", "1");
        group.put("companyId", "c1");
        group.put("headImg", "");
        group.put("members", Arrays.asList("u1", "u2"));
        synchronized (server) {
            server.db.getJSONArray("chatGroups").add(group);
        }
        ActivityController<MainActivity> main = ChatRun.openMain("zhangsan");
        RecyclerView list = ChatRun.list(main.get());
        ChatRun.awaitRows(list, 4);
        ChatRun.awaitConnected(main.get());

        String id = server.sendChat("u2", "g5", "text", "第一条").getString("id");
        awaitStored("g5", id);
        VPMsgHomeListModel stored = ChatGroupDao.getInstance(main.get()).getHomeListModel("u1", "g5");
        // With no earlier messages the unread count is "1", and the new message is both the
        // preview and, in row 0, the top of the list.
        assertEquals("1", stored.msgNum);
        assertEquals("第一条", stored.lastMsg.context);
        AppRun.await("the list showing it", () -> "新项目组".equals(ChatRun.rowTextAfterLayout(list, 0, R.id.tvGroupName))
                && "第一条".equals(ChatRun.rowText(list, 0, R.id.tvMessageContent)), 10000);
    }

    @Test
    public void mutedConversationGetsNoBanner() throws Exception {
        // Per-user flags live under groupFlags keyed "user/group"; the map is created when the
        // server has none yet, and u1's g1 entry is set unpinned and muted.
        JSONObject muted = new JSONObject();
        muted.put("top", false);
        muted.put("mute", true);
        muted.put("readUpTo", 0L);
        synchronized (server) {
            if (server.db.getJSONObject("groupFlags") == null) {
                server.db.put("groupFlags", new JSONObject());
            }
            server.db.getJSONObject("groupFlags").put("u1/g1", muted);
        }
        ActivityController<MainActivity> main = ChatRun.openMain("zhangsan");
        RecyclerView list = ChatRun.list(main.get());
        ChatRun.awaitRows(list, 3);
        // Row 2 shows the muted marker before any message, so the server flag reached the list.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.tvNotificationMuted).getVisibility());
        ChatRun.awaitConnected(main.get());
        main.pause().stop();

        String id = server.sendChat("u2", "g1", "text", "不打扰").getString("id");
        awaitStored("g1", id);
        awaitAck(id, "");
        // The message is still stored, acked with an empty status and counted to "3", as when
        // unmuted; only the banner is withheld.
        assertEquals("3", ChatGroupDao.getInstance(main.get()).getHomeListModel("u1", "g1").msgNum);
        AppRun.settle(1000);
        assertTrue(AppRun.dialogs().isEmpty());
    }

    @Test
    public void repeatedMessageIdIsDroppedAlsoAfterARestart() throws Exception {
        ActivityController<MainActivity> main = ChatRun.openMain("zhangsan");
        ChatRun.awaitRows(ChatRun.list(main.get()), 3);
        ChatRun.awaitConnected(main.get());
        String id = server.sendChat("u2", "g1", "text", "只算一次").getString("id");
        awaitStored("g1", id);
        awaitAck(id, "");
        assertEquals("3", ChatGroupDao.getInstance(main.get()).getHomeListModel("u1", "g1").msgNum);

        // Redelivering the same id must neither send a second ack nor raise the count: acks stays
        // at one entry and msgNum at "3".
        server.redeliver("u1", id);
        AppRun.settle(1500);
        assertEquals(1, acks(id).size());
        assertEquals("3", ChatGroupDao.getInstance(main.get()).getHomeListModel("u1", "g1").msgNum);

        // a new process: the stored ids count as seen
        MqttManager.instance.stopMqtt();
        assertFalse(MqttManager.instance.isConnected());
        // Clearing the singleton makes getInstance build a new manager whose refresh reconnects,
        // so the id can only be recognised from what was stored, not from the old instance's
        // memory.
        MqttManager.instance = null;
        MqttManager.getInstance(main.get()).refresh("");
        ChatRun.awaitConnected(main.get());
        server.redeliver("u1", id);
        AppRun.settle(1500);
        assertEquals(1, acks(id).size());
        assertEquals("3", ChatGroupDao.getInstance(main.get()).getHomeListModel("u1", "g1").msgNum);
    }

    @Test
    public void reconnectsAfterALostConnection() throws Exception {
        ActivityController<MainActivity> main = ChatRun.openMain("zhangsan");
        ChatRun.awaitConnected(main.get());
        MqttManager mqtt = MqttManager.getInstance(main.get());
        // The client in use before the drop; the wait needs a different client object that is
        // connected and marked online.
        MqttClient lost = mqtt.mqttClient;

        server.dropConnections();
        AppRun.await("a new connection", () -> mqtt.mqttClient != lost && mqtt.isConnected() && mqtt.online, 20000);
        // A message sent after the reconnect must still reach the local store.
        String id = server.sendChat("u2", "g1", "text", "重连以后").getString("id");
        awaitStored("g1", id);
    }

    @Test
    public void messageSentFromTheChatPageGoesToTheServerAndIsStoredAndReported() throws Exception {
        ActivityController<MainActivity> main = ChatRun.openMain("zhangsan");
        RecyclerView list = ChatRun.list(main.get());
        ChatRun.awaitRows(list, 3);
        ChatRun.awaitConnected(main.get());
        // the chat page with 李四 (g1) sends it
        list.getChildAt(1).performClick();
        AppRun.follow(5000);
        // The event carries the message as a JSON string with its id repeated at the top level;
        // local-1 is what the local store, the server's messages and the chatResult reply are each
        // matched on.
        JSONObject message = new JSONObject();
        message.put("id", "local-1");
        message.put("type", "text");
        message.put("title", "");
        message.put("targetGroup", "g1");
        message.put("context", "我来发一条");
        message.put("sourceUser", "u1");
        message.put("createUser", "u1");
        message.put("createTime", System.currentTimeMillis());

        Map<String, Object> send = new HashMap<>();
        send.put("action", "sendMessage");
        send.put("message", message.toJSONString());
        send.put("id", "local-1");
        FlutterBoost.instance().sendEventFromDart("baseNativeEvent", send);
        awaitStored("g1", "local-1");
        AppRun.await("the server storing it", () -> {
            synchronized (server) {
                return server.db.getJSONArray("messages").stream()
                        .anyMatch(m -> "local-1".equals(((JSONObject) m).getString("id")) && "u1".equals(((JSONObject) m).getString("sourceUser")));
            }
        }, 5000);
        // Only the first chatResult event for local-1 decides: its result must equal Integer 0,
        // otherwise that poll returns false.
        AppRun.await("the chat result for Flutter", () -> {
            for (MethodCall call : FlutterBoost.instance().getSentEvents()) {
                Map<?, ?> args = (Map<?, ?>) call.arguments;
                if ("chatResult".equals(args.get("action")) && "local-1".equals(args.get("id"))) {
                    return Integer.valueOf(0).equals(args.get("result"));
                }
            }
            return false;
        }, 5000);
        // The stored row must end with status 0 and readStatus 1.
        ChatMessage stored = ChatMessageDao.getInstance(main.get()).queryMessagesByGroup("", "g1").get(0);
        assertEquals(0, stored.status);
        assertEquals(1, stored.readStatus);
    }

    @Test
    public void heartbeatWorkerFindingNoAckGoesOfflineThenOnline() throws Exception {
        ActivityController<MainActivity> main = ChatRun.openMain("zhangsan");
        ChatRun.awaitConnected(main.get());
        MqttManager mqtt = MqttManager.getInstance(main.get());
        server.answerHeartbeats = false;
        // The timestamps are in seconds: with now = T the ack is set to T - 41, and the wait below
        // passes only once it is set to T or later.
        long now = System.currentTimeMillis() / 1000;
        // the last ack came 41 s ago
        mqtt.lastHeartbeatAck = now - 41;

        // The unique work MyWorker must be enqueued exactly once; its id lets the test run it now
        // instead of waiting for its period.
        List<WorkInfo> scheduled = WorkManager.getInstance(AppRun.app()).getWorkInfosForUniqueWork("MyWorker").get();
        assertEquals(1, scheduled.size());
        // the job scheduler's run of the periodic work
        WorkManagerImpl.getInstance(AppRun.app()).startWork(scheduled.get(0).getId().toString());

        // heartbeats go unanswered here, so only an online_ack can renew it
        AppRun.await("online again", () -> mqtt.lastHeartbeatAck >= now, 10000);
        assertTrue(mqtt.isConnected());
    }

    /**
     * Polls the local store of the group for up to 10 s until one of its messages has this id.
     */
    private void awaitStored(String groupId, String id) {
        AppRun.await("message " + id + " stored", () -> {
            for (ChatMessage m : ChatMessageDao.getInstance(AppRun.app()).queryMessagesByGroup("", groupId)) {
                if (id.equals(m.id)) {
                    return true;
                }
            }
            return false;
        }, 10000);
    }

    /** The statuses of u1's acks of the message, in the order the server recorded them. */
    private List<String> acks(String id) {
        synchronized (server) {
            List<String> statuses = new ArrayList<>();
            // the server has no acks table until its first ack
            JSONArray all = server.db.getJSONArray("acks");
            for (Object a : all == null ? new JSONArray() : all) {
                JSONObject ack = (JSONObject) a;
                if (id.equals(ack.getString("messageId")) && "u1".equals(ack.getString("userId"))) {
                    statuses.add(ack.getString("status"));
                }
            }
            return statuses;
        }
    }

    /**
     * Waits up to 10 s until u1 has acked the message and the first recorded ack has the given
     * status; later acks are not looked at here, so the repeated-id test counts them with acks
     * directly.
     */
    private void awaitAck(String id, String status) {
        AppRun.await("ack of " + id, () -> !acks(id).isEmpty() && status.equals(acks(id).get(0)), 10000);
    }
}
