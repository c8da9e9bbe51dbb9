/*
 * Reads two tunables from Configuration and holds them in static fields: an IPC buffer threshold
 * kept current through a change listener, and a map of integer keys to integer limits built once
 * from defaults or a JSON config. Both getters initialize lazily on their first call, and later
 * calls return the stored values.
 */
package com.valdanor.basiccomponent.titan;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.http.gmonitor.GsonHolder;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class TitanExperimentManager {
    public static final String TAG = "TitanExperimentManager";
    /**
     * Empty until the first getWakelockMaxtimeMap call fills it; it is non-empty afterwards, so
     * the fill runs once.
     */
    private volatile static HashMap<Integer, Integer> wakelockMaxtimeMap = new HashMap<>();

    /**
     * Holds 0 until the first getIPCBufferThresholdValue call; volatile so a value written by the
     * config listener is seen by reading threads.
     */
    private volatile static int ipcBufferThreshold = 0;

    private static final AtomicBoolean configListenerRegistered = new AtomicBoolean(false);

    private static String ipcBufferThresholdConfigKey = "titan.ipcbuffer_threshold_6530";

    public static long getIPCBufferThresholdValue() {
        // compareAndSet lets exactly one caller load the initial value and register the listener,
        // so repeated calls never stack duplicate listeners.
        if (configListenerRegistered.compareAndSet(false, true)) {
            // Reads the key with default "102400" and parses it with NumberUtils2.parseInt,
            // passing 100 as the fallback argument; with no configured value the threshold becomes
            // 102400.
            ipcBufferThreshold = NumberUtils2.parseInt(Configuration.getInstance().getConfiguration(ipcBufferThresholdConfigKey, "102400"), 100);
            Configuration.getInstance().registerListener(ipcBufferThresholdConfigKey, new ConfigChangeListener() {
                @Override
                public void onConfigChanged(String key, String oldValue, String newValue) {
                    // The key arrives as an argument, so it is checked again; only this key
                    // updates the threshold.
                    if (TextUtils.equals(key, ipcBufferThresholdConfigKey)) {
                        ipcBufferThreshold = NumberUtils2.parseInt(newValue, 100);
                        Logger.i(TAG, "update ipcbuffer threshold:%d", ipcBufferThreshold);
                    }
                }
            });
        }
        return ipcBufferThreshold;
    }

    public static HashMap<Integer, Integer> getWakelockMaxtimeMap() {
        // Defaults for keys 1 to 8 are written first, so they remain if the config is empty,
        // unparsable or decodes to an empty map.
        if (wakelockMaxtimeMap.isEmpty()) {
            NullSafeOps.safeHashMapPut(wakelockMaxtimeMap, 1, 300);
            NullSafeOps.safeHashMapPut(wakelockMaxtimeMap, 2, 150);
            NullSafeOps.safeHashMapPut(wakelockMaxtimeMap, 3, 150);
            NullSafeOps.safeHashMapPut(wakelockMaxtimeMap, 4, 500);
            NullSafeOps.safeHashMapPut(wakelockMaxtimeMap, 5, 300);
            NullSafeOps.safeHashMapPut(wakelockMaxtimeMap, 6, 300);
            NullSafeOps.safeHashMapPut(wakelockMaxtimeMap, 7, 150);
            NullSafeOps.safeHashMapPut(wakelockMaxtimeMap, 8, 500);

            String exp = Configuration.getInstance().getConfiguration("titan.wakelock_time_map_6530", "");

            Logger.i(TAG, "getWakelockMaxtimeMap config value:" + exp);

            if (!TextUtils.isEmpty(exp)) {
                try {
                    // Decodes a JSON object into Integer keys and values; a non-empty result
                    // replaces the defaults wholesale rather than merging, e.g. {"1":200} leaves
                    // only key 1, mapped to 200.
                    HashMap<Integer, Integer> merge = GsonHolder.getGson().fromJson(exp, new TypeToken<HashMap<Integer, Integer>>() {
                    }.getType());
                    if (merge != null && !merge.isEmpty()) {
                        wakelockMaxtimeMap = merge;
                    }
                } catch (Exception exception) {
                    Logger.e(TAG, "parse exp value error:" + exception);
                }

            }

            Logger.i(TAG, "getWakelockMaxtimeMap init map:" + wakelockMaxtimeMap);
        }

        return wakelockMaxtimeMap;
    }

}
