/*
 * Starts the secure SDK at most once per process, and only after the first-launch check passes.
 * ensureInit logs its caller and enters the synchronized doInit, which returns early on first
 * launch. Otherwise doInit claims initStarted and runs SecureInitTask.init on the application
 * while timing it. initDone is set only after that call returns, and isInitialized reports it.
 */
package com.valdanor.station.securesdk;

import android.app.PddActivityThread;
import android.os.SystemClock;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.station.util.StartupUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * simple init secure sdk
 */
public class SafeSecureInit {
    private static final String tag = "Secure.SafeSecure";
    private static final AtomicBoolean initStarted = new AtomicBoolean(false);
    private static final AtomicBoolean initDone = new AtomicBoolean(false);

    public static boolean isInitialized() {
        return initDone.get();
    }

    /**
     * 初始化 secure sdk
     */
    public static void ensureInit(String from) {
        Logger.i(tag, "ensureInit, from: " + from);
        doInit();
    }

    private static synchronized void doInit() {
        // Returning here leaves initStarted false, so a later ensureInit can still start the SDK
        // once this check passes.
        if (StartupUtils.isFirstLaunch(PddActivityThread.getApplication())) {
            PLog.i(tag, "doInit but not agree privacy");
            return;
        }
        // doInit is synchronized, so the separate get and set cannot let two threads both start
        // init.
        if (!initStarted.get()) {
            initStarted.set(true);
            Logger.i(tag, "doInit: begin");
            initSecureSdk();
        }
    }

    /**
     * 初始化 secure sdk
     */
    private static void initSecureSdk() {
        Logger.i(tag, "initSecureSdk, begin");
        // Elapsed realtime is used for timing, so the logged cost in milliseconds is unaffected by
        // wall-clock changes.
        long start = SystemClock.elapsedRealtime();
        doInitSecureSdk();
        initDone.set(true);
        Logger.i(tag, "initSecureSdk, cost: " + (SystemClock.elapsedRealtime() - start));
    }

    private static void doInitSecureSdk() {
        Logger.i(tag, "doInitSecureSdk, begin secure init");
        new SecureInitTask().init(PddActivityThread.getApplication());
    }
}
