/*
 * The three server environments: test, production and backup.
 */
package cn.valsavel.utils.network.header;

/**
 * 服务器环境：测试、正式、备机
 */
public enum GJEnvironmentConfig {
    DEBUG,
    RELEASE,
    RESERVE
}
