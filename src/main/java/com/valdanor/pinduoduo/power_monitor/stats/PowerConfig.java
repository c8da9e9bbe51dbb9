/*
 * Parses the power-stats configuration JSON from Configuration into one shared JSONObject and
 * serves typed reads from it, each with a caller-supplied default. The constructor loads the
 * current value and registers a listener, so later non-empty changes replace the object. Reads and
 * replacements both take configLock. A missing key, a value of the wrong type or a parse failure
 * yields the default instead of an exception.
 */
package com.valdanor.pinduoduo.power_monitor.stats;

import android.text.TextUtils;

import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class PowerConfig {

    private static final String TAG = "PowerConfig";
    private static final String POWER_CONFIG_KEY = "power_stats.power_stats_config_55700";

    private static volatile PowerConfig instance;
    private static final ReentrantLock instanceLock = new ReentrantLock();
    private final ReentrantLock configLock = new ReentrantLock();

    /**
     * Same double-checked locking pattern as AppStateMonitor: the volatile field plus the second
     * check under instanceLock yield a single instance.
     */
    public static PowerConfig getInstance() {
        if (null == instance) {
            instanceLock.lock();
            if (null == instance) {
                instance = new PowerConfig();
            }
            instanceLock.unlock();
        }
        return instance;
    }

    /**
     * Replaced as a whole on each update and read only while configLock is held.
     */
    private JSONObject config;

    private PowerConfig() {
        String configContent
                = Configuration.getInstance().getConfiguration(POWER_CONFIG_KEY, "");
        Logger.i(TAG, "config == " + configContent);

        updateConfig(configContent);

        // Empty values are ignored, so blanking the remote config keeps the last parsed object in
        // effect.
        Configuration.getInstance().registerListener(POWER_CONFIG_KEY, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prevValue, String currentValue) {
                if (!TextUtils.isEmpty(currentValue)) {
                    updateConfig(currentValue);
                }
            }
        });
    }

    private void updateConfig(String content) {
        Logger.i(TAG, "update config: " + content);
        configLock.lock();
        try {
            // On a parse failure the previous object is kept. An empty object is installed only if
            // none exists yet, and in that case every read returns its default.
            config = new JSONObject(content);
        } catch (Exception e) {
            Logger.e(TAG, "config parse fail, reset");
            if (config == null) {
                config = new JSONObject();
            }
        } finally {
            configLock.unlock();
        }
    }

    private int readInt(String key, int defValue) {
        configLock.lock();
        int val = defValue;
        try {
            if (config != null) {
                // JSONObject.getInt throws when the key is missing or the value cannot be
                // converted; the empty catch then leaves defValue in place.
                val = config.getInt(key);
            }
        } catch (Exception ignored) {
        } finally {
            configLock.unlock();
        }
        return val;
    }

    private long readLong(String key, long defValue) {
        configLock.lock();
        long val = defValue;
        try {
            if (config != null) {
                val = config.getLong(key);
            }
        } catch (Exception ignored) {
        } finally {
            configLock.unlock();
        }
        return val;
    }

    private double readDouble(String key, double defValue) {
        configLock.lock();
        double val = defValue;
        try {
            if (config != null) {
                val = config.getDouble(key);
            }
        } catch (Exception ignored) {
        } finally {
            configLock.unlock();
        }
        return val;
    }

    /**
     * The public getters only delegate to the locked readers, so every typed read follows the same
     * default-on-failure rule.
     */
    public int getInt(String key, int defValue) {
        return readInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return readLong(key, defValue);
    }

    public double getDouble(String key, double defValue) {
        return readDouble(key, defValue);
    }
}
