/*
 * Exception carrying a numeric code for update check and download failures, including the
 * no-newer-version result. The message is the caller's text or, when that is null, a fixed text
 * for the code from defaultMessage.
 */
package cn.valsavel.utils.update;

/**
 * 检查更新或下载的错误，没有新版本也用它报告
 */
public class UpdateError extends Exception {

    public static final int UPDATE_NO_NEWER = 1002;
    public static final int CHECK_NO_WIFI = 2002;
    public static final int CHECK_NETWORK_IO = 2004;
    public static final int CHECK_HTTP_STATUS = 2005;
    public static final int CHECK_PARSE = 2006;
    public static final int DOWNLOAD_NETWORK_IO = 3001;
    public static final int DOWNLOAD_VERIFY = 3002;

    /**
     * UpdateAgent.onFailure logs this code. Codes starting with 2 are check failures and codes
     * starting with 3 are download failures, matching the constant names.
     */
    public final int code;

    public UpdateError(int code) {
        this(code, null);
    }

    public UpdateError(int code, String message) {
        super(message != null ? message : defaultMessage(code));
        this.code = code;
    }

    /**
     * Any code not listed falls through to the unknown-error text.
     */
    public static String defaultMessage(int code) {
        switch (code) {
            case UPDATE_NO_NEWER:
                return "已经是最新版本";
            case CHECK_NO_WIFI:
                return "查询更新失败：当前不是WiFi网络";
            case CHECK_NETWORK_IO:
                return "查询更新失败：网络异常";
            case CHECK_HTTP_STATUS:
                return "查询更新失败：服务器响应错误";
            case CHECK_PARSE:
                return "查询更新失败：数据解析错误";
            case DOWNLOAD_NETWORK_IO:
                return "下载失败：网络异常";
            case DOWNLOAD_VERIFY:
                return "下载失败：安装包校验错误";
            default:
                return "查询更新失败：未知错误";
        }
    }
}
