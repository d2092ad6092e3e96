/*
 * Keeps process-wide update settings in static fields and hands out builders that assemble and
 * start an update check. newBuilder initialises UpdateUtils with the context and copies the static
 * showDialog flag into the new builder. Because of that, setShowDialog must run before newBuilder
 * to have any effect. The builder collects an optional checker, parser, URL and flags, and check()
 * turns them into an UpdateAgent and starts it. appName and appKey are read only when the builder
 * has no URL of its own.
 */
package cn.valsavel.utils.update;

import android.content.Context;
import android.text.TextUtils;

import updater.DefaultChecker;
import updater.DownloadListener;
import updater.FailureListener;
import updater.UpdateChecker;
import updater.UpdateDownloader;
import updater.UpdateParser;
import updater.UpdatePrompter;
import updater.UpdateUtils;

/**
 * 集成更新组件配置
 */
public class UpdateConfig {
    /**
     * Default copied into each builder at newBuilder time; changing it later does not affect
     * builders that already exist.
     */
    public static boolean showDialog;
    public static String appName, appKey;

    public static UpdateBuilder newBuilder(Context context) {
        UpdateUtils.init(context);
        return new UpdateBuilder(context)
                .setShowDialog(showDialog);
    }

    public static String getAppName() {
        return appName;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setDebug(boolean debug) {
        UpdateUtils.debug = debug;
    }

    public static void setShowDialog(boolean isShow) {
        showDialog = isShow;
    }

    public static class UpdateBuilder {
        public Context context;
        public UpdateChecker checker;
        public UpdateParser parser;
        public UpdateDownloader downloader;
        public UpdatePrompter prompter;
        public DownloadListener downloadListener, notificationListener;
        public FailureListener failureListener;
        public String url;
        public byte[] signature;
        public boolean showDialog;
        public boolean wifiOnly;
        public int notificationId = 0;

        /**
         * Static, so one throttle timestamp is shared by every builder in the process rather than
         * kept per instance.
         */
        public static long lastCheckTime = 0;

        public UpdateBuilder(Context context) {
            this.context = context;
        }

        /**
         * A call within 3000 ms of the last accepted call returns silently: an accepted call at
         * t=1000 followed by one at t=3500 drops the second. The time is recorded before any work
         * runs, so an accepted call that later fails still blocks the next 3 seconds.
         */
        public void check() {
            long now = System.currentTimeMillis();
            if (now - lastCheckTime < 3000) {
                return;
            }
            lastCheckTime = now;
            // When url is null or empty, the URL is built from the static app name and key.
            if (TextUtils.isEmpty(url)) {
                url = UpdateUtils.buildUrl(context, getAppName(), getAppKey());
            }
            UpdateAgent update = new UpdateAgent(context, url, showDialog, wifiOnly, notificationId);
            if (notificationListener != null) {
                update.setOnNotificationDownloadListener(notificationListener);
            }
            if (downloadListener != null) {
                update.setOnDownloadListener(downloadListener);
            }
            if (failureListener != null) {
                update.setOnFailureListener(failureListener);
            }
            // Without a custom checker, a DefaultChecker built from signature is installed, so
            // signature only matters in that case. Parser, downloader and prompter are set only
            // when non-null and are otherwise left to UpdateAgent.
            if (checker != null) {
                update.setChecker(checker);
            } else {
                update.setChecker(new DefaultChecker(signature));
            }
            if (parser != null) {
                update.setParser(parser);
            }
            if (downloader != null) {
                update.setDownloader(downloader);
            }
            if (prompter != null) {
                update.setPrompter(prompter);
            }
            // All listeners and strategies must be attached before this call, which starts the
            // check.
            update.check();
        }

        public UpdateBuilder setChecker(UpdateChecker checker) {
            this.checker = checker;
            return this;
        }

        public UpdateBuilder setShowDialog(boolean showDialog) {
            this.showDialog = showDialog;
            return this;
        }

        public UpdateBuilder setNotificationId(int id) {
            this.notificationId = id;
            return this;
        }

        public UpdateBuilder setParser(UpdateParser parser) {
            this.parser = parser;
            return this;
        }

        public UpdateBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public UpdateBuilder setWifiOnly(boolean wifiOnly) {
            this.wifiOnly = wifiOnly;
            return this;
        }
    }
}
