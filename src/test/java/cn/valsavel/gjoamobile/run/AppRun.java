package cn.valsavel.gjoamobile.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.work.impl.WorkManagerImpl;

import app.message.popup.MessagePopup;
import app.message.popup.MqttManager;
import app.util.HexMd5;
import app.util.PasswordCipher;

import chat.storage.ChatDatabaseHelper;
import chat.storage.ChatGroupDao;
import chat.storage.ChatMessageDao;
import chat.storage.ChatUserDao;

import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.gjoamobile.functions.attendance.check.CheckInManager;
import cn.valsavel.gjoamobile.functions.mqtt.MyWorker;
import cn.valsavel.utils.util.model.UserBean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import monitor.ActivityMonitor;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.xutils.DbManager;
import org.xutils.x;

import server.OaServer;

import work.core.SessionManager;

/**
 * Runs the app under Robolectric as a phone would, against the server replacement (stubs/server)
 * on a free 127.0.0.1 port: start from the manifest's launcher activity, follow the activities it
 * starts, read what a screen shows and save it as a PNG (the test class needs
 * GraphicsMode NATIVE for that). Used by the start command (StartApp) and the tests.
 */
public final class AppRun {
    private static OaServer server;

    private AppRun() {
    }

    /** The server replacement, started once on a free port; the app is pointed at it. */
    public static synchronized OaServer server() throws Exception {
        if (server == null) {
            server = OaServer.start(0);
        }
        server.useForApp();
        return server;
    }

    /**
     * Before each run: the process-wide singletons of the previous test's application go (a phone
     * starts a new process), and the app points at the server.
     */
    public static OaServer freshStart() throws Exception {
        if (MqttManager.instance != null) {
            // Paho 1.2.5 can wait for ever when a disconnect meets a connect still starting up:
            // the previous process's client is let go after a bounded wait
            Thread stop = new Thread(MqttManager.instance::stopMqtt);
            stop.setDaemon(true);
            stop.start();
            stop.join(5000);
            MqttManager.instance = null;
        }
        ActivityMonitor.instance = null;
        SessionManager.instance = null;
        CheckInManager.instance = null;
        // the chat store, the banner and WorkManager of the previous application
        if (ChatDatabaseHelper.instance != null) {
            ChatDatabaseHelper.instance.close();
        }
        ChatDatabaseHelper.instance = null;
        ChatGroupDao.instance = null;
        ChatMessageDao.instance = null;
        ChatUserDao.instance = null;
        MessagePopup.instance = null;
        MyWorker.lastSyncTime = 0;
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        forgetFileProviderPaths();
        return server();
    }

    /** FileProvider keeps the paths of the previous test's directories in a static cache. */
    public static void forgetFileProviderPaths() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    public static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * What an earlier sign-in leaves on the phone (consent given, the user from auth/form saved
     * in pp_user with isLogin, TempPD), then the process start that finds it
     * (MyApplication.onCreate).
     */
    public static UserBean startSignedIn(String username, String password) throws Exception {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", PasswordCipher.encrypt(password));
        JSONObject reply = JSON.parseObject(post(server().baseUrl() + "/gateway/auth/form", body.toJSONString()));
        if (!reply.getBooleanValue("success")) {
            throw new IllegalStateException("sign-in refused: " + reply.getString("msg"));
        }
        JSONObject data = reply.getJSONObject("data");
        JSONObject user = data.getJSONObject("user");
        user.put("auth", data.getJSONObject("auth").toJSONString());
        user.put("currentAuths", data.getJSONObject("currentAuths").toJSONString());
        user.put("access_token", data.getString("token"));
        user.put("group", data.getString("group"));
        user.remove("id");
        UserBean bean = JSON.parseObject(user.toJSONString(), UserBean.class);
        if (bean.token_type == null || bean.token_type.isEmpty()) {
            bean.token_type = "Bearer";
        }
        bean.isLogin = true;

        Context context = app();
        context.getSharedPreferences("protocolPop", Context.MODE_PRIVATE).edit().putInt("protocolPop", 1).commit();
        context.getSharedPreferences("login", Context.MODE_PRIVATE).edit()
                .putString("username", username).putString("TempPD", HexMd5.md5(password)).commit();
        DbManager db = x.getDb(new DbManager.DaoConfig().setDbName("sytr").setDbVersion(2));
        db.save(bean);
        app().onCreate();
        return bean;
    }

    private static String post(String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The activity the manifest names MAIN/LAUNCHER, started as the launcher starts it. */
    public static Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        main.setClassName(app(), found.get(0).activityInfo.name);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return launch(main);
    }

    /** Creates, starts, resumes and shows the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread (and lets other threads work) until the condition holds. */
    public static void await(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main thread and the app's other threads run for a while. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** The next activity the app starts (within the timeout), or an AssertionError. */
    public static Intent awaitStarted(long timeoutMs) {
        Intent[] next = new Intent[1];
        await("an activity to start", () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }

    /** The next page the app opens; permission prompts that the tabs behind ask for meanwhile are passed over. */
    public static Intent nextPage(long timeoutMs) {
        Intent intent;
        do {
            intent = awaitStarted(timeoutMs);
        } while ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /** Waits for the next started activity and opens it. */
    public static Activity follow(long timeoutMs) {
        return launch(awaitStarted(timeoutMs));
    }

    /** The dialogs showing now, oldest first. */
    public static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                showing.add(d);
            }
        }
        return showing;
    }

    /** The visible texts under a view (an empty field shows its hint in brackets). */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            String text = t.getText() == null ? "" : t.getText().toString().trim();
            if (!text.isEmpty()) {
                out.add(text);
            } else if (view instanceof EditText && t.getHint() != null && t.getHint().length() > 0) {
                out.add("[" + t.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** The texts of the activity and of the dialogs shown over it. */
    public static List<String> screenTexts(Activity activity) {
        List<String> out = texts(activity.getWindow().getDecorView());
        for (Dialog d : dialogs()) {
            out.add("|");
            out.addAll(texts(d.getWindow().getDecorView()));
        }
        return out;
    }

    /**
     * Draws the activity with its dialogs over it (dimmed behind them, centred) into
     * target/screens/NAME.png.
     */
    public static File snapshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        for (Dialog d : dialogs()) {
            View dv = d.getWindow().getDecorView();
            if (dv.getWidth() == 0) {
                dv.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
                dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
            }
            canvas.drawColor(0x66000000);
            canvas.save();
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Prints what the screen shows and saves its PNG. */
    public static void show(Activity activity, String name) throws Exception {
        File png = snapshot(activity, name);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ") -> " + png.getPath());
        for (String t : screenTexts(activity)) {
            System.out.println("   " + t);
        }
    }
}
