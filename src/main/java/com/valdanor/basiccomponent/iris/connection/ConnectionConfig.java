/*
 * Holds the static connection settings ConnectionFactory reads when it builds its default client:
 * HTTP/2 off and a 10,000 ms connect timeout.
 */
package com.valdanor.basiccomponent.iris.connection;

/**
 * @Description OkDownload连接参数配置
 */
public class ConnectionConfig {

    private static boolean http2Enabled = false;
    private static volatile long connectTimeout = 10 * 1000;

    /**
     * http协议是否支持http2
     */
    public static boolean isHttp2Enabled() {
        return http2Enabled;
    }

    /**
     * 网络连接超时时间
     */
    public static long getConnectTimeout() {
        return connectTimeout;
    }
}
