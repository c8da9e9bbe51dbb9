/*
 * Runs a repeating forced config update while the app is in the foreground, with each next run
 * posted after a random delay. initAsync schedules initTimeTask after a randomized start delay;
 * that sets up a worker handler and a self-reposting runnable and posts the first run. tryRunCheck
 * can restart the timer once init has finished and the local check interval has passed. All state
 * is static and shared, and both intervals and the on/off switch come from one JSON config value
 * whose parsed results are cached against its raw text.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeTaskScheduler {
    private static boolean inActivityDuration;
    private static boolean openTimeCheck;
    private static long lastCheckTime;
    private static PddHandler mHandler;

    private static Runnable updateTask;
    private static AtomicBoolean hasInit = new AtomicBoolean(false);
    private static Object lock = new Object();
    private static String cachedConfig;
    /**
     * Parsed once; the cached value is kept from the first non-zero result on.
     */
    private static int localIntervalMs;
    private static long updateIntervalMs; //更新网关时间间隔
    private static String intervalConfig;

    private static long randomStartDelay;

    public static void tryRunCheck() {
        long now = System.currentTimeMillis();
        // Acts only when no activity duration is marked and time_task_has_init is true, the
        // default; isOpenTimeCheck stores false there when the switch is off.
        if (!inActivityDuration && ConfigInitializer.getInstance().getBoolean("time_task_has_init", true)) {
            // 距上次自查已超过本地检查间隔
            if (hasInit.get() && now - lastCheckTime > getLocalIntervalMs() && ConfigUtils.isDebugEnabled()) {
                synchronized (lock) {
                    lastCheckTime = now;
                }
                // Restarting the timer discards any pending run and posts a fresh random delay.
                startTimer();
            }
        }
    }

    public static boolean isOpenTimeCheck() {
        String gatewayJson = RemoteConfig.getInstance().getStringOrDefault("config.gateway_update_time_check", "{\"gatewayUpdateCheckInterval\":300000,\"localTaskCheckInterval\":5000,\"openTimeCheck\":true}");

        // The parsed flag is reused while the config text is unchanged, and a new text is parsed
        // again. A parse failure returns false without updating cachedConfig, so the next call
        // tries the parse again.
        if (cachedConfig != null && NullSafeOps.safeStringEquals(cachedConfig, gatewayJson)) {
            return openTimeCheck;
        }

        try {
            JSONObject jsonObject = new JSONObject(gatewayJson);
            openTimeCheck = jsonObject.optBoolean("openTimeCheck", false);
            Logger.i("PinRC.TimeTask", "isOpenTimeCheck openTimeCheck: " + openTimeCheck);
            // Turning the switch off persists time_task_has_init=false, which stops tryRunCheck
            // from restarting the timer.
            if (!openTimeCheck) {
                ConfigInitializer.getInstance().putBoolean("time_task_has_init", false);
            }
            cachedConfig = gatewayJson;

            return openTimeCheck;
        } catch (JSONException e) {
            Logger.e("PinRC.TimeTask", "isOpenTimeCheck exception", e);
        }

        return false;
    }

    static void removeTask() {
        cancelTask();
    }

    /**
     * When the switch is open, marks time_task_has_init, takes a worker handler, builds the update
     * runnable and posts its first run, and only then sets hasInit so tryRunCheck can act. When
     * the switch is closed it stores false and returns with the handler still null, so later
     * startTimer calls return early.
     */
    private void initTimeTask() {
        try {
            if (!isOpenTimeCheck()) {
                Logger.w("PinRC.TimeTask", "init switch not open");
                ConfigInitializer.getInstance().putBoolean("time_task_has_init", false);
                return;
            }
            if (!ConfigInitializer.getInstance().getBoolean("time_task_has_init", true)) {
                ConfigInitializer.getInstance().putBoolean("time_task_has_init", true);
            }
            mHandler = ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS);
            updateTask = new Runnable() {
                @Override
                public void run() {
                    // Each run forces an update and re-arms itself only while the app is in the
                    // foreground; in the background with no activity duration it neither updates
                    // nor reposts, so the chain stops until something, such as tryRunCheck, calls
                    // startTimer again.
                    if (!inActivityDuration && Foundation.getInstance().getAppTools().isForeground()) {
                        Logger.i("PinRC.TimeTask", "init start check");
                        RemoteConfig.getInstance().forceUpdate();
                        HashMap<String, String> stringMap = new HashMap<>();
                        NullSafeOps.safeMapPut(stringMap, "type", "config_check_update");
                        HashMap<String, String> stringMap2 = new HashMap<>();
                        NullSafeOps.safeMapPut(stringMap2, "type", "queryCvvRequest");
                        RemoteConfig.getProvider().onStatsReport(10880L, stringMap2, stringMap, null);
                        startTimer();
                    } else if (inActivityDuration) {
                        Logger.i("PinRC.TimeTask", "remove task");
                        removeTask();
                    }
                }
            };
            startTimer();
            // Set only after the first post, so tryRunCheck does nothing until the handler and
            // runnable exist.
            hasInit.compareAndSet(false, true);
        } catch (Exception e) {
            Logger.e("PinRC.TimeTask", "init exception", e);
        }
    }

    private static void cancelTask() {
        mHandler.removeCallbacks(updateTask);
    }

    private static boolean isHandlerNull() {
        if (mHandler == null) {
            return true;
        }
        return false;
    }

    /**
     * 在本地检查间隔与网关更新间隔之间随机取延时，投递下一次更新任务
     */
    private static synchronized void startTimer() {
        long now = System.currentTimeMillis(), after = now;
        if (isHandlerNull()) {
            Logger.w("PinRC.TimeTask", "startTime mHandler is null");
            return;
        }
        // Any pending run is removed before a new one is posted, so repeated calls reschedule
        // instead of stacking runs; this also happens when the activity-duration check below
        // returns early.
        cancelTask();
        if (inActivityDuration) {
            Logger.w("PinRC.TimeTask", "startTime sIsActivityDuration is on");
            return;
        }
        try {
            if (!isOpenTimeCheck()) {
                Logger.w("PinRC.TimeTask", "startTime isOpenTimeCheck is closed");
                return;
            }

            String gatewayJson = RemoteConfig.getInstance().getStringOrDefault("config.gateway_update_time_check", "{\"gatewayUpdateCheckInterval\":300000,\"localTaskCheckInterval\":5000,\"openTimeCheck\":true}");
            // updateIntervalMs is re-parsed only when the config text differs from the text it
            // was last parsed from.
            if (updateIntervalMs == 0 || !gatewayJson.equals(intervalConfig)) {

                JSONObject jsonObject = new JSONObject(gatewayJson);
                // A missing gatewayUpdateCheckInterval falls back to 300000 ms.
                updateIntervalMs = jsonObject.optInt("gatewayUpdateCheckInterval", 300 * 1000);
                intervalConfig = gatewayJson;
            }
            int localTaskCheckIntervalTimeMs = getLocalIntervalMs();

            // The delay lies between the local interval (inclusive) and the update interval
            // (exclusive). With the default 5000 and 300000 it is 5000 + random × 295000, so a
            // draw of 0.5 gives 152500 ms.
            long randomTime = (long) (Math.random() * (updateIntervalMs - localTaskCheckIntervalTimeMs) + localTaskCheckIntervalTimeMs);
            postDelayedTask(randomTime);
            after = System.currentTimeMillis();
            Logger.i("PinRC.TimeTask", "startTime delayTime: " + updateIntervalMs + " random time: " + randomTime + " cost time: " + (after - now));
        } catch (Exception e) {
            Logger.e("PinRC.TimeTask", "getUpdateTaskInterval exception", e);
        }
    }

    private static void postDelayedTask(long randomTime) {
        mHandler.postDelayed("RemoteConfig#postDelay", updateTask, randomTime);
    }

    private static int getLocalIntervalMs() {
        // A value of 0, whether unset or read as 0 from the config, makes the next call parse
        // again; a parse error stores 5000.
        if (localIntervalMs == 0) {
            String gatewayJson = RemoteConfig.getInstance().getStringOrDefault("config.gateway_update_time_check", "{\"gatewayUpdateCheckInterval\":300000,\"localTaskCheckInterval\":5000,\"openTimeCheck\":true}");
            try {
                JSONObject jsonObject = new JSONObject(gatewayJson);
                localIntervalMs = jsonObject.optInt("localTaskCheckInterval", 5000);
            } catch (JSONException e) {
                Logger.e("PinRC.TimeTask", "getUpdateTaskInterval exception", e);
                localIntervalMs = 5 * 1000;
            }
        }
        return localIntervalMs;
    }


    public void initAsync() {
        // The first init runs 10 s plus a random 0 to 300 s after this call; for example a draw of
        // 0.2 gives 10000 + 60000 = 70000 ms.
        randomStartDelay = (long) (Math.random() * 300 * 1000);
        ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#initConfigAsync", new Runnable() {
            @Override
            public void run() {
                initTimeTask();
            }
        }, 10 * 1000 + randomStartDelay, TimeUnit.MILLISECONDS);
        Logger.i("PinRC.TimeTask", "initAsync startRandomTime : " + randomStartDelay);
    }

}
