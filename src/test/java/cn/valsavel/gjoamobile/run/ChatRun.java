package cn.valsavel.gjoamobile.run;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.message.popup.MqttManager;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.message.HomeFragment;
import cn.valsavel.gjoamobile.functions.tabbar.MainActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import server.OaServer;

/** Chat tests on top of AppRun: the server's IM state, the message tab, the MQTT connection. */
public final class ChatRun {
    private static final String[] IM_STATE = {"chatGroups", "messages", "acks", "groupFlags"};
    private static JSONObject saved;

    private ChatRun() {
    }

    /** AppRun.freshStart, keeping the server's IM state for restoreServer. */
    public static OaServer freshStart() throws Exception {
        OaServer server = AppRun.freshStart();
        synchronized (server) {
            saved = new JSONObject();
            for (String key : IM_STATE) {
                saved.put(key, JSON.parse(JSON.toJSONString(server.db.get(key))));
            }
        }
        server.answerHeartbeats = true;
        return server;
    }

    /** Puts the server's IM state back as freshStart found it. */
    public static void restoreServer() {
        OaServer server;
        try {
            server = AppRun.server();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        synchronized (server) {
            for (String key : IM_STATE) {
                server.db.put(key, saved.get(key));
            }
        }
        server.answerHeartbeats = true;
    }

    /** Signs the user in and opens the main screen on its message tab. */
    public static ActivityController<MainActivity> openMain(String username) throws Exception {
        AppRun.startSignedIn(username, "123456");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(AppRun.app(), MainActivity.class)).setup();
        SmartRefreshLayout refresh = home(main.get()).rootView.findViewById(R.id.refresh_layout);
        AppRun.await("the first pull-to-refresh", () -> refresh.getState() == RefreshState.None
                && ReflectionHelpers.getField(refresh, "mViceState") == RefreshState.None, 10000);
        return main;
    }

    public static HomeFragment home(MainActivity main) {
        return (HomeFragment) main.tabs.get(R.id.tab_message);
    }

    public static RecyclerView list(MainActivity main) {
        return home(main).rootView.findViewById(R.id.list_lv);
    }

    /** Waits until the list shows this many rows. */
    public static void awaitRows(RecyclerView list, int rows) {
        AppRun.await(rows + " rows", () -> {
            layOut(list);
            return list.getAdapter().getItemCount() == rows && list.getChildCount() == rows
                    && list.getChildAt(0).findViewById(R.id.tvGroupName) != null;
        }, 10000);
    }

    /** Lays the list out tall enough for every row to be bound. */
    public static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
    }

    public static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The text of a row after a new layout; null while the row is not there. */
    public static String rowTextAfterLayout(RecyclerView list, int row, int id) {
        layOut(list);
        return list.getChildCount() > row ? rowText(list, row, id) : null;
    }

    /** Waits until the app's MQTT client is connected and the server has acknowledged it online. */
    public static void awaitConnected(Context context) {
        AppRun.await("MQTT online", () -> {
            MqttManager mqtt = MqttManager.getInstance(context);
            return mqtt.isConnected() && mqtt.online && mqtt.lastHeartbeatAck > 0;
        }, 15000);
    }

    /** A user's flag (top, mute, readUpTo) of a conversation on the server. */
    public static Object serverFlag(OaServer server, String userId, String groupId, String key) {
        synchronized (server) {
            JSONObject flags = server.db.getJSONObject("groupFlags");
            JSONObject f = flags == null ? null : flags.getJSONObject(userId + "/" + groupId);
            return f == null ? null : f.get(key);
        }
    }
}
