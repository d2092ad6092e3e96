/*
 * Runs the app's update check against a JSON endpoint through a shared singleton. init stores the
 * context and endpoint and sets the shared UpdateConfig flags (debug on, dialog off); it must run
 * before checkUpdate, which reads both fields. checkUpdate plugs a custom checker and parser into
 * an UpdateConfig builder. The checker fetches the server response and passes the raw JSON text to
 * the callback, and the parser later reads that same text into an UpdateInfo. Failures are
 * reported twice: to the update callback as an UpdateError and to the caller's UpdateListener as a
 * message.
 */
package cn.valsavel.utils.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import cn.valsavel.utils.network.entity.ResultBean;

import updater.UpdateCallback;
import updater.UpdateChecker;
import listener.UpdateListener;
import updater.UpdateParser;
import updater.UpdateUtils;

import app.util.AppHelper;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateHelper {
    public Context context;
    /**
     * Created eagerly; getInstance returns this same object.
     */
    public static UpdateHelper instance = new UpdateHelper();
    public String url;
    /**
     * Written as a side effect of each successful parse, so it stays null until one check has been
     * parsed.
     */
    public String appId;

    public void init(Context context, String url) {
        this.context = context;
        this.url = url;
        UpdateConfig.setDebug(true);
        UpdateConfig.setShowDialog(false);
    }

    /**
     * isSilent is inverted into the builder's showDialog. The builder's 3-second throttle applies,
     * so a repeat call inside that window does nothing and the listener is not notified. The
     * listener receives only errors from this method.
     */
    public void checkUpdate(boolean isSilent, int notificationId, final UpdateListener listener) {
        UpdateConfig.newBuilder(context)
                .setChecker(new UpdateChecker() {
                    @Override
                    public void check(UpdateCallback callback, String url) {
                        HttpURLConnection connection = null;
                        try {
                            String checkUrl;
                            if (url.contains("?")) {
                                checkUrl = url + "&pkgName=" + context.getPackageName();
                            } else {
                                checkUrl = url + "?pkgName=" + context.getPackageName();
                            }
                            checkUrl += "&appVersion=" + AppHelper.getVersionName(context);

                            connection = (HttpURLConnection) new URL(checkUrl).openConnection();


                            connection.setRequestProperty("Accept", "application/json");
                            // Authenticates as the current user by sending their stored
                            // access_token as a Bearer token.
                            connection.setRequestProperty("Authorization", "Bearer " + AppHelper.getCurrentUser().access_token);

                            connection.connect();

                            // Only HTTP 200 is read. Any other status is reported as
                            // CHECK_HTTP_STATUS, with the numeric code as the message.
                            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                String result = UpdateUtils.readStream(connection.getInputStream());
                                ResultBean resultBean = JSON.parseObject(result, ResultBean.class);
                                if (resultBean.success) {
                                    Object data = resultBean.data;
                                    if (data != null) {
                                        // data arrives from fastjson as a generic object, so it is
                                        // re-serialised and parsed again to get a typed
                                        // UpdateEntity. Both appId and url must be non-empty for
                                        // the check to pass.
                                        UpdateEntity entity = JSON.parseObject(JSON.toJSONString(data), UpdateEntity.class);
                                        if (!TextUtils.isEmpty(entity.appId) && !TextUtils.isEmpty(entity.url)) {
                                            // The whole response envelope is passed on, not just
                                            // data, because the parser unwraps it again.
                                            callback.setInfo(result);
                                        } else {
                                            callback.setError(new UpdateError(UpdateError.CHECK_PARSE, "更新所需信息不完整" + connection.getResponseCode()));
                                            if (listener != null) {
                                                listener.onError("更新所需信息不完整");
                                            }
                                        }
                                    } else {
                                        callback.setError(new UpdateError(UpdateError.CHECK_PARSE, "没有获取到升级信息" + connection.getResponseCode()));
                                        if (listener != null) {
                                            listener.onError("没有获取到升级信息");
                                        }
                                    }
                                } else {
                                    // The server reported failure, so its own msg is passed
                                    // through with error code 2001.
                                    callback.setError(new UpdateError(2001, resultBean.msg));
                                    if (listener != null) {
                                        listener.onError(resultBean.msg);
                                    }
                                }
                            } else {
                                callback.setError(new UpdateError(UpdateError.CHECK_HTTP_STATUS, connection.getResponseCode() + ""));
                                if (listener != null) {
                                    listener.onError("update error");
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            callback.setError(new UpdateError(UpdateError.CHECK_NETWORK_IO));
                            if (listener != null) {
                                listener.onError("查询更新失败：网络异常");
                            }
                        } finally {
                            // Runs on every path once a connection was opened, including error
                            // paths.
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    }
                })
                .setUrl(url)
                .setShowDialog(!isSilent)
                .setNotificationId(notificationId)
                .setParser(new UpdateParser() {
                    @Override
                    public UpdateInfo parse(String source) throws Exception {
                        // Stays 0 if the package lookup fails, so any server version above 0 then
                        // counts as an update.
                        int currentVersionCode = 0;

                        try {
                            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            currentVersionCode = packageInfo.versionCode;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        UpdateInfo updateInfo = new UpdateInfo();

                        //从source中解析出需要的下载信息
                        ResultBean resultBean = JSON.parseObject(source, ResultBean.class);
                        Object data = resultBean.data;
                        UpdateEntity entity = JSON.parseObject(JSON.toJSONString(data), UpdateEntity.class);

                        // Stores the server's appId on the helper for later use.
                        appId = entity.appId;

                        //提供版本号
                        int versionCode = entity.version;

                        // Compares integer version codes: installed 12 against server 13 gives
                        // true, while an equal or lower server code gives false.
                        updateInfo.hasUpdate = currentVersionCode < versionCode;
                        updateInfo.updateContent = entity.remark;
                        updateInfo.versionCode = versionCode;
                        updateInfo.versionName = entity.versionShow;
                        updateInfo.url = AppHelper.resolveFileUrl(entity.url);
                        updateInfo.md5 = entity.appId;
                        // The update is forced only when forceUp is exactly the string "1"; null
                        // or any other value is not forced.
                        updateInfo.isForce = "1".equals(entity.forceUp);
                        // These two flags are fixed to false whatever the server sends.
                        updateInfo.isIgnorable = false;
                        updateInfo.isSilent = false;
                        return updateInfo;
                    }
                }).check();
    }

    public static UpdateHelper getInstance() {
        return instance;
    }
}
