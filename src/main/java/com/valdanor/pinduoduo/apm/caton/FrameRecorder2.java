/*
 * Records frame timing for the app through one shared instance that hands all per-frame and
 * activity-lifecycle decisions to a FrameStrategy chosen once at construction. The strategy drives
 * sampling by calling scheduleFrame and cancelFrame. Each Choreographer frame calls
 * strategy.onFrame and then reposts the callback, so sampling continues until cancelFrame removes
 * it. Registering the first FpsListener also subscribes to activity pause and resume events, which
 * the strategy uses to start and stop recording. Results reach listeners through notifyCallbacks,
 * and getOtherData merges listener data with config extras for reports.
 */
package com.valdanor.pinduoduo.apm.caton;

import android.app.Activity;
import android.view.Choreographer;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.caton.listener.FpsListener;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ActivityLifecycleAdapter;
import com.valdanor.pinduoduo.apm.common.protocol.ProtocolConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class FrameRecorder2 {

    private static final String TAG = "Papm.Caton.FrameRecorder";

    /**
     * Listener set, also used as the lock for registration, notification and data collection;
     * being a HashSet, registering the same listener twice keeps one entry.
     */
    private Set<FpsListener> callbacks = new HashSet<FpsListener>();
    // 策略
    private FrameStrategy strategy;

    /**
     * Keeps the lifecycle listener from being added more than once; read and written only under
     * the callbacks lock.
     */
    private boolean started = false;

    //收集activity
    private ActivityLifecycleAdapter activityCallback = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityPaused(Activity activity) {
            strategy.onPaused(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            strategy.onResumed(activity);
        }
    };

    private Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            strategy.onFrame(frameTimeNanos);
            // Reposting from inside the callback keeps a continuous per-frame chain, because a
            // posted Choreographer callback runs only once.
            scheduleFrame();
        }
    };

    /**
     * volatile so the unlocked first read in getInstance sees a fully constructed object published
     * by another thread.
     */
    private volatile static FrameRecorder2 instance;

    public static FrameRecorder2 getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (FrameRecorder2.class) {
            if (instance != null) {
                return instance;
            }
            instance = new FrameRecorder2();
        }
        return instance;
    }

    /**
     * The strategy is picked from the protocol flag and bound right away, so it holds this
     * recorder for its scheduleFrame, cancelFrame and notifyCallbacks calls.
     */
    private FrameRecorder2() {

        if (ProtocolConfig.getInstance().useFpsMonitor()) {
            strategy = new FpsMonitor();
        } else {
            strategy = new ReleaseFrameRecorderStrategy();
        }
        strategy.bind(this);
    }

    /**
     * Called only from registerCallback under the callbacks lock, so lifecycle hooks start with
     * the first listener and the started flag blocks a second add.
     */
    private void registerActivityCallbackOnce() {
        if (started) {
            return;
        }
        PapmContext.getInstance().addLifecycleListener(activityCallback);
        started = true;
    }


    /**
     * 订阅Choreographer插帧
     */
    void scheduleFrame() {
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    /**
     * 取消订阅choreographer插帧
     */
    void cancelFrame() {
        Choreographer.getInstance().removeFrameCallback(frameCallback);
    }

    void registerCallback(FpsListener callback) {
        Log2.debug(TAG, "FrameRecorder registerFrameRecorderCallback: " + callback);
        synchronized (callbacks) {
            callbacks.add(callback);
            registerActivityCallbackOnce();
        }
    }

    void notifyCallbacks(FpsAndDropFrameInfo fpsAndDropFrameInfo) {
        synchronized (callbacks) {
            // Iterates a snapshot copy, so a listener that registers another listener on this
            // thread during the callback cannot disturb the loop; each listener's exception is
            // caught so the rest still receive the info.
            ArrayList<FpsListener> childList = new ArrayList<>(callbacks);
            for (int index = NullSafeOps.safeListSize(childList) - 1; index >= 0; index--) {
                FpsListener callback = (FpsListener) NullSafeOps.safeListGet(childList, index);
                try {
                    Log2.debug(TAG, "notifyFrameRecorderCallbacks callback: " + callback);
                    callback.onFpsAndDropFrame(fpsAndDropFrameInfo);
                } catch (Throwable t) {
                    Log2.error(TAG, "notifyFrameRecorderCallbacks error.", t);
                }
            }
        }
    }

    /**
     * Merges maps from every listener, then the plugin config's extra info; on duplicate keys the
     * later put wins, so config values override listener values.
     */
    Map<String, String> getOtherData() {
        Map<String, String> info = new HashMap<>();
        synchronized (callbacks) {
            ArrayList<FpsListener> childList = new ArrayList<>(callbacks);
            for (int index = NullSafeOps.safeListSize(childList) - 1; index >= 0; index--) {
                FpsListener callback = (FpsListener) NullSafeOps.safeListGet(childList, index);
                try {
                    Map<String, String> data = callback.getOtherData();
                    if (data != null) {
                        info.putAll(data);
                    }
                } catch (Throwable t) {
                    Log2.error(TAG, "getOtherData error.", t);
                }
            }
        }

        // A null config skips the extras and returns only the listener data.
        if (CatonPlugin.getInstance().getConfig() != null) {
            Map<String, String> configInfo = CatonPlugin.getInstance().getConfig().getExtraInfo(true);
            if (configInfo != null && !configInfo.isEmpty()) {
                info.putAll(configInfo);
            }
        }
        return info;
    }
}
