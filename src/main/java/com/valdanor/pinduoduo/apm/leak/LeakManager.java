/*
 * Holds, for the whole process, the leak config and the listener taken from it, which
 * HprofArchiver and other classes read through the getters. init stores both and starts the leak
 * detector and the VSS peek helper.
 */
package com.valdanor.pinduoduo.apm.leak;

import android.os.Build;

import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.leak.callback.LeakConfig;
import com.valdanor.pinduoduo.apm.leak.callback.LeakListener;
import com.valdanor.pinduoduo.apm.leak.peek.VssPeekHelper;

public final class LeakManager {
    private volatile static LeakManager instance;
    /**
     * Both fields stay null until init succeeds. Callers such as HprofArchiver check them for null
     * before use.
     */
    private LeakConfig pluginCallback;
    private LeakListener leakObserver;

    private LeakManager() {

    }

    /**
     * Double-checked locking; instance is volatile so that other threads see a fully built object.
     */
    public static LeakManager getInstance() {
        if (instance == null) {
            synchronized (LeakManager.class) {
                if (instance == null) {
                    instance = new LeakManager();
                }
            }
        }
        return instance;
    }

    public void init(LeakConfig callback) {
        try {
            // Below API 21, and also when the callback is null, init stores nothing and starts
            // nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Log2.info("Papm.Leak.Detector", "sdk version < 21, return.");
                return;
            }

            if (callback == null) {
                Log2.verbose("Papm.Leak.Detector", "init leakPluginCallback is null!");
                return;
            }

            pluginCallback = callback;
            LeakListener observer = callback.getEventListener();
            leakObserver = observer;

            // The fields are already set here, so if either start call throws they keep their
            // values while the error is only logged.
            LeakDetector.getInstance().start(callback);

            VssPeekHelper.getInstance().start();
        } catch (Exception e) {
            Log2.errorWithCause("Papm.Leak.Detector", "LeakPlugin init error!", e);
        }
    }

    public LeakListener getLeakObserver() {
        return leakObserver;
    }

    public LeakConfig getPluginCallback() {
        return pluginCallback;
    }
}
