package com.valdanor.basiccomponent.iris.config;

/**
 * Connection settings the download report carries.
 */
public class IrisConfig {

    /**
     * Read timeout of the download clients (ConnectionFactory sets none, so OkHttp's default).
     */
    public static long getReadTimeoutInternal() {
        return 10_000L;
    }
}
