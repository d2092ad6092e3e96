/*
 * Part of the stand-in for the OA backend (see OaServer): the IM side. An embedded Moquette broker
 * on 127.0.0.1 whose interceptor answers a client's presence (online, heartbeat, offline) with
 * online_ack, heartbeat_ack and offline_ack on its my_chat_topic, stores a chat message published
 * on receive_chat_topic and routes it to the sessions of the group's other members, and records
 * acks. A client that disconnects or loses its connection ends its session, as offline does.
 * Topics are <name>/<userId>/<sessionId>, as MqttManager builds them.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class OaBroker extends AbstractInterceptHandler {

    private final OaServer server;
    private final Server broker = new Server();
    // userId -> 该用户在线的 sessionId
    private final Map<String, Set<String>> sessions = new ConcurrentHashMap<>();
    // clientId -> 订阅时的 userId/sessionId
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    final int port;

    OaBroker(OaServer server, int port) throws IOException {
        this.server = server;
        this.port = port;
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.mqtt.message_size", String.valueOf(1024 * 1024));
        broker.startServer(new MemoryConfig(p), Collections.singletonList(this));
    }

    void stop() {
        broker.stopServer();
    }

    @Override
    public String getID() {
        return "oa-im";
    }

    @Override
    public void onSessionLoopError(Throwable error) {
        error.printStackTrace();
    }

    @Override
    public void onSubscribe(InterceptSubscribeMessage msg) {
        String[] t = msg.getTopicFilter().split("/");
        if (t.length == 3 && "my_chat_topic".equals(t[0])) {
            sessions.computeIfAbsent(t[1], k -> ConcurrentHashMap.newKeySet()).add(t[2]);
            clients.put(msg.getClientID(), t[1] + "/" + t[2]);
        }
    }

    @Override
    public void onDisconnect(InterceptDisconnectMessage msg) {
        leave(msg.getClientID());
    }

    @Override
    public void onConnectionLost(InterceptConnectionLostMessage msg) {
        leave(msg.getClientID());
    }

    /** The client is gone: its session ends unless another client of the same session is connected. */
    private void leave(String clientId) {
        String key = clients.remove(clientId);
        if (key != null && !clients.containsValue(key)) {
            String[] k = key.split("/");
            endSession(k[0], k[1]);
        }
    }

    private void endSession(String uid, String session) {
        Set<String> s = sessions.get(uid);
        if (s != null) {
            s.remove(session);
        }
    }

    @Override
    public void onPublish(InterceptPublishMessage msg) {
        String[] t = msg.getTopicName().split("/");
        if (t.length != 3) {
            return;
        }
        String uid = t[1];
        String session = t[2];
        JSONObject m;
        try {
            m = JSON.parseObject(msg.getPayload().toString(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return;
        }
        if (m == null) {
            return;
        }
        String type = m.getString("type");
        if ("receive_heartbeat_topic".equals(t[0])) {
            JSONObject ctx = parseContext(m.getString("context"));
            if ("offline".equals(type)) {
                publish(uid, session, ack("offline_ack"));
                endSession(uid, session);
                return;
            }
            sessions.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet()).add(session);
            if ("online".equals(type)) {
                publish(uid, session, ack("online_ack"));
                // 补发该用户离线期间收到的消息
                for (JSONObject missed : server.messagesAfter(uid, ctx.getString("lastMsgId"))) {
                    publish(uid, session, missed.toJSONString());
                }
            } else if ("heartbeat".equals(type) && server.answerHeartbeats) {
                publish(uid, session, ack("heartbeat_ack"));
            }
        } else if ("receive_chat_topic".equals(t[0])) {
            if ("ack".equals(type)) {
                server.recordAck(uid, m.getString("context"), m.getString("targetGroup"), m.getString("status"));
                return;
            }
            deliver(uid, m);
        }
    }

    /** Stores a member's chat message and sends it to the group's other members; null if refused. */
    JSONObject deliver(String uid, JSONObject m) {
        JSONObject stored = server.storeChat(uid, m);
        if (stored != null) {
            for (String member : server.groupMembers(stored.getString("targetGroup"))) {
                if (!member.equals(uid)) {
                    sendToUser(member, stored.toJSONString());
                }
            }
        }
        return stored;
    }

    /** Publishes to every session of a user that is online. */
    void sendToUser(String uid, String payload) {
        for (String session : sessions.getOrDefault(uid, Collections.emptySet())) {
            publish(uid, session, payload);
        }
    }

    /** Closes every client's connection, as a lost network would. */
    void dropConnections() {
        for (ClientDescriptor client : broker.listConnectedClients()) {
            broker.disconnectClient(client.getClientID());
        }
    }

    private String ack(String type) {
        JSONObject a = new JSONObject();
        a.put("type", type);
        a.put("createTime", server.clock.millis());
        return a.toJSONString();
    }

    private static JSONObject parseContext(String ctx) {
        try {
            JSONObject o = ctx == null ? null : JSON.parseObject(ctx);
            return o == null ? new JSONObject() : o;
        } catch (RuntimeException e) {
            return new JSONObject();
        }
    }

    private void publish(String uid, String session, String payload) {
        broker.internalPublish(MqttMessageBuilders.publish()
                .topicName("my_chat_topic/" + uid + "/" + session)
                .retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8)))
                .build(), "oa-server");
    }
}
