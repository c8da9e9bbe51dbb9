package com.valdanor.station.startup;

import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.startup2.ColdStartConfigHolder;

/**
 * The startup stage timeouts, from the cold-start config store, which is written while the app runs
 * and read at the next start.
 */
public class StationStartupHelper {

    private static final long DEFAULT_COMPLETE_TIMEOUT = 10_000L;
    private static final long DEFAULT_IDLE_TIMEOUT = 15_000L;
    private static final long DEFAULT_USER_IDLE_TIMEOUT = 30_000L;

    private static long completeTimeoutMillis = DEFAULT_COMPLETE_TIMEOUT;
    private static long idleTimeoutMillis = DEFAULT_IDLE_TIMEOUT;
    private static long userIdleTimeoutMillis = DEFAULT_USER_IDLE_TIMEOUT;

    /** Opens the store early so that init() finds it loaded. */
    public static void preload() {
        ColdStartConfigHolder.getConfig();
    }

    public static void init() {
        KvStore store = ColdStartConfigHolder.getConfig();
        completeTimeoutMillis = store.getLong("startup_complete_timeout", DEFAULT_COMPLETE_TIMEOUT);
        idleTimeoutMillis = store.getLong("startup_idle_timeout", DEFAULT_IDLE_TIMEOUT);
        userIdleTimeoutMillis = store.getLong("startup_user_idle_timeout", DEFAULT_USER_IDLE_TIMEOUT);
    }

    public static long getCompleteTimeoutMillis() {
        return completeTimeoutMillis;
    }

    public static long getIdleTimeoutMillis() {
        return idleTimeoutMillis;
    }

    public static long getUserIdleTimeoutMillis() {
        return userIdleTimeoutMillis;
    }
}
