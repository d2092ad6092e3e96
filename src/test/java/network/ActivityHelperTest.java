package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import app.util.AppHelper;
import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.utils.network.entity.ResultBean;
import cn.valsavel.utils.util.model.UserBean;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityHelperTest {

    private HttpServer server;
    private ActivityHelper helper;
    private final Map<String, String> seen = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gateway/", exchange -> {
            seen.put("method", exchange.getRequestMethod());
            seen.put("query", exchange.getRequestURI().getRawQuery());
            seen.put("auth", exchange.getRequestHeaders().getFirst("Authorization"));
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean broken = exchange.getRequestURI().getPath().endsWith("broken");
            byte[] reply = (broken ? "ERROR_500" : "{\"success\":true,\"totalRecords\":7}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // the setting that initApp reads when it picks the environment
        System.setProperty("oa.server", "http://127.0.0.1:" + server.getAddress().getPort());
        System.setProperty("oa.mqtt", cn.valsavel.gjoamobile.run.AppRun.server().tcpUrl());
        MyApplication.getApplicationInstance().initApp();
        helper = ActivityHelper.getInstance(MyApplication.getApplicationInstance());
    }

    @After
    public void tearDown() {
        System.clearProperty("oa.server");
        System.clearProperty("oa.mqtt");
        server.stop(0);
    }

    /** Waits for the callback, which must arrive on the main thread. */
    private ResultBean await(Call call) throws InterruptedException {
        ResultBean[] result = new ResultBean[1];
        boolean[] onMainThread = new boolean[1];
        call.send(new ApiCallback(MyApplication.getApplicationInstance(), false) {
            @Override
            public void onResult(ResultBean bean) {
                onMainThread[0] = Looper.myLooper() == Looper.getMainLooper();
                result[0] = bean;
            }
        });
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(result[0]);
        assertTrue(onMainThread[0]);
        return result[0];
    }

    private interface Call {
        void send(ApiCallback callback);
    }

    @Test
    public void requestsCarryTokenQueryAndJsonBody() throws Exception {
        UserBean user = new UserBean();
        user.userId = "u1";
        user.token_type = "Bearer";
        user.access_token = "t0k";
        AppHelper.saveToDb(user);

        Map<String, Object> params = new HashMap<>();
        params.put("readStatus", 0);
        ResultBean bean = await(cb -> helper.get("oa/platform/examine/list?type=2", params, cb));
        assertTrue(bean.success);
        assertEquals(7, bean.totalRecords);
        assertEquals("GET", seen.get("method"));
        assertEquals("type=2&readStatus=0", seen.get("query"));
        assertEquals("Bearer t0k", seen.get("auth"));

        Map<String, Object> body = new HashMap<>();
        body.put("group", "g1");
        await(cb -> helper.post("auth/choice", body, cb));
        assertEquals("POST", seen.get("method"));
        assertEquals("{\"group\":\"g1\"}", seen.get("body"));
    }

    @Test
    public void failuresArriveAsUnsuccessfulResults() throws Exception {
        ResultBean unparsable = await(cb -> helper.get("broken", null, cb));
        assertFalse(unparsable.success);
        assertNotNull(unparsable.msg);

        server.stop(0);
        ResultBean unreachable = await(cb -> helper.get("anything", null, cb));
        assertFalse(unreachable.success);
        assertNotNull(unreachable.msg);
    }
}
