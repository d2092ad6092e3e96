/*
 * Checks that one ServerConfig, switched in turn to the release, reserve and debug environments,
 * rewrites its URL fields and its debug flag on each switch. The reserve case is the one where all
 * four URLs are compared. The debug flag is checked as false for release and true for debug.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.valsavel.utils.network.header.GJEnvironmentConfig;
import org.junit.Test;

public class ServerConfigTest {

    @Test
    public void environmentSwitchSetsAllFourUrls() {
        // a test run before this one may have pointed the app at the local server
        System.clearProperty("oa.server");
        System.clearProperty("oa.mqtt");
        ServerConfig config = new ServerConfig();
        config.setEnvironment(GJEnvironmentConfig.RELEASE);
        assertEquals("https://portal.example/gateway/", config.gatewayUrl);
        assertEquals("tcp://portal.example:21401", config.tcpUrl);
        assertFalse(config.isDebug());

        config.setEnvironment(GJEnvironmentConfig.RESERVE);
        assertEquals("http://203.0.113.10:12501/gateway/", config.gatewayUrl);
        assertEquals("http://203.0.113.10:12501", config.serverUrl);
        assertEquals("http://203.0.113.10:12501/oaApp/", config.oaAppUrl);
        assertEquals("tcp://203.0.113.10:12502", config.tcpUrl);

        config.setEnvironment(GJEnvironmentConfig.DEBUG);
        assertEquals("http://203.0.113.10:21201/gateway/", config.gatewayUrl);
        assertTrue(config.isDebug());
    }
}
