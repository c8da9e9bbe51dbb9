/*
 * Periodically forces a remote config refresh while the app is in the foreground and no activity
 * duration is flagged. initAsync delays init by 10 s plus a random 0 to 300 s; init reads the
 * openTimeCheck switch, creates the handler and the task runnable, and starts the first countdown.
 * startTime posts the runnable after a random delay between two intervals read from the config
 * key, and each run reposts itself through startTime. setGatewayUpdateStatus and updateTimeTask
 * restart or cancel that countdown from outside. All of this shares static state, so scheduling
 * does nothing until init has created the handler.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadHandler;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeTask {
    private static final String DEFAULT_CONFIG = "{\"gatewayUpdateCheckInterval\":300000,\"localTaskCheckInterval\":5000,\"openTimeCheck\":true}";
    private static final int DELAY_TIME = 300000;
    private static final int INIT_RANDOM_TIME = 300000;
    private static final String KEY_GATEWAY_UPDATE_CHECK_TIME = "config.gateway_update_time_check";
    private static final String KEY_GATE_WAY_UPDATE_CHECK_INTERVAL = "gatewayUpdateCheckInterval";
    private static final String KEY_LOCAL_TASK_CHECK_INTERVAL = "localTaskCheckInterval";
    private static final String KEY_MMKV_HAS_INIT = "time_task_has_init";
    private static final String KEY_OPEN_TIME_CHECK = "openTimeCheck";
    private static final String KEY_REPORT_TYPE_CONFIG_CHECK_UPDATE = "config_check_update";
    private static final String TAG = "Apollo.TimeTask";
    /**
     * Config text that openTimeCheck was last parsed from; isOpenTimeCheck reparses only when the
     * current text differs.
     */
    private static String configData;
    private static long delayTime;
    private static String delayConfig;
    private static int gatewayUpdateMinInterval;
    /**
     * Time of the last reschedule accepted by setGatewayUpdateStatus, written while holding
     * object.
     */
    private static long lastUpdateTime;
    private static final int localTaskDefaultInterval = 5000;
    private static ThreadHandler mHandlerNew;
    private static Runnable mTaskRunnable;
    private static boolean openTimeCheck;
    private static boolean sIsActivityDuration;
    private static long startRandomTime;
    private static AtomicBoolean sHasInit = new AtomicBoolean(false);
    private static Object object = new Object();

    public void initAsync() {
        // The delay before init is 10 s plus this value, which is uniform in [0, 300000) ms.
        startRandomTime = (long) (Math.random() * 300000.0d);
        ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#initConfigAsync", new Runnable() {
            public void run() {
                TimeTask.this.init();
            }
        }, startRandomTime + 10000, TimeUnit.MILLISECONDS);
        Logger.info(TAG, "initAsync startRandomTime : " + startRandomTime);
    }

    private void init() {
        try {
            // With the switch off, the persisted flag is cleared and no handler is created, so
            // later startTime and updateTimeTask calls only log and return.
            if (!isOpenTimeCheck()) {
                Logger.warn(TAG, "init switch not open");
                ConfigInitializer.getInstance().putBoolean(KEY_MMKV_HAS_INIT, false);
                return;
            }
            // The flag defaults to true when unset; when the switch is enabled, this restores it
            // after an earlier disable.
            if (!ConfigInitializer.getInstance().getBoolean(KEY_MMKV_HAS_INIT, true)) {
                ConfigInitializer.getInstance().putBoolean(KEY_MMKV_HAS_INIT, true);
            }
            mHandlerNew = ThreadPoolManager.getInstance().newHandler(ThreadBiz.BS);
            mTaskRunnable = new Runnable() {
                public void run() {
                    // In the background with no activity duration, nothing runs and nothing is
                    // reposted, so the cycle stops until startTime is called again from
                    // setGatewayUpdateStatus or updateTimeTask(false).
                    if (!TimeTask.sIsActivityDuration && Foundation.getInstance().getAppTools().isForeground()) {
                        Logger.info(TimeTask.TAG, "init start check");
                        RemoteConfig.getInstance().forceUpdate();
                        HashMap dataMap = new HashMap();
                        SafeCalls.put((Map) dataMap, "type", (Object) TimeTask.KEY_REPORT_TYPE_CONFIG_CHECK_UPDATE);
                        HashMap tagMap = new HashMap();
                        SafeCalls.put((Map) tagMap, "type", (Object) "queryCvvRequest");
                        RemoteConfig.getProvider().onStatsReport(10880, tagMap, (Map<String, String>) dataMap, (Map<String, Long>) null);
                        // Reposting through startTime picks a fresh random delay and re-reads the
                        // config.
                        TimeTask.startTime();
                    } else if (TimeTask.sIsActivityDuration) {
                        Logger.info(TimeTask.TAG, "remove task");
                        TimeTask.removeCallback();
                    }
                }
            };
            startTime();
            // Reached only if nothing above threw; while it stays false, setGatewayUpdateStatus
            // never reschedules.
            sHasInit.compareAndSet(false, true);
        } catch (Exception e) {
            Logger.error(TAG, "init exception", e);
        }
    }

    private static void removeCallback() {
        mHandlerNew.removeCallbacks(mTaskRunnable);
    }

    private static boolean isHandlerEmpty() {
        return mHandlerNew == null;
    }

    private static synchronized void startTime() {
        synchronized (TimeTask.class) {
            long currentTimeMillis = System.currentTimeMillis();
            if (isHandlerEmpty()) {
                Logger.warn(TAG, "startTime mHandler is null");
                return;
            }
            // The pending run is removed before the early returns below, so a flagged activity
            // duration or a closed switch leaves nothing queued.
            removeCallback();
            if (sIsActivityDuration) {
                Logger.warn(TAG, "startTime sIsActivityDuration is on");
                return;
            }
            try {
                if (!isOpenTimeCheck()) {
                    Logger.warn(TAG, "startTime isOpenTimeCheck is closed");
                    return;
                }
                String config = RemoteConfig.getInstance().getStringOrDefault(KEY_GATEWAY_UPDATE_CHECK_TIME, DEFAULT_CONFIG);
                // delayTime is re-parsed only when the config text differs from the text it was
                // last parsed from.
                if (delayTime == 0 || !config.equals(delayConfig)) {
                    delayTime = (long) new JSONObject(config).optInt(KEY_GATE_WAY_UPDATE_CHECK_INTERVAL, DELAY_TIME);
                    delayConfig = config;
                }
                int minInterval = getGatewayUpdateMinInterval();
                // random delay between the minimum interval and delayTime
                long random = (long) (Math.random() * (delayTime - minInterval) + minInterval);
                // With the defaults, min 5000 and delayTime 300000, a Math.random() of 0.5 gives
                // 5000 + 0.5 * 295000 = 152500 ms.
                postDelay(random);
                Logger.info(TAG, "startTime delayTime: " + delayTime + " random time: " + random + " cost time: " + (System.currentTimeMillis() - currentTimeMillis));
            } catch (Exception e) {
                Logger.error(TAG, "getUpdateTaskInterval exception", e);
            }
        }
    }

    private static void postDelay(long delay) {
        mHandlerNew.postDelayed("RemoteConfig#postDelay", mTaskRunnable, delay);
    }

    public static void setGatewayUpdateStatus() {
        long currentTimeMillis = System.currentTimeMillis();
        // Every condition must hold: no activity duration, persisted flag set, init finished, more
        // than the min interval since the last accepted call, and main process. lastUpdateTime
        // starts at 0, so the first call passes the time test. Each accepted call restarts the
        // countdown, pushing the next forced update out by a new random delay.
        if (!sIsActivityDuration && ConfigInitializer.getInstance().getBoolean(KEY_MMKV_HAS_INIT, true) && sHasInit.get() && currentTimeMillis - lastUpdateTime > ((long) getGatewayUpdateMinInterval()) && ProcessUtils.isMainProcess()) {
            synchronized (object) {
                lastUpdateTime = currentTimeMillis;
            }
            startTime();
        }
    }

    private static int getGatewayUpdateMinInterval() {
        // Parsed once and then cached; unlike delayTime, it is not re-read when the config text
        // changes. A missing key or unparseable text gives 5000 ms.
        if (gatewayUpdateMinInterval == 0) {
            String config = RemoteConfig.getInstance().getStringOrDefault(KEY_GATEWAY_UPDATE_CHECK_TIME, DEFAULT_CONFIG);
            try {
                gatewayUpdateMinInterval = new JSONObject(config).optInt(KEY_LOCAL_TASK_CHECK_INTERVAL, 5000);
            } catch (JSONException e) {
                Logger.error(TAG, "getUpdateTaskInterval exception", e);
                gatewayUpdateMinInterval = 5000;
            }
        }
        return gatewayUpdateMinInterval;
    }

    public static void updateTimeTask(boolean isActivityDuration) {
        Logger.info(TAG, "updateTimeTask isActivityDuration: " + isActivityDuration);
        // Repeated values are ignored. Before init the handler is null, so only the flag is
        // stored; init's runnable and startTime then honour it.
        if (sIsActivityDuration == isActivityDuration) {
            Logger.warn(TAG, "updateTimeTask  isActivityDuration is equal current value");
            return;
        }
        sIsActivityDuration = isActivityDuration;
        if (isHandlerEmpty()) {
            Logger.warn(TAG, "updateTimeTask mHandler is null");
        } else if (isActivityDuration) {
            removeCallback();
        } else {
            startTime();
        }
    }

    public static boolean isOpenTimeCheck() {
        String config = RemoteConfig.getInstance().getStringOrDefault(KEY_GATEWAY_UPDATE_CHECK_TIME, DEFAULT_CONFIG);
        if (configData != null && SafeCalls.equals(configData, (Object) config)) {
            return openTimeCheck;
        }
        try {
            // A missing key reads as false, while DEFAULT_CONFIG, used when the key is unset, has
            // it true. A false result also clears the persisted flag, which blocks
            // setGatewayUpdateStatus.
            openTimeCheck = new JSONObject(config).optBoolean(KEY_OPEN_TIME_CHECK, false);
            Logger.info(TAG, "isOpenTimeCheck openTimeCheck: " + openTimeCheck);
            if (!openTimeCheck) {
                ConfigInitializer.getInstance().putBoolean(KEY_MMKV_HAS_INIT, false);
            }
            configData = config;
            return openTimeCheck;
        } catch (JSONException e) {
            // configData is left unchanged here, so bad text is parsed again on every call.
            Logger.error(TAG, "isOpenTimeCheck exception", e);
            return false;
        }
    }
}
