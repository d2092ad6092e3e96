/*
 * Holds the four server URLs the app uses (gateway, base server, OA app and TCP) in one lazily
 * created shared object. The URLs are empty strings until setEnvironment stores an environment and
 * applyEnvironment fills them from it. isDebug answers from the stored environment alone.
 */
package app.config;

import cn.valsavel.utils.network.header.GJEnvironmentConfig;

public class ServerConfig {

    public String gatewayUrl = "";
    public String serverUrl = "";
    public String oaAppUrl = "";
    public String tcpUrl = "";
    public static ServerConfig instance;
    public GJEnvironmentConfig environment;

    /**
     * The first call creates the object while the class lock is held, so concurrent first calls
     * through this method make only one instance.
     */
    public static synchronized ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig();
        }
        return instance;
    }

    /**
     * A null environment makes the switch throw NullPointerException. An environment not listed
     * here leaves the previous URLs unchanged. The system property oa.server ("http://host:port")
     * with oa.mqtt ("tcp://host:port") names a server that replaces all four URLs.
     */
    public final void applyEnvironment() {
        switch (environment) {
            case DEBUG:
                gatewayUrl = "http://203.0.113.10:21201/gateway/";
                serverUrl = "http://203.0.113.10:21201";
                oaAppUrl = "http://203.0.113.10:21201/oaApp/";
                tcpUrl = "tcp://203.0.113.10:21202";
                break;
            case RELEASE:
                gatewayUrl = "https://portal.example/gateway/";
                serverUrl = "https://portal.example";
                oaAppUrl = "https://portal.example/oaApp/";
                tcpUrl = "tcp://portal.example:21401";
                break;
            case RESERVE:
                //备机
                gatewayUrl = "http://203.0.113.10:12501/gateway/";
                serverUrl = "http://203.0.113.10:12501";
                oaAppUrl = "http://203.0.113.10:12501/oaApp/";
                tcpUrl = "tcp://203.0.113.10:12502";
                break;
        }
        // 本机的服务替身（系统属性 oa.server / oa.mqtt）优先于以上地址
        String local = System.getProperty("oa.server");
        if (local != null && !local.isEmpty()) {
            gatewayUrl = local + "/gateway/";
            serverUrl = local;
            oaAppUrl = local + "/oaApp/";
            // Without oa.mqtt, tcpUrl keeps the value the switch gave it.
            tcpUrl = System.getProperty("oa.mqtt", tcpUrl);
        }
    }

    public void setEnvironment(GJEnvironmentConfig environment) {
        // The field must be set first because applyEnvironment reads it.
        this.environment = environment;
        applyEnvironment();
    }

    public boolean isDebug() {
        // A null environment gives false.
        return this.environment == GJEnvironmentConfig.DEBUG;
    }

}
