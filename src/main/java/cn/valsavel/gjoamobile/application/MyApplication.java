/*
 * Application entry point that holds app-wide state and sets up the third-party services. onCreate
 * initialises xUtils and runs initApp only when the "protocolPop" preference holds a positive
 * value. initApp then sets up FlutterBoost, crash handling, activity tracking, Baidu location, a
 * periodic WorkManager job, the xUtils database, login state, the server environment and JPush, in
 * that order. A lifecycle callback keeps the activities list in creation order, and
 * getTopActivity, findBaseActivity and exitApp read that list.
 */
package cn.valsavel.gjoamobile.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;

import app.config.ServerConfig;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;
import lifecycle.ActivityLifecycleAdapter;
import app.message.popup.MqttManager;
import monitor.ActivityMonitor;
import app.flutter.routing.PageRouter;
import app.util.AppHelper;
import app.util.CrashHandler;

import cn.valsavel.gjoamobile.flutter.BaseFlutterBoostActivity;
import cn.valsavel.gjoamobile.functions.attendance.check.CheckInManager;
import cn.valsavel.gjoamobile.functions.mqtt.MyWorker;
import cn.valsavel.utils.baseactivity.GJBaseActivity;
import cn.valsavel.utils.network.header.GJEnvironmentConfig;
import cn.valsavel.utils.util.model.UserBean;
import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tencent.bugly.crashreport.CrashReport;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class MyApplication extends Application implements androidx.work.Configuration.Provider {
    //添加一个集合，记录启动的活动
    public List<Activity> activities = Collections.synchronizedList(new ArrayList<Activity>());
    /**
     * This is assigned in onCreate, so both static getters return null if called before onCreate
     * runs.
     */
    public static MyApplication instance;
    /**
     * This becomes true in initApp only when a stored user is flagged logged in and "TempPD" is
     * non-empty, or through setLoggedIn. It decides whether ActivityMonitor starts when an
     * activity becomes visible.
     */
    public boolean loggedIn;
    /**
     * 百度定位
     */
    public LocationClient locationClient = null;
    public ListenerRemover nativeEventRemover;

    public static MyApplication getInstance() {
        return instance;
    }
    public static MyApplication getApplicationInstance() {
        return instance;
    }
    public Bitmap avatar;
    //获取Activity的集合
    public List<Activity> getActivityList(){return  activities;}

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res != null) {
            Configuration config = res.getConfiguration();
            if (config.fontScale != 1) {
                config.fontScale = 1;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
        return res;
    }

    /**
     * updateBadgeNumber adds this to unreadAlerts and unreadBadge, so values 2, 1 and 3 give a
     * launcher badge of 6.
     */
    public int unreadPushCount = 0;
    
    public int unreadAlerts = 0;
    public int unreadBadge = 0;
    /**
     * This stays null until initApp opens the "sytr" database, and it stays null if x.getDb
     * throws.
     */
    public DbManager dbManager;
    public DbManager getDbManager(){return dbManager;}
    public String pendingGroupId = "";

    /**
     * The client must exist before configureLocation runs, because configureLocation skips
     * setLocOption when locationClient is null. Any exception is caught and dropped, which leaves
     * locationClient null so startLocation does nothing.
     */
    private void initLocation(){
        LocationClient.setAgreePrivacy(true);
        try {
            locationClient = new LocationClient(getApplicationContext());
            //声明LocationClient类
            configureLocation();
            locationClient.registerLocationListener(new LocationReceiver(this));
        }catch (Exception e){
            String code = e.getLocalizedMessage();
        }
    }

    public final void initLocationAsync(){
        Thread thread = new Thread();
        initLocation();
        thread.start();
    }

    /**
     * x.Ext.init must run before any xUtils call, such as x.getDb in initApp. A missing
     * "protocolPop" value reads as -1, so no SDK or tracking is set up until a positive value has
     * been stored.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        x.Ext.init(this);
        x.Ext.setDebug(false);
        SharedPreferences preferences = getSharedPreferences("protocolPop", Context.MODE_PRIVATE);
        int pop = preferences.getInt("protocolPop", -1);
        if(pop>0) {
            initApp();
        }
    }

    /**
     * Each call registers both lifecycle callbacks again and replaces the activities list, so it
     * should run once per process. setLoggedIn runs before initPush, which reads the same stored
     * user.
     */
    public void initApp(){
        FlutterBoost.instance().setup(this, new PageRouter(), MyApplication::onEngineStarted);

        /**
         * 异常捕捉
         */
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance());
        //初始化数组
        activities= Collections.synchronizedList(new ArrayList<Activity>());

        //注册activity生命周期监听，监听页面的启动与销毁
        registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                super.onActivityCreated(activity, savedInstanceState);
                //当activity启动的时候，将activity添加到集合中
                String name = activity.getLocalClassName();
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);
                //当activity销毁的时候，将activity从集合中移除
                activities.remove(activity);
            }
        });
        /**
         * 注册activity页面监听
         */
        registerActivityCallbacks();

        // This creates and configures the location client but does not start it; startLocation
        // does that. The KEEP policy below leaves an already enqueued "MyWorker" job in place
        // across launches.
        initLocationAsync();
        // 定时检查消息连接的心跳（WorkManager 的最短周期为 15 分钟）
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("MyWorker", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(MyWorker.class, 15, TimeUnit.MINUTES).build());
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);

        //获取数据库管理器
        DbManager.DaoConfig dbConfig = new DbManager.DaoConfig()
                .setDbName("sytr")// 创建数据库的名称
                .setDbVersion(2)  // 数据库版本号
                .setDbUpgradeListener((dbUtils, oVersion, nVersion) -> {
                    upgradeDb(dbUtils,oVersion,nVersion);

                })
                .setAllowTransaction(true);
        // Database version 2 makes xUtils call upgradeDb when an existing database is at a lower
        // version. A failure leaves dbManager null.
        try {
            dbManager=  x.getDb(dbConfig);
        } catch (DbException e) {
            e.printStackTrace();
        }
        //判断是否登录
        UserBean currentUser = AppHelper.getCurrentUser();

        SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
        // Both conditions are needed: the stored user must be flagged logged in and a non-empty
        // "TempPD" must be saved.
        if(currentUser!=null&&currentUser.isLogin&&sp.getString("TempPD","").length()>0){
            setLoggedIn(true);
        }
        // The stored string is compared with the enum's toString. Any value other than DEBUG or
        // RESERVE, including the default, selects RELEASE.
        GJEnvironmentConfig current = GJEnvironmentConfig.RELEASE;
        String envStr = sp.getString("environment", current.toString());
        if(envStr.equals(GJEnvironmentConfig.DEBUG.toString())){
            current =GJEnvironmentConfig.DEBUG;
            ServerConfig.getInstance().setEnvironment(current);
        }else if(envStr.equals(GJEnvironmentConfig.RESERVE.toString())){
            current =GJEnvironmentConfig.RESERVE;
            ServerConfig.getInstance().setEnvironment(current);
        }else {
            current =GJEnvironmentConfig.RELEASE;
            ServerConfig.getInstance().setEnvironment(current);
        }
        //初始化推送功能
        initPush();
    }
    /**
     * This runs only when moving up from a version below 2; for example, 1 to 2 adds the columns
     * and 2 to 2 does nothing. The three ALTERs share one transaction, so if any one throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back all of them. The exception
     * is printed and not rethrown.
     */
    public static void upgradeDb(DbManager dbManager, int oldVersion, int newVersion) throws DbException {
        //老版本升级到新版本
        if (newVersion > oldVersion && oldVersion < 2) {
            try {
                dbManager.getDatabase().beginTransaction();
                dbManager.execNonQuery("ALTER TABLE pp_user ADD COLUMN   companyGroup   TEXT DEFAULT NULL");
                dbManager.execNonQuery("ALTER TABLE pp_user ADD COLUMN   auth   TEXT DEFAULT NULL");
                dbManager.execNonQuery("ALTER TABLE pp_user ADD COLUMN   currentAuths   TEXT DEFAULT NULL");
                dbManager.getDatabase().setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                e.toString();
            } finally {
                dbManager.getDatabase().endTransaction();
            }
        }
    }

    /**
     * 初始化定位配置
     */
    public final void configureLocation(){
        // It asks for an address, high accuracy and bd09ll coordinates, with a 3000 ms scan span
        // and a Wi-Fi cache timeout of 5*60*1000 = 300000 ms. The options are applied only if the
        // client already exists.
        LocationClientOption mOption = new LocationClientOption();
        mOption.setIsNeedAddress(true);
        mOption.setNeedNewVersionRgc(true);
        //设置locationMode，高精度模式
        mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //设置定位的坐标系类型，bd09ll 百度经纬度坐标
        mOption.setCoorType("bd09ll");
        mOption.setFirstLocType(LocationClientOption.FirstLocType.ACCURACY_IN_FIRST_LOC);
        mOption.setScanSpan(3000);//设置发起定位请求的间隔，ms
        mOption.setOpenGnss(true);
        mOption.setLocationNotify(true);
        mOption.setIgnoreKillProcess(false);
        mOption.SetIgnoreCacheException(false);
        mOption.setWifiCacheTimeOut(5*60*1000);//时间单位毫秒
        mOption.setEnableSimulateGnss(false);
        mOption.setNeedNewVersionRgc(true);
        if (locationClient != null) {
            locationClient.setLocOption(mOption);
        }

    }

    /**
     * 初始化极光推送
     */
    public final void initPush() {
        // Collection consent is granted before JPushInterface.init. An alias equal to the user id,
        // with sequence 1, is set only when a stored user with a non-empty id exists.
        JCollectionAuth.setAuth(this,true);
        JPushInterface.setDebugMode(true);
        // 初始化 JPush
        JPushInterface.init(this);
        UserBean currentUser = AppHelper.getCurrentUser();
        if(currentUser!=null&&currentUser.userId.length()>0) {
            JPushInterface.setAlias(this, 1, currentUser.userId);
        }
    }

    /***
     * 注册activity页面监听
     */
    public final void registerActivityCallbacks() {
        // Only onActivityStarted does any work; the other callbacks are empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
            @Override
            public void onActivityStarted(Activity activity) {//当前Activity可见
                // Whenever any activity becomes visible, this refreshes MQTT for non-Flutter
                // pages, asks CheckInManager to refresh, and starts ActivityMonitor with 0L only
                // while logged in.
                String name = String.valueOf(activity);
                if(!(activity instanceof BaseFlutterBoostActivity)){
                    MqttManager.getInstance(activity).refresh("");
                }
                CheckInManager.getInstance(MyApplication.getInstance()).refreshIfReady();
                if (loggedIn){
                    ActivityMonitor.getInstance(activity).start(0L);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {//当前Activity处于前台
            }


            @Override
            public void onActivityPaused(Activity activity) {//当前Activity处于后台
            }

            @Override
            public void onActivityStopped(Activity activity) {//当前Activity不可见
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }
    //退出应用
    public void exitApp() {
        // Each tracked activity is finished and removed, then System.exit(0) ends the process, so
        // nothing after this call runs.
        Iterator<Activity> iterator = activities.iterator();
        String size = activities.size()+"";//获得activity大小
        while (iterator.hasNext()) {
            iterator.next().finish();
            iterator.remove();
        }
        activities.clear();
        System.exit(0);
    }
    //找到当前ACTIVITY
    public Activity getTopActivity() {
        // This returns the most recently created activity that has not been destroyed, or null
        // when none is tracked.
        Activity top = null;
        if (activities != null && activities.size() > 0) {
            top = activities.get(activities.size() - 1);
        }
        return top;
    }

    //返回当前根界面
    public Activity findBaseActivity() {
        if (activities != null && activities.size() > 0) {
            for (int i = 0; i < activities.size(); i++) {
                Activity activity = activities.get(i);
                // 第一个GJBaseActivity即为根界面
                if (activity instanceof GJBaseActivity) {
                    return activity;
                }
            }
        }

        // This is reached when no tracked activity is a GJBaseActivity.
        return null;
    }

    /**
     * The avatar is stored per user under "headImg&" plus the user id, so user id u1 reads
     * "headImg&u1". It returns "" when no user is stored or no value is saved.
     */
    public String getHeadImg(){
        String headImg="";
        UserBean currentUser = AppHelper.getCurrentUser();

        if(currentUser!=null) {
            SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
            headImg= sp.getString("headImg&"+ currentUser.userId,"");
        }
        return headImg;
    }
    /**
     * Without a stored user this does nothing. apply writes the value asynchronously.
     */
    public void setHeadImg(String headImg) {
        UserBean currentUser = AppHelper.getCurrentUser();
        if(currentUser!=null) {
            SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
            sp.edit().putString("headImg&"+ currentUser.userId,headImg).apply();
        }
    }

    /**
     * Clearing the flag also saves isLogin=false on the stored user, so the next initApp will not
     * restore the login. Setting it only changes the in-memory flag.
     */
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        if(!loggedIn){
            UserBean currentUser = AppHelper.getCurrentUser();
            if(currentUser!=null){
                currentUser.isLogin= loggedIn;
                AppHelper.updateInDb(currentUser);
            }

        }
    }
    public void updateBadgeNumber () {
        JPushInterface.setBadgeNumber(this,unreadBadge+ unreadPushCount + unreadAlerts);
    }


    /**
     * Registered with FlutterBoost in initApp; nothing is done once the engine has started.
     */
    public static void onEngineStarted(FlutterEngine engine) {
    }
    /**
     * This does nothing if initLocation has not run or failed. Since LocationReceiver stops the
     * client after each result, each new reading needs another call.
     */
    public void startLocation() {
        if(locationClient!=null)
        locationClient.start();
    }
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * WorkManager 在首次使用时按此配置初始化
     */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        // This returns the builder's default configuration, with no custom worker factory or
        // executor.
        return new androidx.work.Configuration.Builder().build();
    }
}
