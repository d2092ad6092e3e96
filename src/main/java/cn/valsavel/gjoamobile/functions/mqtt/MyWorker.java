package cn.valsavel.gjoamobile.functions.mqtt;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.message.popup.MqttManager;

public class MyWorker extends Worker {
    /**
     * In seconds, like now; starting at 0 makes the first run in the process pass true. Kept on
     * the class, since WorkManager creates a new worker for each run.
     */
    public static long lastSyncTime = 0;

    public MyWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // 处理周期性任务
        long now = System.currentTimeMillis() / 1000;
        // An MQTT connection counts as logged in; without one, no heartbeat check runs.
        if (isLoggedIn(getApplicationContext())) {
            // 距上次记录超过30秒时传入true
            if (now - lastSyncTime > 30) {
                lastSyncTime = now;
                MqttManager.getInstance(getApplicationContext()).checkHeartbeat(true);
            } else {
                MqttManager.getInstance(getApplicationContext()).checkHeartbeat(false);
            }
        }
        // Returned in every case, so WorkManager never retries a run.
        return Result.success();
    }

    public final boolean isLoggedIn(Context context) {
        MqttManager mqttManager = MqttManager.getInstance(context);
        return mqttManager.isConnected();
    }
}
