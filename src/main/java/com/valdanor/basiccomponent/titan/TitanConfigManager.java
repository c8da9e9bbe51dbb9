/*
 * Supplies two remotely configurable values: a table of wakelock maximum times keyed by integer,
 * and a threshold read from "titan.ipcbuffer_threshold_6530". Both are built on first request. The
 * table comes from built-in defaults that a JSON config can override. The threshold comes from a
 * config value that a registered listener keeps current.
 */
package com.valdanor.basiccomponent.titan;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.http.gmonitor.GsonParseUtils;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class TitanConfigManager {

    public static final String TAG = "TitanExperimentManager";
    private static volatile HashMap<Integer, Integer> wakeLockTimeMap = new HashMap();
    private static volatile int THRESHOLD = 0;
    private static final AtomicBoolean thresholdHasInit = new AtomicBoolean(false);
    private static String KEY_IPCBUFFER_THRESHOLD = "titan.ipcbuffer_threshold_6530";

    public static HashMap<Integer, Integer> getWakelockMaxtimeMap() {
        // Runs only while the map is empty; once filled, the map is returned as is on later calls.
        if (wakeLockTimeMap.isEmpty()) {
            // default wakelock max times, replaced by the remote config when present
            SafeCalls.put(wakeLockTimeMap, 1, 300);
            SafeCalls.put(wakeLockTimeMap, 2, 150);
            SafeCalls.put(wakeLockTimeMap, 3, 150);
            SafeCalls.put(wakeLockTimeMap, 4, 500);
            SafeCalls.put(wakeLockTimeMap, 5, 300);
            SafeCalls.put(wakeLockTimeMap, 6, 300);
            SafeCalls.put(wakeLockTimeMap, 7, 150);
            SafeCalls.put(wakeLockTimeMap, 8, 500);

            // Expected as a JSON object whose keys and values parse as integers, for example
            // {"1":200}. A non-empty result replaces the whole default table, so keys absent from
            // the config are dropped and do not keep their defaults.
            String config = Configuration.getInstance().getConfiguration("titan.wakelock_time_map_6530", "");
            Logger.info(TAG, "getWakelockMaxtimeMap config value:" + config);
            if (!TextUtils.isEmpty(config)) {
                try {
                    HashMap<Integer, Integer> tempMap = GsonParseUtils.getGson().fromJson(config, new TypeToken<HashMap<Integer, Integer>>() {
                    }.getType());
                    if (tempMap != null && !tempMap.isEmpty()) {
                        wakeLockTimeMap = tempMap;
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "parse exp value error:" + e);
                }
            }

            Logger.info(TAG, "getWakelockMaxtimeMap init map:" + wakeLockTimeMap);
        }
        return wakeLockTimeMap;
    }

    public static long getIPCBufferThresholdValue() {
        // Only the first caller reads the config and registers the listener; later calls return
        // the stored value.
        if (thresholdHasInit.compareAndSet(false, true)) {
            String value = Configuration.getInstance().getConfiguration(KEY_IPCBUFFER_THRESHOLD, "102400");
            // The config default is "102400", and 100 is the fallback passed to
            // NumberUtils2.parseInt; the listener below applies the same fallback to new values.
            THRESHOLD = NumberUtils2.parseInt(value, 100);
            Configuration.getInstance().registerListener(KEY_IPCBUFFER_THRESHOLD, new ConfigChangeListener() {
                @Override
                public void onConfigChanged(String key, String oldValue, String newValue) {
                    if (TextUtils.equals(key, KEY_IPCBUFFER_THRESHOLD)) {
                        THRESHOLD = NumberUtils2.parseInt(newValue, 100);
                        Logger.info("TitanExperimentManager", "update ipcbuffer threshold:%d", THRESHOLD);

                    }
                }
            });
        }
        return THRESHOLD;
    }

}
