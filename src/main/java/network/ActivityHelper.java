/*
 * Each public verb builds its RequestParams through newParams, which sets the full URL and the
 * token header. It then adds either a query string (queryParams) or a JSON body (jsonParams) and
 * hands the request to send. send passes it to xUtils, and the private ResultCallback turns the
 * response or the failure into one ResultBean. That bean reaches ApiCallback.deliver, which closes
 * any loading dialog before onResult runs. There is one shared instance; requests keep no state of
 * their own beyond their callback.
 */
package network;

import android.content.Context;

import app.config.ServerConfig;
import app.util.AppHelper;
import cn.valsavel.utils.network.entity.ResultBean;
import cn.valsavel.utils.util.model.UserBean;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 网络请求帮助类：请求发往 ServerConfig.gatewayUrl + path，带当前用户的
 * "Authorization: token_type access_token" 请求头；返回内容解析为 ResultBean，
 * 在主线程交给 ApiCallback（可为 null）。
 * GET / DELETE 的参数作为查询串（路径已带 ? 时以 & 连接），POST / PUT 的参数作为 JSON 请求体。
 */
public class ActivityHelper {

    private static ActivityHelper instance;

    /**
     * Lazily creates the single instance; the context argument does not take part in building it.
     */
    public static synchronized ActivityHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityHelper();
        }
        return instance;
    }

    /** GET */
    public void get(String path, Map<String, ?> params, ApiCallback callback) {
        send(HttpMethod.GET, queryParams(path, params), callback);
    }

    /** POST，JSON 请求体 */
    public void post(String path, Object body, ApiCallback callback) {
        send(HttpMethod.POST, jsonParams(path, body), callback);
    }

    /** PUT，JSON 请求体 */
    public void update(String path, Object body, ApiCallback callback) {
        send(HttpMethod.PUT, jsonParams(path, body), callback);
    }

    /** DELETE */
    public void delete(String path, Map<String, ?> params, ApiCallback callback) {
        send(HttpMethod.DELETE, queryParams(path, params), callback);
    }

    /** POST，JSON 请求体；headers 覆盖默认请求头 */
    public void requestWithHeaders(String path, Map<String, String> headers, Map<String, ?> params, ApiCallback callback) {
        // Headers are set after jsonParams has added the default Authorization header, so a
        // supplied Authorization value replaces it. headers must not be null, because its entry
        // set is iterated.
        RequestParams requestParams = jsonParams(path, params);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            requestParams.setHeader(header.getKey(), header.getValue());
        }
        send(HttpMethod.POST, requestParams, callback);
    }

    /** 上传文件：multipart POST，字段名 file */
    public void upload(String path, File file, ApiCallback callback) {
        RequestParams requestParams = newParams(path);
        // Multipart must be enabled before the file is added, so the file goes out as a form part
        // rather than a JSON body.
        requestParams.setMultipart(true);
        requestParams.addBodyParameter("file", file);
        send(HttpMethod.POST, requestParams, callback);
    }

    private RequestParams newParams(String path) {
        // The path is appended to gatewayUrl as is, so it must not repeat the gateway prefix.
        RequestParams requestParams = new RequestParams(ServerConfig.getInstance().gatewayUrl + path);
        UserBean user = AppHelper.getCurrentUser();
        // No header is sent when there is no user or no access token, so such requests go out
        // unauthenticated.
        if (user != null && user.access_token != null) {
            requestParams.setHeader("Authorization", user.token_type + " " + user.access_token);
        }
        return requestParams;
    }

    private RequestParams queryParams(String path, Map<String, ?> params) {
        RequestParams requestParams = newParams(path);
        // A null map sends the request with no parameters.
        if (params != null) {
            for (Map.Entry<String, ?> param : params.entrySet()) {
                requestParams.addQueryStringParameter(param.getKey(), param.getValue());
            }
        }
        return requestParams;
    }

    private RequestParams jsonParams(String path, Object body) {
        RequestParams requestParams = newParams(path);
        requestParams.setAsJsonContent(true);
        // The body object is serialised by fastjson; any object it can serialise, including a Map,
        // is accepted.
        requestParams.setBodyContent(JSON.toJSONString(body));
        return requestParams;
    }

    private void send(HttpMethod method, RequestParams requestParams, ApiCallback callback) {
        // Every request gets a fresh ResultCallback wrapping the caller's ApiCallback, so
        // concurrent requests never share callback state.
        x.http().request(method, requestParams, new ResultCallback(callback));
    }

    /** xUtils 回调在主线程执行；传输或解析失败时交付 success=false 及 msg */
    private static class ResultCallback implements Callback.CommonCallback<String> {

        private final ApiCallback callback;

        ResultCallback(ApiCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(String result) {
            ResultBean bean;
            try {
                // A malformed body throws here and is caught, so a bad response reaches the caller
                // as a failed ResultBean instead of crashing.
                bean = JSON.parseObject(result, ResultBean.class);
            } catch (RuntimeException e) {
                bean = null;
            }
            // Covers both a parse exception and a parse that yields null: the caller always
            // receives a non-null bean, carrying only the parse-failure message.
            if (bean == null) {
                bean = new ResultBean();
                bean.msg = "数据解析失败";
            }
            if (callback != null) {
                callback.deliver(bean);
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // isOnCallback：异常出自 onResult 本身，结果已交付过
            if (isOnCallback || callback == null) {
                // Skipped when the exception came from inside our own onSuccess handling, so
                // onResult is not called twice for one request.
                return;
            }
            ResultBean bean = new ResultBean();
            bean.msg = "网络请求失败：" + ex.getMessage();
            // HTTP status failures keep their status code in bean.code; other transport errors
            // leave code at its default.
            if (ex instanceof HttpException) {
                bean.code = ((HttpException) ex).getCode();
            }
            callback.deliver(bean);
        }

        /**
         * A cancelled request delivers nothing, so onResult is not called for it.
         */
        @Override
        public void onCancelled(CancelledException cex) {
        }

        @Override
        public void onFinished() {
        }
    }
}
