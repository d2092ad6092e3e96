package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.config.ServerConfig;
import cn.valsavel.utils.network.header.GJEnvironmentConfig;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OaServerTest {

    private static OaServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = OaServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void clearSetting() {
        System.clearProperty("oa.server");
        System.clearProperty("oa.mqtt");
    }

    @Test
    public void signInGivesATokenAndAnUnknownTokenIsRefused() throws Exception {
        assertFalse(call("auth/form", "{\"username\":\"zhangsan\",\"password\":\"" + encrypt("wrong") + "\"}", null)
                .getBooleanValue("success"));
        JSONObject signIn = call("auth/form", "{\"username\":\"zhangsan\",\"password\":\"" + encrypt("123456") + "\"}", null);
        String token = signIn.getJSONObject("data").getString("token");

        JSONObject list = call("im/group/groupList", null, "Bearer " + token);
        assertTrue(list.getBooleanValue("success"));
        assertEquals(3, list.getIntValue("totalRecords"));

        JSONObject refused = call("im/group/groupList", null, "Bearer not-a-token");
        assertFalse(refused.getBooleanValue("success"));
        assertEquals(403, refused.getIntValue("code"));
        assertNull(refused.get("data"));
    }

    @Test
    public void theSettingPointsAllFourUrlsAtTheServer() {
        server.useForApp();
        ServerConfig config = new ServerConfig();
        config.setEnvironment(GJEnvironmentConfig.RELEASE);
        assertEquals(server.baseUrl() + "/gateway/", config.gatewayUrl);
        assertEquals(server.baseUrl(), config.serverUrl);
        assertEquals(server.baseUrl() + "/oaApp/", config.oaAppUrl);
        assertEquals(server.tcpUrl(), config.tcpUrl);
    }

    @Test
    public void aChatMessageReachesTheGroupsOtherMembersOnly() throws Exception {
        BlockingQueue<JSONObject> u1 = new LinkedBlockingQueue<>();
        BlockingQueue<JSONObject> u2 = new LinkedBlockingQueue<>();
        BlockingQueue<JSONObject> u3 = new LinkedBlockingQueue<>();
        MqttClient c1 = online("u1", u1);
        MqttClient c2 = online("u2", u2);
        MqttClient c3 = online("u3", u3);

        // g2 holds u1 and u2; u3 is not a member, so its message to g2 is refused
        c3.publish("receive_chat_topic/u3/s-u3", "{\"id\":\"x1\",\"type\":\"text\",\"context\":\"intruder\",\"targetGroup\":\"g2\"}"
                .getBytes(StandardCharsets.UTF_8), 2, false);
        c1.publish("receive_chat_topic/u1/s-u1", "{\"id\":\"t1\",\"type\":\"text\",\"context\":\"hi\",\"targetGroup\":\"g2\"}"
                .getBytes(StandardCharsets.UTF_8), 2, false);

        JSONObject got = u2.poll(10, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals("hi", got.getString("context"));
        assertEquals("u1", got.getString("sourceUser"));
        assertTrue(got.getLongValue("createTime") > 0);
        assertNull(u2.poll(500, TimeUnit.MILLISECONDS));
        assertNull(u1.poll(10, TimeUnit.MILLISECONDS));
        assertNull(u3.poll(10, TimeUnit.MILLISECONDS));

        for (MqttClient c : new MqttClient[]{c1, c2, c3}) {
            c.disconnect();
            c.close();
        }
    }

    /** A client as MqttManager runs it: subscribes to its topic and says online, which is acked. */
    private static MqttClient online(String uid, BlockingQueue<JSONObject> received) throws Exception {
        MqttClient c = new MqttClient(server.tcpUrl(), "test-" + uid, new MemoryPersistence());
        c.connect();
        c.subscribe("my_chat_topic/" + uid + "/s-" + uid, 1,
                (topic, message) -> received.add(JSON.parseObject(new String(message.getPayload(), StandardCharsets.UTF_8))));
        c.publish("receive_heartbeat_topic/" + uid + "/s-" + uid,
                "{\"type\":\"online\",\"context\":\"{\\\"sessionId\\\":\\\"s\\\"}\"}".getBytes(StandardCharsets.UTF_8), 2, false);
        JSONObject ack = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(ack);
        assertEquals("online_ack", ack.getString("type"));
        return c;
    }

    private static JSONObject call(String path, String json, String authorization) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + "/gateway/" + path).openConnection();
        if (authorization != null) {
            conn.setRequestProperty("Authorization", authorization);
        }
        if (json != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        return JSON.parseObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The app's transport cipher for passwords. */
    private static String encrypt(String text) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("gjoa-transport-k".getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
