/*
 * Runs one update check and install. check fetches version data off the main thread through the
 * pluggable checker, which reports back through setInfo or setError, then parses the text into
 * UpdateInfo. onChecked runs on the main thread: it turns an error or no newer version into
 * onFailure, runs update directly for a silent update, and otherwise hands off to the prompter.
 * update reuses a cached APK whose MD5 matches, or downloads it with progress shown in a dialog or
 * notification, verifies the MD5, and starts the system installer. Callers can swap the checker,
 * parser, downloader, prompter and listeners before check.
 */
package cn.valsavel.utils.update;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;

import updater.DefaultChecker;
import updater.DownloadListener;
import updater.FailureListener;
import updater.UpdateCallback;
import updater.UpdateChecker;
import updater.UpdateDownloader;
import updater.UpdateParser;
import updater.UpdatePrompter;
import updater.UpdateUtils;

/**
 * 一次检查更新：后台查询并解析；有新版本时提示，下载安装包（显示进度，校验 MD5）后交给系统安装。
 * 失败和“已经是最新版本”交给 FailureListener，默认在手动检查时 Toast 出来。
 */
public class UpdateAgent implements UpdateCallback {

    /**
     * Shows dialogs, so it must be an activity context when the default prompter or the manual
     * progress dialog is used.
     */
    public Context context;
    public String url;
    /**
     * True for a user-started check: failures are toasted and download progress uses a dialog.
     * False keeps failures silent and shows progress in the notification.
     */
    public boolean isManual;
    public boolean isWifiOnly;
    /**
     * Notification id used for the background download progress.
     */
    public int notifyId;

    /**
     * Raw response text set by the checker through setInfo and read by the parser.
     */
    public String source;
    /**
     * Set by the checker through setError. A non-null value skips parsing and is reported by
     * onChecked.
     */
    public UpdateError error;
    public UpdateInfo info;

    /**
     * check passes this agent as the UpdateCallback, and the results are read back from source and
     * error afterwards.
     */
    public UpdateChecker checker = new DefaultChecker(null);
    /**
     * Maps the response text onto UpdateInfo fields with fastjson. An exception becomes
     * CHECK_PARSE in check.
     */
    public UpdateParser parser = source -> JSON.parseObject(source, UpdateInfo.class);
    public UpdateDownloader downloader = UpdateUtils::download;
    /**
     * The default prompt is showUpdateDialog, which calls update on confirm.
     */
    public UpdatePrompter prompter = this::showUpdateDialog;
    public DownloadListener downloadListener = new DialogDownloadListener();
    public DownloadListener notificationListener = new NotificationDownloadListener();
    /**
     * The default failure handling is showFailure, which toasts only for manual checks.
     */
    public FailureListener failureListener = this::showFailure;

    public UpdateAgent(Context context, String url, boolean isManual, boolean isWifiOnly, int notifyId) {
        this.context = context;
        this.url = url;
        this.isManual = isManual;
        this.isWifiOnly = isWifiOnly;
        this.notifyId = notifyId;
    }

    public void check() {
        // A WiFi-only check off WiFi fails with CHECK_NO_WIFI before any request.
        if (isWifiOnly && !UpdateUtils.isWifi(context)) {
            onFailure(new UpdateError(UpdateError.CHECK_NO_WIFI));
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                checker.check(UpdateAgent.this, url);
                // Parsing runs only when the checker set no error.
                if (error == null) {
                    try {
                        info = parser.parse(source);
                    } catch (Exception e) {
                        // Any parser exception, including malformed JSON, is reported as
                        // CHECK_PARSE instead of escaping the background thread.
                        error = new UpdateError(UpdateError.CHECK_PARSE);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread, so the prompter and the failure toast can touch the UI.
                onChecked();
            }
        }.execute();
    }

    public final void onChecked() {
        if (error != null) {
            onFailure(error);
        } else if (info == null || !info.hasUpdate) {
            onFailure(new UpdateError(UpdateError.UPDATE_NO_NEWER));
        } else if (info.isSilent) {
            update();
        } else {
            prompter.prompt(this);
        }
    }

    @Override
    public void setInfo(String source) {
        this.source = source;
    }

    @Override
    public void setError(UpdateError error) {
        this.error = error;
    }

    public UpdateInfo getInfo() {
        return info;
    }

    /** 下载（已下载且校验通过的直接用）并安装 */
    public void update() {
        // The file is named after the expected MD5, so an earlier download of the same package is
        // found at the same path. For example, md5 "ab12" gives cacheDir/ab12.apk.
        final File apk = new File(UpdateUtils.cacheDir, info.md5 + ".apk");
        if (matchesMd5(apk)) {
            install(apk);
            return;
        }
        // The progress UI follows isManual: a dialog for a manual check, a notification otherwise.
        final DownloadListener listener = isManual ? downloadListener : notificationListener;
        listener.onStart();
        new AsyncTask<Void, Integer, UpdateError>() {
            @Override
            protected UpdateError doInBackground(Void... params) {
                try {
                    // The downloader's progress is forwarded through publishProgress so the chosen
                    // listener gets it on the main thread. Start and finish are handled outside
                    // this call.
                    downloader.download(info.url, apk, new DownloadListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onProgress(int progress) {
                            publishProgress(progress);
                        }

                        @Override
                        public void onFinish() {
                        }
                    });
                } catch (IOException e) {
                    // Partial files are deleted on an IO failure and on an MD5 mismatch, so only
                    // verified files stay at the MD5 path.
                    apk.delete();
                    return new UpdateError(UpdateError.DOWNLOAD_NETWORK_IO);
                }
                if (!matchesMd5(apk)) {
                    apk.delete();
                    return new UpdateError(UpdateError.DOWNLOAD_VERIFY);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                listener.onProgress(values[0]);
            }

            @Override
            protected void onPostExecute(UpdateError result) {
                // The progress UI is closed before either outcome, failure report or installer
                // launch.
                listener.onFinish();
                if (result != null) {
                    onFailure(result);
                } else {
                    install(apk);
                }
            }
        }.execute();
    }

    public final boolean matchesMd5(File apk) {
        String md5 = UpdateUtils.md5(apk);
        // The match ignores case. A null md5 from UpdateUtils counts as no match, so update
        // downloads again.
        return md5 != null && md5.equalsIgnoreCase(info.md5);
    }

    /** 通过 包名.updatefileprovider 把安装包交给系统安装器 */
    public void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        // From Android 7 (N), file URIs cannot be handed to other apps, so a content URI from the
        // updatefileprovider authority is used and read permission is granted to the installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".updatefileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets the install start even when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public final void onFailure(UpdateError error) {
        // Logged only when UpdateUtils.debug is on; the listener is called either way.
        if (UpdateUtils.debug) {
            Log.d("UpdateAgent", error.code + " " + error.getMessage());
        }
        failureListener.onFailure(error);
    }

    public final void showFailure(UpdateError error) {
        if (isManual) {
            Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** 新版本对话框：强制更新时只有“确定”且不能取消 */
    public final void showUpdateDialog(UpdateAgent agent) {
        UpdateInfo info = agent.getInfo();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("应用更新")
                .setMessage("最新版本：" + info.versionName + "\n\n" + (info.updateContent == null ? "" : info.updateContent))
                .setCancelable(!info.isForce)
                .setPositiveButton(info.isForce ? "确定" : "立即更新", (dialog, which) -> agent.update());
        if (!info.isForce) {
            builder.setNegativeButton("以后再说", null);
        }
        builder.show();
    }

    /**
     * These setters replace the defaults. Call them before check or update for them to take
     * effect.
     */
    public void setOnNotificationDownloadListener(DownloadListener listener) {
        this.notificationListener = listener;
    }

    public void setOnDownloadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }

    public void setOnFailureListener(FailureListener listener) {
        this.failureListener = listener;
    }

    public void setChecker(UpdateChecker checker) {
        this.checker = checker;
    }

    public void setParser(UpdateParser parser) {
        this.parser = parser;
    }

    public void setDownloader(UpdateDownloader downloader) {
        this.downloader = downloader;
    }

    public void setPrompter(UpdatePrompter prompter) {
        this.prompter = prompter;
    }

    /** 手动检查时的下载进度对话框 */
    public class DialogDownloadListener implements DownloadListener {
        /**
         * Created in onStart; onProgress and onFinish assume onStart ran first.
         */
        public ProgressDialog dialog;

        @Override
        public void onStart() {
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage("下载中...");
            // With max 100 and no cancel, progress values are shown as percentages of a dialog the
            // user cannot dismiss.
            dialog.setMax(100);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        public void onProgress(int progress) {
            dialog.setProgress(progress);
        }

        @Override
        public void onFinish() {
            dialog.dismiss();
        }
    }

    /** 后台检查时在通知栏（notifyId）显示下载进度 */
    public class NotificationDownloadListener implements DownloadListener {
        public NotificationManager manager;
        public Notification.Builder builder;

        @Override
        public void onStart() {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android O and later need a channel. Re-creating the "update" channel on each
                // start does not add a second one.
                manager.createNotificationChannel(new NotificationChannel("update", "应用更新", NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(context, "update");
            } else {
                builder = new Notification.Builder(context);
            }
            builder.setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .setOngoing(true);
            // Posts the ongoing notification at 0% right away.
            onProgress(0);
        }

        @Override
        public void onProgress(int progress) {
            // Re-posts under the same notifyId, so the single notification updates. For example,
            // 45 shows 45% in the text and a 45-of-100 bar.
            manager.notify(notifyId, builder.setContentText("下载中..." + progress + "%").setProgress(100, progress, false).build());
        }

        @Override
        public void onFinish() {
            // Cancelling removes the ongoing notification, which the user could not swipe away.
            manager.cancel(notifyId);
        }
    }
}
