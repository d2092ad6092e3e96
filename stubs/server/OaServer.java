/*
 * Stand-in for the OA backend that the app talks to and that can't be had: a small working server
 * for runs and tests, on 127.0.0.1 only. The JDK's HTTP server answers the gateway
 * (/gateway/...), the file server (any other path of a stored file) and plain H5 pages
 * (/oaApp/..., see OaPages); an embedded Moquette broker carries the IM (see OaBroker). State lives
 * in memory, seeded from server/seed.json on the class path, and every answer is computed from it,
 * in the envelope the app reads: {success, msg, code, data, totalPages, totalRecords}.
 *
 * Use: OaServer s = OaServer.start(0); s.useForApp(); ... s.stop();
 * useForApp sets the system properties oa.server and oa.mqtt that ServerConfig reads.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class OaServer {

    /** The whole state, as loaded from seed.json and changed by requests. Lock the server to read it. */
    public final JSONObject db;
    /** The server clock (check-in, message times); a test may fix it. */
    public Clock clock = Clock.systemDefaultZone();
    /** Whether heartbeats get a heartbeat_ack; a test may turn it off to see the client go offline and online. */
    public volatile boolean answerHeartbeats = true;

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer http;
    private final OaBroker broker;
    // token -> {userId, group}
    private final Map<String, String[]> tokens = new HashMap<>();
    private final Map<String, Api> routes = new LinkedHashMap<>();
    private final Map<String, byte[]> fileData = new HashMap<>();
    // 分片上传: 整个文件的 md5 -> 序号 -> 分片
    private final Map<String, TreeMap<Integer, byte[]>> splitParts = new HashMap<>();
    private int seq;

    interface Api {
        Object call(Req r) throws Exception;
    }

    /** One request: its path arguments, its params (query, JSON or form body), a JSON array body, files. */
    static final class Req {
        final List<String> args = new ArrayList<>();
        final JSONObject params = new JSONObject();
        JSONArray list;
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        String userId;
        String group;
        JSONObject user;

        String str(String key) {
            Object v = params.get(key);
            return v == null ? "" : v.toString();
        }

        int num(String key, int def) {
            try {
                return Integer.parseInt(str(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    /** A raw answer (file bytes, a page, a redirect). */
    static final class Raw {
        final int status;
        final String type;
        final byte[] body;
        final String location;

        Raw(int status, String type, byte[] body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }
    }

    private OaServer(int port, int mqttPort) throws IOException {
        try (InputStream in = OaServer.class.getResourceAsStream("/server/seed.json")) {
            db = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (JSONObject f : table("files")) {
            String b64 = f.getString("base64");
            fileData.put(f.getString("id"), b64 != null ? Base64.getDecoder().decode(b64)
                    : f.getString("text").getBytes(StandardCharsets.UTF_8));
        }
        registerRoutes();
        broker = new OaBroker(this, mqttPort > 0 ? mqttPort : freePort());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "oa-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port) and its broker on a free port. */
    public static OaServer start(int port) throws IOException {
        return new OaServer(port, 0);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int mqttPort() {
        return broker.port;
    }

    /** http://127.0.0.1:PORT: ServerConfig's serverUrl; gatewayUrl and oaAppUrl add /gateway/ and /oaApp/. */
    public String baseUrl() {
        return "http://127.0.0.1:" + httpPort();
    }

    public String tcpUrl() {
        return "tcp://127.0.0.1:" + mqttPort();
    }

    /** Points the app at this server: the setting that ServerConfig.applyEnvironment reads. */
    public void useForApp() {
        System.setProperty("oa.server", baseUrl());
        System.setProperty("oa.mqtt", tcpUrl());
    }

    /**
     * Sends a chat message from a member, as if that member had published it on
     * receive_chat_topic: stored and routed to the group's other members. Null if refused.
     */
    public JSONObject sendChat(String fromUserId, String groupId, String type, String context) {
        JSONObject m = new JSONObject(true);
        m.put("type", type);
        m.put("title", "");
        m.put("status", "0");
        m.put("scope", "");
        m.put("targetGroup", groupId);
        m.put("context", context);
        return broker.deliver(fromUserId, m);
    }

    /** Sends a stored message to the user again, as a broker does with one whose receipt it did not see. */
    public void redeliver(String userId, String messageId) {
        JSONObject m;
        synchronized (this) {
            m = find("messages", "id", messageId);
        }
        if (m != null) {
            broker.sendToUser(userId, m.toJSONString());
        }
    }

    /** Closes the app's connection to the broker, as a lost network would; the app has to reconnect. */
    public void dropConnections() {
        broker.dropConnections();
    }

    public void stop() {
        http.stop(0);
        broker.stop();
    }

    public static void main(String[] args) throws Exception {
        OaServer s = new OaServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("OA server: " + s.baseUrl() + " (gateway " + s.baseUrl() + "/gateway/, H5 "
                + s.baseUrl() + "/oaApp/), MQTT " + s.tcpUrl());
        System.out.println("HTTP port " + s.httpPort() + ", MQTT port " + s.mqttPort());
        Thread.currentThread().join();
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Object out;
        try {
            String path = ex.getRequestURI().getRawPath();
            Req r = readRequest(ex);
            if (path.startsWith("/gateway/")) {
                out = api(path.substring("/gateway/".length()), ex, r);
            } else if (path.startsWith("/oaApp/")) {
                synchronized (this) {
                    out = OaPages.page(this, decode(path.substring("/oaApp/".length())), r);
                }
            } else {
                out = fileByPath(decode(path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = reply(false, "服务器错误: " + e, 500, null);
        }
        Raw raw = out instanceof Raw ? (Raw) out
                : new Raw(200, "application/json;charset=UTF-8", JSON.toJSONString(out, SerializerFeature.DisableCircularReferenceDetect)
                        .getBytes(StandardCharsets.UTF_8), null);
        ex.getResponseHeaders().set("Content-Type", raw.type);
        if (raw.location != null) {
            ex.getResponseHeaders().set("Location", raw.location);
        }
        ex.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(raw.body);
        }
    }

    private Object api(String rawPath, HttpExchange ex, Req r) throws Exception {
        String[] segs = rawPath.split("/");
        for (Map.Entry<String, Api> e : routes.entrySet()) {
            String[] pat = e.getKey().split("/");
            if (pat.length != segs.length) {
                continue;
            }
            r.args.clear();
            boolean match = true;
            for (int i = 0; i < pat.length && match; i++) {
                if (pat[i].equals("*")) {
                    r.args.add(decode(segs[i]));
                } else {
                    match = pat[i].equals(segs[i]);
                }
            }
            if (!match) {
                continue;
            }
            synchronized (this) {
                // 登录、文件下载和写回文件之外，每个请求都要带有效的 token
                if (!e.getKey().equals("auth/form") && !e.getKey().startsWith("file-manager/file/")
                        && !e.getKey().startsWith("oa/sysFile/") && !authorize(ex, r)) {
                    return reply(false, "登录失效，请重新登录", 403, null);
                }
                return e.getValue().call(r);
            }
        }
        return reply(false, "接口不存在: " + rawPath, 404, null);
    }

    /** Finds the session of the token in the Authorization header ("<type> <token>") or the token param. */
    boolean authorize(HttpExchange ex, Req r) {
        String token = r.str("token");
        String header = ex == null ? null : ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && !header.trim().isEmpty()) {
            String[] parts = header.trim().split("\\s+");
            token = parts[parts.length - 1];
        }
        String[] session = tokens.get(token);
        if (session == null) {
            return false;
        }
        r.userId = session[0];
        r.group = session[1];
        r.user = find("users", "userId", r.userId);
        return r.user != null;
    }

    private static Req readRequest(HttpExchange ex) throws IOException {
        Req r = new Req();
        parseForm(ex.getRequestURI().getRawQuery(), r.params);
        // 查询参数之外，再读 JSON、表单或 multipart 请求体
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/") || startsWith(body, "--")) {
            parseMultipart(body, type, r);
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                r.params.putAll(JSON.parseObject(text));
            } else if (text.startsWith("[")) {
                r.list = JSON.parseArray(text);
            } else {
                parseForm(text, r.params);
            }
        }
        return r;
    }

    private static void parseForm(String query, JSONObject into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            } else if (!pair.isEmpty()) {
                into.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
            }
        }
    }

    /** Parts with a file name go to files, the others to params. */
    private static void parseMultipart(byte[] body, String type, Req r) {
        String boundary = null;
        int b = type.indexOf("boundary=");
        if (b >= 0) {
            boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        } else {
            int eol = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            boundary = new String(body, 2, Math.max(eol, 2) - 2, StandardCharsets.ISO_8859_1);
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = indexOf(body, next, headEnd + 4);
            if (headEnd < 0 || end < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, end);
            String name = headerValue(head, "name");
            String fileName = headerValue(head, "filename");
            if (fileName != null) {
                r.files.put(name, content);
                r.fileNames.put(name, fileName);
            } else if (name != null) {
                r.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
    }

    private static String headerValue(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int s = i + key.length() + 3;
        return head.substring(s, head.indexOf('"', s));
    }

    private static boolean startsWith(byte[] a, String prefix) {
        return a.length >= prefix.length() && new String(a, 0, prefix.length(), StandardCharsets.ISO_8859_1).equals(prefix);
    }

    private static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) {
                if (a[i + j] != p[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Decodes a path segment, where "+" stays "+". */
    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- envelope and state helpers

    static JSONObject reply(boolean success, String msg, int code, Object data) {
        JSONObject r = new JSONObject(true);
        r.put("success", success);
        r.put("msg", msg);
        r.put("code", code);
        r.put("data", data);
        r.put("totalPages", 1);
        r.put("totalRecords", data instanceof List ? ((List<?>) data).size() : 0);
        return r;
    }

    static JSONObject ok(Object data) {
        return reply(true, "操作成功", 200, data);
    }

    static JSONObject fail(String msg, int code) {
        return reply(false, msg, code, null);
    }

    /** One page (pageNum from 1, pageSize; without them the whole list) with the totals. */
    static JSONObject page(Req r, List<?> all) {
        int size = r.num("pageSize", 0);
        int num = Math.max(r.num("pageNum", 1), 1);
        List<?> data = all;
        int pages = 1;
        if (size > 0) {
            int from = Math.min((num - 1) * size, all.size());
            data = new ArrayList<>(all.subList(from, Math.min(from + size, all.size())));
            pages = Math.max((all.size() + size - 1) / size, 1);
        }
        JSONObject res = ok(data);
        res.put("totalPages", pages);
        res.put("totalRecords", all.size());
        return res;
    }

    List<JSONObject> table(String name) {
        JSONArray a = db.getJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            db.put(name, a);
        }
        return castList(a);
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> castList(JSONArray a) {
        return (List<JSONObject>) (List<?>) a;
    }

    JSONObject find(String table, String key, String value) {
        for (JSONObject o : table(table)) {
            if (value != null && value.equals(o.getString(key))) {
                return o;
            }
        }
        return null;
    }

    List<JSONObject> where(String table, Predicate<JSONObject> p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : table(table)) {
            if (p.test(o)) {
                out.add(o);
            }
        }
        return out;
    }

    /** A per-user list kept in db under name (myTop, myList, follows). */
    List<String> userList(String name, String userId) {
        JSONObject m = db.getJSONObject(name);
        if (m == null) {
            m = new JSONObject();
            db.put(name, m);
        }
        JSONArray a = m.getJSONArray(userId);
        if (a == null) {
            a = new JSONArray();
            m.put(userId, a);
        }
        List<String> out = new ArrayList<>();
        for (Object o : a) {
            out.add(String.valueOf(o));
        }
        return out;
    }

    void setUserList(String name, String userId, List<String> ids) {
        userList(name, userId);
        db.getJSONObject(name).put(userId, new JSONArray(new ArrayList<>(ids)));
    }

    String newId(String prefix) {
        return prefix + (++seq) + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    String now() {
        return LocalDateTime.now(clock).format(TIME);
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reverses the app's PasswordCipher: AES/ECB/PKCS5Padding, key "gjoa-transport-k", Base64. Null if it can't. */
    static String decryptPassword(String s) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("gjoa-transport-k".getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(s.replace(' ', '+'))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    boolean isMember(JSONObject user, String groupId) {
        for (JSONObject g : user.getJSONArray("groups").toJavaList(JSONObject.class)) {
            if (g.getString("groupId").equals(groupId)) {
                return true;
            }
        }
        return false;
    }

    JSONObject membership(JSONObject user, String groupId) {
        for (JSONObject g : user.getJSONArray("groups").toJavaList(JSONObject.class)) {
            if (g.getString("groupId").equals(groupId)) {
                return g;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- users and companies

    JSONObject userJson(JSONObject u) {
        JSONObject o = new JSONObject(true);
        for (String k : new String[]{"userId", "username", "fullName", "phone", "email", "sex"}) {
            o.put(k, u.getString(k));
        }
        o.put("objectId", u.getString("userId"));
        o.put("state", "1");
        o.put("token_type", "Bearer");
        return o;
    }

    JSONObject companyModel(JSONObject c) {
        JSONObject extend = new JSONObject(true);
        for (String k : new String[]{"logo", "leftLogo", "bottomLogo", "companyPhone", "address"}) {
            extend.put(k, c.getString(k));
        }
        JSONObject o = new JSONObject(true);
        o.put("objectId", c.getString("id"));
        o.put("objectName", c.getString("name"));
        o.put("type", "company");
        o.put("code", c.getString("code"));
        o.put("status", "1");
        o.put("extend", extend);
        return o;
    }

    /** The PublicAuthModel of a user in a company: the company, the department and the position. */
    JSONObject publicAuth(JSONObject u, String groupId) {
        JSONObject o = new JSONObject(true);
        JSONObject c = find("companies", "id", groupId);
        JSONObject m = membership(u, groupId);
        if (c == null || m == null) {
            return o;
        }
        o.put("company", Collections.singletonList(companyModel(c)));
        for (String type : new String[]{"department", "position"}) {
            JSONObject d = new JSONObject(true);
            d.put("objectId", groupId + "-" + type + "-" + m.getString(type));
            d.put("objectName", m.getString(type));
            d.put("type", type);
            o.put(type, Collections.singletonList(d));
        }
        o.put("public", new JSONArray());
        o.put("role", new JSONArray());
        return o;
    }

    /** The drs rows of user info: one department and one position row a company. */
    List<JSONObject> drs(JSONObject u) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : u.getJSONArray("groups").toJavaList(JSONObject.class)) {
            JSONObject c = find("companies", "id", m.getString("groupId"));
            for (String type : new String[]{"department", "position"}) {
                JSONObject d = new JSONObject(true);
                d.put("id", u.getString("userId") + "-" + m.getString("groupId") + "-" + type);
                d.put("groupId", m.getString("groupId"));
                d.put("groupName", c == null ? "" : c.getString("name"));
                d.put("status", "1");
                d.put("type", type);
                d.put("userId", u.getString("userId"));
                d.put("objectId", m.getString("groupId") + "-" + type + "-" + m.getString(type));
                d.put("objectName", m.getString(type));
                out.add(d);
            }
        }
        return out;
    }

    /** The sign-in answer (auth/form, auth/choice): a new token for the user in the group. */
    JSONObject signIn(JSONObject u, String group) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new String[]{u.getString("userId"), group});
        List<JSONObject> privateAuths = new ArrayList<>();
        for (JSONObject m : u.getJSONArray("groups").toJavaList(JSONObject.class)) {
            String gid = m.getString("groupId");
            JSONObject c = find("companies", "id", gid);
            JSONObject pa = new JSONObject(true);
            pa.put("groupId", gid);
            pa.put("groupName", c == null ? "" : c.getString("name"));
            pa.put("count", examineList(u.getString("userId"), gid).size());
            pa.put("auths", publicAuth(u, gid));
            privateAuths.add(pa);
        }
        JSONObject auth = new JSONObject(true);
        auth.put("privateAuths", privateAuths);
        JSONObject extend = new JSONObject();
        extend.put("headImg", u.getString("headImg"));
        JSONObject data = new JSONObject(true);
        data.put("user", userJson(u));
        data.put("token", token);
        data.put("group", group);
        data.put("auth", auth);
        data.put("currentAuths", publicAuth(u, group));
        data.put("extend", extend);
        return data;
    }

    // ---------------------------------------------------------------- IM state (also used by OaBroker)

    List<String> groupMembers(String groupId) {
        synchronized (this) {
            JSONObject g = find("chatGroups", "groupId", groupId);
            return g == null ? Collections.emptyList() : g.getJSONArray("members").toJavaList(String.class);
        }
    }

    /** Stores a chat message from a member of its group, with id, time and sender set; null if refused. */
    JSONObject storeChat(String userId, JSONObject m) {
        synchronized (this) {
            String groupId = m.getString("targetGroup");
            if (!groupMembers(groupId).contains(userId)) {
                return null;
            }
            if (m.getString("id") == null || m.getString("id").isEmpty() || find("messages", "id", m.getString("id")) != null) {
                m.put("id", newId("m"));
            }
            if (m.getLongValue("createTime") <= 0) {
                m.put("createTime", clock.millis());
            }
            m.put("sourceUser", userId);
            m.put("createUser", userId);
            // 发送人姓名，与历史记录的 translation 相同
            JSONObject tr = new JSONObject();
            JSONObject sender = find("users", "userId", userId);
            tr.put("sourceUserStr", sender == null ? "" : sender.getString("fullName"));
            m.put("translation", tr);
            table("messages").add(m);
            return m;
        }
    }

    /** Records a member's ack; status "1" (read in the open conversation) moves the read mark. */
    void recordAck(String userId, String messageId, String groupId, String status) {
        synchronized (this) {
            JSONObject ack = new JSONObject();
            ack.put("userId", userId);
            ack.put("messageId", messageId);
            ack.put("targetGroup", groupId);
            ack.put("status", status);
            ack.put("time", clock.millis());
            table("acks").add(ack);
            JSONObject m = find("messages", "id", messageId);
            if ("1".equals(status) && m != null) {
                markRead(userId, groupId, m.getLongValue("createTime"));
            }
        }
    }

    /** The messages of the user's groups from others after lastMsgId (none if it is unknown). */
    List<JSONObject> messagesAfter(String userId, String lastMsgId) {
        synchronized (this) {
            List<JSONObject> out = new ArrayList<>();
            boolean after = false;
            for (JSONObject m : table("messages")) {
                if (after && !userId.equals(m.getString("sourceUser")) && groupMembers(m.getString("targetGroup")).contains(userId)) {
                    out.add(m);
                }
                after = after || (lastMsgId != null && lastMsgId.equals(m.getString("id")));
            }
            return out;
        }
    }

    /** Per user and conversation: {top, mute, readUpTo}. */
    JSONObject groupFlags(String userId, String groupId) {
        JSONObject all = db.getJSONObject("groupFlags");
        if (all == null) {
            all = new JSONObject();
            db.put("groupFlags", all);
        }
        String key = userId + "/" + groupId;
        JSONObject f = all.getJSONObject(key);
        if (f == null) {
            f = new JSONObject();
            f.put("top", false);
            f.put("mute", false);
            f.put("readUpTo", 0L);
            all.put(key, f);
        }
        return f;
    }

    void markRead(String userId, String groupId, long upTo) {
        JSONObject f = groupFlags(userId, groupId);
        f.put("readUpTo", Math.max(f.getLongValue("readUpTo"), upTo));
    }

    /** A row of the conversation list, derived from the group, its members and its stored messages. */
    JSONObject conversation(JSONObject g, String userId) {
        String groupId = g.getString("groupId");
        JSONObject flags = groupFlags(userId, groupId);
        JSONObject last = null;
        int unread = 0;
        for (JSONObject m : table("messages")) {
            if (!groupId.equals(m.getString("targetGroup"))) {
                continue;
            }
            if (last == null || m.getLongValue("createTime") >= last.getLongValue("createTime")) {
                last = m;
            }
            if (!userId.equals(m.getString("sourceUser")) && m.getLongValue("createTime") > flags.getLongValue("readUpTo")) {
                unread++;
            }
        }
        String name = g.getString("groupName");
        String headImg = g.getString("headImg");
        if ("0".equals(g.getString("groupType"))) {
            // 单聊: 显示对方的名字和头像
            for (String member : g.getJSONArray("members").toJavaList(String.class)) {
                JSONObject other = find("users", "userId", member);
                if (!member.equals(userId) && other != null) {
                    name = other.getString("fullName");
                    headImg = other.getString("headImg");
                }
            }
        }
        JSONObject row = new JSONObject(true);
        row.put("groupId", groupId);
        row.put("groupName", name);
        row.put("groupNickName", name);
        row.put("groupType", g.getString("groupType"));
        row.put("headImg", headImg);
        row.put("msgNum", String.valueOf(unread));
        row.put("top", flags.getBooleanValue("top"));
        row.put("mute", flags.getBooleanValue("mute"));
        row.put("groupDetailId", groupId + "-" + userId);
        JSONObject tr = new JSONObject();
        JSONObject c = find("companies", "id", g.getString("companyId"));
        tr.put("companyIdStr", c == null ? "" : c.getString("name"));
        row.put("translation", tr);
        if (last != null) {
            JSONObject sender = find("users", "userId", last.getString("sourceUser"));
            JSONObject lt = new JSONObject();
            lt.put("sourceUserStr", sender == null ? "" : sender.getString("fullName"));
            lt.put("lastMsgTimeStr", last.getLongValue("createTime"));
            JSONObject lm = new JSONObject(true);
            lm.put("id", last.getString("id"));
            lm.put("title", last.getString("title"));
            lm.put("context", last.getString("context"));
            lm.put("type", last.getString("type"));
            lm.put("meSend", userId.equals(last.getString("sourceUser")));
            lm.put("translation", lt);
            row.put("lastMsg", lm);
            row.put("lastMsgTime", last.getLongValue("createTime"));
            row.put("lastMsgTimeStr", LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(last.getLongValue("createTime")),
                    clock.getZone()).format(TIME));
        }
        return row;
    }

    // ---------------------------------------------------------------- flows and businesses

    JSONObject flowInfo(JSONObject flow) {
        JSONObject o = new JSONObject(true);
        if (flow == null) {
            return o;
        }
        JSONObject type = find("flowTypes", "id", flow.getString("flowType"));
        JSONObject tr = new JSONObject();
        tr.put("flowTypeStr", type == null ? "" : type.getString("name"));
        o.put("id", flow.getString("id"));
        o.put("flowId", flow.getString("id"));
        o.put("flowName", flow.getString("flowName"));
        o.put("flowType", flow.getString("flowType"));
        o.put("icon", flow.getString("icon"));
        o.put("flowStatus", "1");
        o.put("translation", tr);
        return o;
    }

    String companyOfFlow(String flowId) {
        JSONObject flow = find("flows", "id", flowId);
        JSONObject type = flow == null ? null : find("flowTypes", "id", flow.getString("flowType"));
        return type == null ? "" : type.getString("companyId");
    }

    static String statusText(String status) {
        switch (String.valueOf(status)) {
            case "2": return "待审批";
            case "3": return "审批中";
            case "4": return "已通过";
            case "5": return "草稿";
            case "6": return "已结束";
            default: return "";
        }
    }

    /** A business as the flow lists read it (VPDataModel). */
    JSONObject businessRow(JSONObject b) {
        JSONObject flow = find("flows", "id", b.getString("flowId"));
        JSONObject creator = find("users", "userId", b.getString("createUser"));
        JSONObject tr = new JSONObject(true);
        tr.put("flowIdStr", flow == null ? "" : flow.getString("flowName"));
        tr.put("createUserStr", creator == null ? "" : creator.getString("fullName"));
        tr.put("createTimeStr", b.getString("createTime"));
        tr.put("businessStatusStr", statusText(b.getString("businessStatus")));
        JSONObject st = new JSONObject(true);
        st.put("id", b.getString("id") + "-" + b.getString("nodeId"));
        st.put("businessId", b.getString("id"));
        st.put("flowId", b.getString("flowId"));
        st.put("nodeId", b.getString("nodeId"));
        st.put("status", b.getString("businessStatus"));
        st.put("translation", tr);
        JSONObject row = new JSONObject(true);
        row.put("id", b.getString("id"));
        row.put("businessId", b.getString("id"));
        for (String k : new String[]{"flowId", "nodeId", "businessStatus", "urgent", "createUser", "createTime"}) {
            row.put(k, b.getString(k));
        }
        row.put("title", "");
        row.put("datas", b.getJSONArray("datas"));
        row.put("translation", tr);
        row.put("flowInfo", flowInfo(flow));
        row.put("flowBusinessStatus", st);
        return row;
    }

    /** A flow message (oa/business/myMsg, the CC list) with its business. */
    JSONObject massageRow(JSONObject m) {
        JSONObject b = find("businesses", "id", m.getString("businessId"));
        JSONObject row = businessRow(b);
        row.put("flowBusiness", businessRow(b));
        row.put("id", m.getString("id"));
        row.put("massageType", m.getString("massageType"));
        row.put("massageStatus", m.getString("massageStatus"));
        return row;
    }

    List<JSONObject> massages(String userId, String group, String type, String status) {
        return where("massages", m -> userId.equals(m.getString("userId"))
                && group.equals(companyOfFlow(find("businesses", "id", m.getString("businessId")).getString("flowId")))
                && (type.isEmpty() || type.equals(m.getString("massageType")))
                && (status.isEmpty() || status.equals(m.getString("massageStatus"))));
    }

    List<JSONObject> examineList(String userId, String group) {
        return where("businesses", b -> group.equals(b.getString("companyId")) && "3".equals(b.getString("businessStatus"))
                && b.getJSONArray("examiners").contains(userId));
    }

    /** A new business of a flow, sent to the flow's examiner. */
    JSONObject createBusiness(String userId, String flowId, String urgent, List<JSONObject> datas) {
        JSONObject flow = find("flows", "id", flowId);
        JSONObject b = new JSONObject(true);
        b.put("id", newId("b"));
        b.put("flowId", flowId);
        b.put("companyId", companyOfFlow(flowId));
        b.put("createUser", userId);
        b.put("createTime", now());
        b.put("urgent", urgent.isEmpty() ? "3" : urgent);
        b.put("businessStatus", "3");
        b.put("nodeId", "nd1");
        b.put("examiners", new JSONArray(new ArrayList<>(Collections.singletonList(flow.getString("examiner")))));
        b.put("examined", new JSONArray());
        b.put("files", new JSONArray());
        b.put("datas", new JSONArray(new ArrayList<>(datas)));
        table("businesses").add(b);
        addMassage(b.getString("id"), flow.getString("examiner"), "1");
        return b;
    }

    void addMassage(String businessId, String userId, String type) {
        JSONObject m = new JSONObject(true);
        m.put("id", newId("mm"));
        m.put("businessId", businessId);
        m.put("userId", userId);
        m.put("massageType", type);
        m.put("massageStatus", "1");
        table("massages").add(m);
    }

    JSONObject functionModel(JSONObject f, String userId) {
        JSONObject o = new JSONObject(true);
        for (String k : new String[]{"functionId", "functionName", "functionType", "orderNum"}) {
            o.put(k, f.getString(k));
        }
        o.put("functionKey", f.getString("functionId"));
        o.put("config", f.getJSONObject("config").toJSONString());
        JSONObject tr = new JSONObject();
        tr.put("typeStr", f.getString("typeStr"));
        o.put("translation", tr);
        JSONObject ext = new JSONObject();
        ext.put("icon", f.getString("icon"));
        o.put("extend", ext);
        o.put("isTop", userList("myTop", userId).contains(f.getString("functionId")));
        o.put("isFrequent", userList("myList", userId).contains(f.getString("functionId")));
        JSONArray children = f.getJSONArray("children");
        if (children != null) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject c : children.toJavaList(JSONObject.class)) {
                list.add(functionModel(c, userId));
            }
            o.put("children", list);
        }
        return o;
    }

    // ---------------------------------------------------------------- files

    JSONObject storeFile(String name, String type, byte[] data) {
        JSONObject f = new JSONObject(true);
        f.put("id", newId("f"));
        f.put("name", name);
        f.put("type", type);
        f.put("size", data.length);
        f.put("md5", md5(data));
        table("files").add(f);
        fileData.put(f.getString("id"), data);
        return f;
    }

    /** The bytes of a stored file, for a test or a page. */
    public synchronized byte[] fileBytes(String id) {
        return fileData.get(id);
    }

    private Object fileOut(JSONObject f) {
        if (f == null || !fileData.containsKey(f.getString("id"))) {
            return new Raw(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
        }
        String type = f.getString("type");
        return new Raw(200, type == null ? "application/octet-stream" : type, fileData.get(f.getString("id")), null);
    }

    private synchronized Object fileByPath(String path) {
        return fileOut(find("files", "path", path));
    }

    /** The file a URL, path or id names, also when Base64-encoded (the app's BytesEncoder). */
    private JSONObject fileNamed(String s) {
        String[] tries = {s, null};
        try {
            tries[1] = new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            try {
                tries[1] = new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
                // 不是 Base64
            }
        }
        for (String t : tries) {
            if (t == null) {
                continue;
            }
            JSONObject f = find("files", "path", t.replaceFirst("^https?://[^/]+", ""));
            if (f == null) {
                f = find("files", "id", t.substring(t.lastIndexOf('/') + 1));
            }
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- attendance

    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * A check-in at the office (a known Wi-Fi BSSID, or within the radius): before the middle of
     * the shift it records the start (late after startTime + allowMin), after it the end (early
     * before endTime; an early end is recorded again later). check 1 = recorded, 0 = nothing to
     * record, 2 = not at the office.
     */
    private Object dirRecord(Req r) {
        JSONObject c = find("companies", "id", r.group);
        if (c == null) {
            return fail("您尚未加入企业", 400);
        }
        JSONObject shift = c.getJSONObject("shift");
        JSONObject office = c.getJSONObject("office");
        LocalDateTime now = LocalDateTime.now(clock);
        String today = now.toLocalDate().toString();
        double lat = r.params.getDoubleValue("lat");
        double lng = r.params.getDoubleValue("lng");
        boolean atOffice = office.getJSONArray("wifi").contains(r.str("mac").toLowerCase())
                || distanceMeters(lat, lng, office.getDoubleValue("lat"), office.getDoubleValue("lng")) <= office.getDoubleValue("radius");
        JSONObject rec = null;
        for (JSONObject a : table("attendance")) {
            if (r.userId.equals(a.getString("userId")) && r.group.equals(a.getString("groupId")) && today.equals(a.getString("workDayId"))) {
                rec = a;
            }
        }
        int check = 0;
        if (!atOffice) {
            check = 2;
        } else {
            LocalTime start = LocalTime.parse(shift.getString("startTime"));
            LocalTime end = LocalTime.parse(shift.getString("endTime"));
            LocalTime t = now.toLocalTime();
            LocalTime middle = start.plusMinutes(Duration.between(start, end).toMinutes() / 2);
            if (rec == null) {
                rec = new JSONObject(true);
                rec.put("id", newId("ar"));
                rec.put("userId", r.userId);
                rec.put("groupId", r.group);
                rec.put("shiftId", shift.getString("id"));
                rec.put("workDayId", today);
                table("attendance").add(rec);
            }
            if (t.isBefore(middle)) {
                if (rec.getString("startTime") == null) {
                    boolean late = t.isAfter(start.plusMinutes(shift.getIntValue("allowMin")));
                    rec.put("startTime", now.format(TIME));
                    rec.put("startResult", late ? "late" : "normal");
                    rec.put("startTimeGap", late ? (int) Duration.between(start, t).toMinutes() : 0);
                    rec.put("startLat", lat);
                    rec.put("startLng", lng);
                    check = 1;
                }
            } else if (rec.getString("endTime") == null || "early".equals(rec.getString("endResult"))) {
                boolean early = t.isBefore(end);
                rec.put("endTime", now.format(TIME));
                rec.put("endResult", early ? "early" : "normal");
                rec.put("endTimeGap", early ? (int) Duration.between(t, end).toMinutes() : 0);
                rec.put("endLat", lat);
                rec.put("endLng", lng);
                check = 1;
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("check", check);
        data.put("serverTime", now.format(TIME));
        data.put("curShift", shift);
        data.put("attendanceRecord", rec);
        return ok(data);
    }

    // ---------------------------------------------------------------- routes

    private void registerRoutes() {
        // 登录
        routes.put("auth/form", r -> {
            JSONObject u = find("users", "username", r.str("username"));
            String password = decryptPassword(r.str("password"));
            if (u == null || password == null || !password.equals(u.getString("password"))) {
                return fail("用户名或密码错误", 400);
            }
            String group = u.getString("defaultGroup");
            if (!isMember(u, group)) {
                JSONArray groups = u.getJSONArray("groups");
                group = groups.isEmpty() ? "" : groups.getJSONObject(0).getString("groupId");
            }
            return ok(signIn(u, group));
        });
        routes.put("auth/choice", r -> {
            if (!isMember(r.user, r.str("group"))) {
                return fail("您已离开该组织", 420);
            }
            // 选择的企业也成为该用户此前各 token 的当前企业
            for (String[] session : tokens.values()) {
                if (session[0].equals(r.userId)) {
                    session[1] = r.str("group");
                }
            }
            return ok(signIn(r.user, r.str("group")));
        });
        routes.put("voucher/s/company/default/*", r -> {
            if (!isMember(r.user, r.args.get(0))) {
                return fail("您已离开该组织", 420);
            }
            r.user.put("defaultGroup", r.args.get(0));
            return ok(null);
        });
        routes.put("voucher/s/user/info/*", r -> {
            JSONObject u = find("users", "userId", r.args.get(0));
            if (u == null) {
                return fail("用户不存在", 404);
            }
            JSONObject extend = new JSONObject();
            extend.put("headImg", u.getString("headImg"));
            JSONObject data = new JSONObject(true);
            data.put("user", userJson(u));
            data.put("extend", extend);
            data.put("drs", drs(u));
            return ok(data);
        });
        routes.put("voucher/s/company/userList", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject u : where("users", u -> isMember(u, r.group))) {
                JSONObject info = new JSONObject();
                info.put("user", userJson(u));
                JSONObject row = new JSONObject();
                row.put("userInfo", info);
                out.add(row);
            }
            return page(r, out);
        });
        routes.put("voucher/s/obj/*", r -> {
            JSONObject c = find("companies", "id", r.args.get(0));
            if (c == null) {
                return fail("企业不存在", 404);
            }
            JSONObject extend = new JSONObject();
            extend.put("logo", c.getString("logo"));
            JSONObject data = new JSONObject(true);
            data.put("id", c.getString("id"));
            data.put("code", c.getString("code"));
            data.put("name", c.getString("name"));
            data.put("extend", extend);
            return ok(data);
        });
        routes.put("voucher/s/user/updatePassword", r -> {
            String old = decryptPassword(r.str("oldPassword"));
            String fresh = decryptPassword(r.str("newPassword"));
            if (old == null || !old.equals(r.user.getString("password"))) {
                return fail("原密码错误", 400);
            }
            if (fresh == null || fresh.isEmpty()) {
                return fail("新密码不能为空", 400);
            }
            r.user.put("password", fresh);
            return ok(null);
        });
        routes.put("voucher/s/user/current", r -> {
            JSONObject extend = r.params.getJSONObject("extend");
            if (extend != null && extend.containsKey("headImg")) {
                r.user.put("headImg", extend.getString("headImg"));
            }
            for (String k : new String[]{"fullName", "phone", "email"}) {
                if (r.params.containsKey(k)) {
                    r.user.put(k, r.str(k));
                }
            }
            return ok(userJson(r.user));
        });
        routes.put("voucher/s/invite/list", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject inv : where("invites", i -> r.userId.equals(i.getString("userId")) && "0".equals(i.getString("status")))) {
                JSONObject c = find("companies", "id", inv.getString("groupId"));
                JSONObject row = new JSONObject(true);
                row.put("id", inv.getString("id"));
                row.put("status", inv.getString("status"));
                row.put("createTime", inv.getString("createTime"));
                row.put("objectId", inv.getString("groupId"));
                row.put("objects", Collections.singletonList(companyModel(c)));
                row.put("details", new JSONArray());
                JSONObject extend = new JSONObject();
                extend.put("groupName", c.getString("name"));
                row.put("extend", extend);
                out.add(row);
            }
            return page(r, out);
        });

        // 文件
        routes.put("file-manager/file/simple/*", r -> fileOut(find("files", "id", r.args.get(0))));
        routes.put("file-manager/upload/simple/*", r -> {
            if (r.files.isEmpty()) {
                return fail("没有上传文件", 400);
            }
            List<JSONObject> out = new ArrayList<>();
            for (Map.Entry<String, byte[]> e : r.files.entrySet()) {
                JSONObject f = storeFile(r.fileNames.get(e.getKey()), "application/octet-stream", e.getValue());
                f.put("businessType", r.args.get(0));
                out.add(f);
            }
            return ok(out);
        });
        routes.put("file-manager/upload/split/simple/*", r -> {
            byte[] part = r.files.get("file");
            String whole = r.str("md5");
            if (part == null || whole.isEmpty()) {
                return fail("缺少分片", 400);
            }
            if (!md5(part).equalsIgnoreCase(r.str("splitMd5"))) {
                return fail("分片校验失败", 400);
            }
            JSONObject data = new JSONObject(true);
            data.put("md5", whole);
            data.put("chunk", r.num("chunk", 0));
            JSONObject done = find("files", "md5", whole);
            if (done == null) {
                TreeMap<Integer, byte[]> parts = splitParts.computeIfAbsent(whole, k -> new TreeMap<>());
                parts.put(r.num("chunk", 0), part);
                // 从第 0 片起连续的分片拼起来，md5 与整个文件一致即完成
                ByteArrayOutputStream joined = new ByteArrayOutputStream();
                for (int i = 0; parts.containsKey(i); i++) {
                    joined.write(parts.get(i));
                }
                if (md5(joined.toByteArray()).equalsIgnoreCase(whole)) {
                    done = storeFile(whole + "-" + r.args.get(0), "application/octet-stream", joined.toByteArray());
                    splitParts.remove(whole);
                }
            }
            data.put("complete", done != null);
            data.put("id", done == null ? null : done.getString("id"));
            return ok(data);
        });
        routes.put("oa/sysFile/file/update/*", r -> {
            byte[] data = r.files.isEmpty() ? null : r.files.values().iterator().next();
            if (data == null) {
                return fail("没有上传文件", 400);
            }
            JSONObject f = fileNamed(r.args.get(0));
            if (f == null) {
                f = storeFile(r.fileNames.values().iterator().next(), "application/octet-stream", data);
            } else {
                fileData.put(f.getString("id"), data);
                f.put("size", data.length);
                f.put("md5", md5(data));
            }
            return ok(f);
        });

        // 消息
        routes.put("im/group/groupList", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject g : where("chatGroups", g -> r.group.equals(g.getString("companyId"))
                    && g.getJSONArray("members").contains(r.userId))) {
                rows.add(conversation(g, r.userId));
            }
            rows.sort((a, b) -> a.getBooleanValue("top") != b.getBooleanValue("top") ? (a.getBooleanValue("top") ? -1 : 1)
                    : Long.compare(b.getLongValue("lastMsgTime"), a.getLongValue("lastMsgTime")));
            return page(r, rows);
        });
        routes.put("im/groupDetail/top/*/*", r -> {
            if (!groupMembers(r.args.get(0)).contains(r.userId)) {
                return fail("您不在该会话中", 400);
            }
            groupFlags(r.userId, r.args.get(0)).put("top", Boolean.parseBoolean(r.args.get(1)));
            return ok(null);
        });
        routes.put("im/msgRecordDetail/readMsg/*", r -> {
            if (!groupMembers(r.args.get(0)).contains(r.userId)) {
                return fail("您不在该会话中", 400);
            }
            long last = 0;
            for (JSONObject m : where("messages", m -> r.args.get(0).equals(m.getString("targetGroup")))) {
                last = Math.max(last, m.getLongValue("createTime"));
            }
            markRead(r.userId, r.args.get(0), last);
            return ok(null);
        });

        // 工作台
        routes.put("oa/notice/selectPublished", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject n : where("notices", n -> r.group.equals(n.getString("companyId")))) {
                JSONObject row = new JSONObject(true);
                row.put("id", n.getString("id"));
                row.put("title", n.getString("title"));
                row.put("top", n.getBooleanValue("top"));
                row.put("banner", n.getBooleanValue("banner"));
                List<JSONObject> covers = new ArrayList<>();
                if (!n.getString("cover").isEmpty()) {
                    JSONObject cover = new JSONObject();
                    cover.put("id", n.getString("cover"));
                    covers.add(cover);
                }
                row.put("coverImg", covers);
                out.add(row);
            }
            return page(r, out);
        });
        routes.put("common/craftingBase/functionList", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject f : table("functions")) {
                out.add(functionModel(f, r.userId));
            }
            return ok(out);
        });
        for (String[] kind : new String[][]{{"myTop", "myTop", "saveMyTop"}, {"myList", "myList", "saveMyFunctions"}}) {
            routes.put("common/craftingBase/" + kind[0], r -> {
                List<JSONObject> out = new ArrayList<>();
                for (String id : userList(kind[1], r.userId)) {
                    JSONObject f = find("functions", "functionId", id);
                    if (f != null) {
                        out.add(functionModel(f, r.userId));
                    }
                }
                return ok(out);
            });
            routes.put("common/craftingBase/" + kind[2], r -> {
                List<JSONObject> items = r.list == null ? new ArrayList<>() : r.list.toJavaList(JSONObject.class);
                items.sort((a, b) -> Integer.compare(a.getIntValue("orderNum"), b.getIntValue("orderNum")));
                List<String> ids = new ArrayList<>();
                for (JSONObject item : items) {
                    ids.add(item.getString("functionId"));
                }
                setUserList(kind[1], r.userId, ids);
                return ok(null);
            });
        }
        routes.put("oa/flowUserCommon/all", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (String id : userList("follows", r.userId)) {
                JSONObject flow = find("flows", "id", id);
                if (flow != null && r.group.equals(companyOfFlow(id))) {
                    out.add(flowInfo(flow));
                }
            }
            JSONObject data = new JSONObject();
            data.put("set", out);
            return ok(data);
        });
        routes.put("oa/flowUserCommon", r -> {
            List<String> ids = userList("follows", r.userId);
            if (find("flows", "id", r.str("flowId")) == null) {
                return fail("流程不存在", 404);
            }
            if (!ids.contains(r.str("flowId"))) {
                ids.add(r.str("flowId"));
            }
            setUserList("follows", r.userId, ids);
            return ok(null);
        });
        routes.put("oa/flowUserCommon/*", r -> {
            List<String> ids = userList("follows", r.userId);
            ids.remove(r.args.get(0));
            setUserList("follows", r.userId, ids);
            return ok(null);
        });
        routes.put("oa/flowInfo/flowList", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject type : where("flowTypes", t -> r.group.equals(t.getString("companyId")))) {
                List<JSONObject> infos = new ArrayList<>();
                for (JSONObject flow : where("flows", f -> type.getString("id").equals(f.getString("flowType")))) {
                    infos.add(flowInfo(flow));
                }
                JSONObject tr = new JSONObject();
                tr.put("flowTypeStr", type.getString("name"));
                JSONObject row = new JSONObject(true);
                row.put("id", type.getString("id"));
                row.put("flowType", type.getString("id"));
                row.put("translation", tr);
                row.put("flowInfos", infos);
                out.add(row);
            }
            return ok(out);
        });

        // 审批
        routes.put("oa/platform/examine/list", r -> {
            List<JSONObject> rows = new ArrayList<>();
            if ("2".equals(r.str("type"))) {
                String read = r.str("readStatus");
                for (JSONObject m : massages(r.userId, r.group, "3", read.isEmpty() ? "" : "0".equals(read) ? "1" : "2")) {
                    rows.add(massageRow(m));
                }
            } else {
                for (JSONObject b : examineList(r.userId, r.group)) {
                    rows.add(businessRow(b));
                }
            }
            return page(r, rows);
        });
        routes.put("oa/business/myMsg", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject m : massages(r.userId, r.group, r.str("massageType"), r.str("massageStatus"))) {
                rows.add(massageRow(m));
            }
            return page(r, rows);
        });
        routes.put("oa/business/mySubmitList", r -> page(r, businessRows(where("businesses",
                b -> r.group.equals(b.getString("companyId")) && r.userId.equals(b.getString("createUser"))))));
        routes.put("oa/business/myExamineList", r -> page(r, businessRows(examineList(r.userId, r.group))));
        routes.put("oa/business/myExamined", r -> page(r, businessRows(where("businesses",
                b -> r.group.equals(b.getString("companyId")) && b.getJSONArray("examined").contains(r.userId)))));
        routes.put("oa/business/getMyForwardList", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject m : massages(r.userId, r.group, "3", "1".equals(r.str("readStatus")) ? "2" : "1")) {
                JSONObject row = businessRow(find("businesses", "id", m.getString("businessId")));
                row.put("massageType", "3");
                row.put("massageStatus", m.getString("massageStatus"));
                rows.add(row);
            }
            return page(r, rows);
        });
        routes.put("oa/business/myForwardInfo/*", r -> {
            JSONObject b = find("businesses", "id", r.args.get(0));
            if (b == null) {
                return fail("审批单不存在", 404);
            }
            for (JSONObject m : massages(r.userId, r.group, "3", "")) {
                if (b.getString("id").equals(m.getString("businessId"))) {
                    m.put("massageStatus", "2");
                }
            }
            return ok(businessRow(b));
        });
        routes.put("oa/flowBusinessMassage/readAll", r -> {
            for (JSONObject m : massages(r.userId, r.group, r.str("massageType"), "1")) {
                m.put("massageStatus", "2");
            }
            return ok(null);
        });
        routes.put("oa/flowBusinessMassage/*", r -> {
            JSONObject m = find("massages", "id", r.args.get(0));
            if (m == null || !r.userId.equals(m.getString("userId"))) {
                return fail("消息不存在", 404);
            }
            m.put("massageStatus", r.str("massageStatus").isEmpty() ? "2" : r.str("massageStatus"));
            return ok(null);
        });
        routes.put("oa/business/pass/*/*", r -> {
            JSONObject b = find("businesses", "id", r.args.get(0));
            if (b == null) {
                return fail("审批单不存在", 404);
            }
            JSONArray examiners = b.getJSONArray("examiners");
            if (!r.args.get(1).equals(b.getString("nodeId")) || !examiners.contains(r.userId)) {
                return fail("当前节点无需您审批", 400);
            }
            examiners.remove(r.userId);
            b.getJSONArray("examined").add(r.userId);
            if (examiners.isEmpty()) {
                b.put("businessStatus", "4");
            }
            for (JSONObject m : where("massages", m -> r.userId.equals(m.getString("userId"))
                    && b.getString("id").equals(m.getString("businessId")) && "1".equals(m.getString("massageType")))) {
                m.put("massageStatus", "2");
            }
            addMassage(b.getString("id"), b.getString("createUser"), "2");
            return ok(businessRow(b));
        });

        // 考勤与版本
        routes.put("route-attendance/attendanceRecord/dir_record", this::dirRecord);
        routes.put("route-attendance/appVersion/lastVersion", r -> {
            JSONObject v = db.getJSONObject("appVersion");
            JSONObject f = find("files", "id", v.getString("file"));
            byte[] apk = fileData.get(f.getString("id"));
            JSONObject data = new JSONObject(true);
            data.put("appId", md5(apk));
            data.put("url", f.getString("path") != null ? f.getString("path") : f.getString("id"));
            data.put("version", v.getIntValue("version"));
            data.put("versionShow", v.getString("versionShow"));
            data.put("remark", v.getString("remark"));
            data.put("forceUp", v.getString("forceUp"));
            data.put("size", apk.length);
            return ok(data);
        });
    }

    private List<JSONObject> businessRows(List<JSONObject> businesses) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject b : businesses) {
            rows.add(businessRow(b));
        }
        return rows;
    }
}
