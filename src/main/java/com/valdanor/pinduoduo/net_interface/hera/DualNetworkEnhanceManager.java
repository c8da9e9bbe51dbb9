/*
 * Decides whether the dual-network enhancement may be used and enforces a traffic budget on it.
 * The singleton constructor reads an A/B flag that only counts from Android M on, loads a JSON
 * config, subscribes to changes of both, then opens a key-value store and checks whether the
 * stored traffic already exceeds the budget. recordTraffic adds produced bytes to that store
 * within a time window and forces a downgrade once the total reaches the byte limit; an expired
 * window lifts a traffic-caused downgrade. Settings and flags live in static fields, so every
 * caller sees the same state.
 */
package com.valdanor.pinduoduo.net_interface.hera;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.ab.api.ExpKeyChangeListener;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.kv.StoreFactory;
import com.valdanor.core.kv.StoreManager;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DualNetworkEnhanceManager {

    /**
     * Each status carries a short string code; downgradeStatus holds one of these.
     */
    public static enum DualNetworkStatus {
        UNKNOWN("unknown"),
        NOT_MATCH_PRE_CONDITION("0"),
        OK("1"),
        EXCEED_FAIL_LIMIT("2"),
        EXCEED_TRAFFIC_LIMIT("3"),
        NOT_HIT_RETRY_CONFIG("5"),
        ;

        private final String code;

        private DualNetworkStatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    public interface NetworkHandler {
        String getBizName();
    }

    private static volatile DualNetworkEnhanceManager instance;

    private static final Object instanceLock = new Object();

    private static final Object configLock = new Object();

    private static final ArrayList<NetworkHandler> networkHandlers = new ArrayList<>();

    private static final Object handlerLock = new Object();

    /**
     * Volatile so updates from the A/B listener are seen on other threads; while false,
     * recordTraffic does nothing.
     */
    private static volatile boolean enableDualNetwork = false;

    //为true表示不可用
    private static volatile boolean forceDowngrade = false;

    /**
     * Cause of the current downgrade; recordTraffic lifts or honors forceDowngrade only when this
     * is EXCEED_TRAFFIC_LIMIT.
     */
    private static DualNetworkStatus downgradeStatus = DualNetworkStatus.UNKNOWN;

    /**
     * Taken from config only within 20 to 5000; any other value leaves the previous one.
     */
    private static long reportDelayMillis = 100;

    /**
     * Length of one traffic window, 86,400,000 ms (24 hours) by default, compared against
     * wall-clock time.
     */
    private static long trafficTimeDuration = 1000 * 60 * 60 * 24;
    /**
     * Byte budget per window, 1,048,576 by default; reaching it, not only passing it, triggers the
     * downgrade.
     */
    private static long trafficByteLimit = 1024 * 1024;
    /**
     * Replaced from config only by values of 1 or more.
     */
    private static long failLimit = 3;

    /**
     * Stays null if opening the store fails, and then recordTraffic and shouldForceDowngrade do
     * nothing.
     */
    private static StoreFactory.Store trafficStore = null;

    private static long lastTrafficCheck = 0;

    private static final Object trafficLock = new Object();
    private static final Object statsLock = new Object();

    /**
     * Volatile reference that updateConfig replaces whole, so readers see either the old set or
     * the new complete set, never a partly filled one.
     */
    private volatile HashSet<Integer> retryErrorCodes = new HashSet<>();

    private boolean configLoaded = false;

    private List<Object> reserved = new ArrayList<>();

    private int failCount = 0;

    /**
     * Empty config text changes nothing, and malformed JSON throws in the JSONObject constructor
     * before any field is touched, so the old settings stay. A missing key falls back to its
     * default instead of keeping the earlier value: a config without trafficByteLimit resets the
     * budget to 1,048,576. trafficByteLimit and trafficTimeDuration are stored as given; only
     * reportDelayMills and failLimit are filtered.
     */
    private void updateConfig(String configStr, boolean init) {
        try {
            if (!TextUtils.isEmpty(configStr)) {
                JSONObject jsonObject = new JSONObject(configStr);
                StringBuilder sb = new StringBuilder();
                HashSet<Integer> errorCodes = new HashSet<>();
                int version = jsonObject.optInt("version");
                JSONArray errorCodesArray = jsonObject.optJSONArray("canRetryErrorCodes");
                long reportDelayMills = jsonObject.optLong("reportDelayMills", 100);
                if (reportDelayMills >= 20 && reportDelayMills <= 5000) {
                    DualNetworkEnhanceManager.reportDelayMillis = reportDelayMills;
                }
                // Read with optInt and widened to long; 0 or a negative value is ignored.
                long failLimit = jsonObject.optInt("failLimit", 3);
                if (failLimit >= 1) {
                    DualNetworkEnhanceManager.failLimit = failLimit;
                }
                long trafficTimeDuration = jsonObject.optLong("trafficTimeDuration", 24 * 60 * 60 * 1000);
                long trafficByteLimit = DualNetworkEnhanceManager.trafficByteLimit = jsonObject.optLong("trafficByteLimit", 1024 * 1024);
                DualNetworkEnhanceManager.trafficTimeDuration = trafficTimeDuration;
                // Entries that cannot be read as numbers become 0 through optInt, and duplicates
                // collapse in the set.
                if (errorCodesArray != null) {
                    int size = errorCodesArray.length();
                    for (int i = 0; i < size; i++) {
                        int code = errorCodesArray.optInt(i);
                        errorCodes.add(code);
                    }
                }
                this.retryErrorCodes = errorCodes;
                sb.append("init:")
                        .append(init)
                        .append("\t")
                        .append("version:")
                        .append(version)
                        .append("\t")
                        .append("trafficTimeDuration:")
                        .append(trafficTimeDuration)
                        .append("\t")
                        .append("failLimit:")
                        .append(failLimit)
                        .append("\t")
                        .append("trafficByteLimit:")
                        .append(trafficByteLimit)
                        .append("\t")
                        .append("errorCodes:")
                        .append(errorCodes)
                        .append("\t");
                Logger.i("DualNetworkEnhanceManager", "" + sb.toString());
            }
        } catch (Throwable e) {
            Logger.i("DualNetworkEnhanceManager", "updateConfig:error:" + NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * Reads the stored window start and byte count; if the window is still open and the count has
     * reached the limit, it sets both downgrade fields and returns true. For example, a window
     * started one hour ago with 2,000,000 bytes stored downgrades under the defaults. It never
     * clears the fields, and with no store it returns false.
     */
    private boolean shouldForceDowngrade() {
        if (trafficStore != null) {
            long last = trafficStore.getLong("last_save_ts", 0L);
            long traffic = trafficStore.getLong("network_traffic_byte_count", 0L);
            long current = System.currentTimeMillis();
            long interval = current - last;
            boolean intervalValid = interval < trafficTimeDuration;
            if (intervalValid && traffic >= trafficByteLimit) {
                DualNetworkEnhanceManager.forceDowngrade = true;
                DualNetworkEnhanceManager.downgradeStatus = DualNetworkStatus.EXCEED_TRAFFIC_LIMIT;
                return true;
            }
        }

        return false;
    }

    private DualNetworkEnhanceManager() {
        long t1 = SystemClock.elapsedRealtime();
        // The feature needs both the A/B flag and API level 23 (Android M) or higher.
        DualNetworkEnhanceManager.enableDualNetwork = AbTest.isTrue("exp_enable_open_dual_network_71600", false);
        boolean sdkInt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        DualNetworkEnhanceManager.enableDualNetwork = DualNetworkEnhanceManager.enableDualNetwork && sdkInt;
        StringBuilder sb = new StringBuilder("");
        sb.append("enableOpenDualNetwork:").append(enableDualNetwork).append("\t");
        // Re-evaluates the flag whenever the experiment changes; it only flips enableDualNetwork
        // and leaves the traffic downgrade untouched.
        AbTest.registerKeyChangeListener("exp_enable_open_dual_network_71600", false, new ExpKeyChangeListener() {
            @Override
            public void onExpKeyChange() {
                boolean current = enableDualNetwork;
                // This listener keeps the API-level check, so on older devices the feature stays off.
                enableDualNetwork = AbTest.isTrue("exp_enable_open_dual_network_71600", false)
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
                Logger.i("DualNetworkEnhanceManager", "open dual network:"
                        + "from" + current + " --->" + enableDualNetwork);
            }
        });
        // cost1 to cost4 are all measured from t1, so each is cumulative rather than the time of
        // one step.
        long cost1 = SystemClock.elapsedRealtime() - t1;
        // The inline JSON is passed as the default for this key and is parsed by the same
        // updateConfig path as live updates.
        String configStr = Configuration.getInstance().getConfiguration("Network.dual_network_enhance_config_71400", "{\n"
                + "\"version\":1,\n"
                + "\"canRetryErrorCodes\":[],\n"
                + "\"defaultWaitMills\":90,\n"
                + "\"failLimit\":3\n"
                + "}");
        updateConfig(configStr, true);
        long cost2 = SystemClock.elapsedRealtime() - t1;
        // Later config changes arrive here; the key check keeps values for other keys from being
        // parsed as this config.
        Configuration.getInstance().registerListener("Network.dual_network_enhance_config_71400", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String previousValue, String currentValue) {
                if (TextUtils.equals("Network.dual_network_enhance_config_71400", key)) {
                    updateConfig(currentValue, false);
                }
            }
        });
        long cost3 = SystemClock.elapsedRealtime() - t1;
        // Store opening and the initial budget check are guarded, so a failure is logged and the
        // manager is still created, with trafficStore possibly null.
        try {
            trafficStore = StoreManager.getInstance()
                    .getStore("MODULE_DUAL_NETWORK_TRAFFIC_71400", true);
            boolean forceDown = shouldForceDowngrade();
            long cost4 = SystemClock.elapsedRealtime() - t1;
            sb.append("shouldForceDowngrade:")
                    .append(forceDown).append("\t")
                    .append("cost1=").append(cost1).append("\t")
                    .append("cost2=").append(cost2).append("\t")
                    .append("cost3=").append(cost3).append("\t")
                    .append("cost4=").append(cost4).append("\t")
            ;
        } catch (Throwable e) {
            Logger.e("DualNetworkEnhanceManager", "occur error:" + NullSafeOps.safeThrowableMessage(e));
        }
        Logger.i("DualNetworkEnhanceManager", "" + sb.toString());
    }


    /**
     * Double-checked creation on a volatile field; the first caller pays the constructor cost,
     * including store access and config parsing.
     */
    public static DualNetworkEnhanceManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new DualNetworkEnhanceManager();
                }
            }
        }

        return instance;
    }

    /**
     * Duplicates are detected by equals under handlerLock; logging happens after the lock is
     * released, and getBizName is called only for a newly added handler.
     */
    public static void registerNetworkHandler(NetworkHandler networkHandler) {
        boolean added = false;
        synchronized (handlerLock) {
            if (!networkHandlers.contains(networkHandler)) {
                added = true;
                networkHandlers.add(networkHandler);
            }
        }
        if (added) {
            Logger.i("DualNetworkEnhanceManager", "registerNetworkHandler:bizName:" + networkHandler.getBizName());
        } else {
            Logger.e("DualNetworkEnhanceManager", "ignore this same networkHandler");
        }
    }

    /**
     * Does nothing while the feature is off or the store is missing.
     */
    public void recordTraffic(long producedTraffic) {
        if (!enableDualNetwork) {
            return;
        }
        if (trafficStore == null) {
            return;
        }
        // The stored count is read, changed and written back under trafficLock, so concurrent
        // calls do not lose additions.
        synchronized (trafficLock) {
        long lastSaveTs = trafficStore.getLong("last_save_ts", 0L);
        long now = System.currentTimeMillis();
        long interval = now - lastSaveTs;
        // An expired window starts over: the count becomes this call's bytes, the window start
        // becomes now, and a traffic-caused downgrade is lifted.
        if (interval >= trafficTimeDuration) {
            if (forceDowngrade && downgradeStatus == DualNetworkStatus.EXCEED_TRAFFIC_LIMIT) {
                forceDowngrade = false;
                Logger.i("DualNetworkEnhanceManager", "time gone ,forceDowngrade become false");
            }
            trafficStore.putLong("network_traffic_byte_count", producedTraffic);
            trafficStore.putLong("last_save_ts", System.currentTimeMillis());
            Logger.i("DualNetworkEnhanceManager", "reset traffic record");
        } else {
            //时间在范围内了，如果标志为true，那么拒绝累加traffic
            if (forceDowngrade && downgradeStatus == DualNetworkStatus.EXCEED_TRAFFIC_LIMIT) {
                return;
            }
            // Within the window the new total is stored and copied into producedTraffic, so the
            // check below sees the total rather than the single increment.
            long lastTraffic = trafficStore.getLong("network_traffic_byte_count", 0L);
            lastTraffic += producedTraffic;
            trafficStore.putLong("network_traffic_byte_count", lastTraffic);
            Logger.i("DualNetworkEnhanceManager", "record traffic ,total:" + lastTraffic + "  add:" + producedTraffic);
            producedTraffic = lastTraffic;
        }
        }
        // Compares either the first amount of a fresh window or the accumulated total: with the
        // defaults, 1,000,000 stored plus 60,000 gives 1,060,000 and triggers the downgrade, and a
        // single call of 2,000,000 right after a reset does too. Calls that returned early while
        // downgraded never reach this check.
        if (producedTraffic >= trafficByteLimit) {
            DualNetworkEnhanceManager.forceDowngrade = true;
            DualNetworkEnhanceManager.downgradeStatus = DualNetworkStatus.EXCEED_TRAFFIC_LIMIT;
            Logger.i("DualNetworkEnhanceManager", "forceDowngrade ,traffic exceed!:" + producedTraffic);
        }
    }

}
