/*
 * Turns experiment and flow-control settings into boolean switches. The four thread-pool flags are
 * read once, when the class loads, and never change afterwards. isABWithMemCache remembers the
 * first answer for each key, while isAB reads the live value on every call. Values go through
 * Boolean.parseBoolean, so anything other than "true" in any letter case reads as false.
 */
package tv.danmaku.ijk.media.player.util;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.common.AbTestManager;
import com.valdanor.pdd_av_foundation.common.ExpConfigManager;

import java.util.concurrent.ConcurrentHashMap;

public class InnerPlayerGreyUtil {
    public static final String TAG = "InnerPlayerGreyUtil";
    public static final String ENABLE_START_ON_PREPARED = "ab_enable_start_on_prepared_5850";
    public static final String ENABLE_NEW_STOP_STRATEGY = "ab_enable_new_stop_strategy_5870";

    /**
     * Evaluated during class initialisation. A later change to the experiment value is not seen
     * until the process restarts.
     */
    private static final boolean ENABLE_USE_NEW_THREADPOOL_CREATE_HANDLERTHREAD = Boolean.parseBoolean(ExpConfigManager.getInstance().getExpValue("ab_use_new_threadpool_handlerthread_5950", "false"));

    private static final boolean ENABLE_USE_NEW_THREADPOOL_COMPUTETASK = Boolean.parseBoolean(ExpConfigManager.getInstance().getExpValue("ab_use_new_threadpool_computetask_5950", "false"));

    private static final boolean ENABLE_USE_NEW_THREADPOOL_UITASK = Boolean.parseBoolean(ExpConfigManager.getInstance().getExpValue("ab_use_new_threadpool_uitask_5950", "false"));

    private static final boolean ENABLE_USE_NEW_THREADPOOL_NEWHANDLER = Boolean.parseBoolean(ExpConfigManager.getInstance().getExpValue("ab_use_new_threadpool_newhandler_5950", "false"));

    public static final String AB_PLAYER_MESSAGE_DRIVE_PLAY_POSITION = "ab_player_enable_message_drive_play_position_0585";

    /**
     * Holds the first boolean resolved for each key. After that, a call with a different default
     * still gets the cached value, so the first caller's default wins.
     */
    private static ConcurrentHashMap<String, Boolean> sABMap = new ConcurrentHashMap<>();

    public static boolean isFlowControl(String flowControlKey, boolean defaultFlowControlValue) {
        // This one key always reports true without consulting the manager, whatever default is
        // passed.
        if (TextUtils.equals(flowControlKey, "ab_player_cache_v2_5551"))
            return true;
        return AbTestManager.getInstance().isFlowControl(flowControlKey, defaultFlowControlValue);
    }

    /**
     * Synchronized so the get-then-put runs as one step and concurrent first calls cannot compute
     * twice. For example, if the first call finds "true" in config, every later call returns true
     * even after config changes to "false".
     */
    public static synchronized boolean isABWithMemCache(String key, boolean defaultVal) {
        Boolean val = sABMap.get(key);
        if (val == null) {
            val = isAB(key, defaultVal);
            sABMap.put(key, val);
        }
        return val;
    }

    public static boolean isAB(String key, boolean defaultVal) {
        // The default is turned into "true" or "false" so a missing key parses back to the default
        // itself.
        return Boolean.parseBoolean(ExpConfigManager.getInstance().getExpValue(key, "" + defaultVal));
    }

    public static boolean enableStartOnPrepared() {
        return isABWithMemCache(ENABLE_START_ON_PREPARED, false);
    }

    public static boolean useNewStopStrategy() {
        return isABWithMemCache(ENABLE_NEW_STOP_STRATEGY, false);
    }

    public static boolean enableUseNewThreadPoolCreateHandlerThread() {
        return ENABLE_USE_NEW_THREADPOOL_CREATE_HANDLERTHREAD;
    }

    public static boolean enableUseNewThreadpoolComputetask() {
        return ENABLE_USE_NEW_THREADPOOL_COMPUTETASK;
    }

    public static boolean enableUseNewThreadpoolUiTask() {
        return ENABLE_USE_NEW_THREADPOOL_UITASK;
    }

    public static boolean enableUseNewThreadpoolNewHandler() {
        return ENABLE_USE_NEW_THREADPOOL_NEWHANDLER;
    }
}
