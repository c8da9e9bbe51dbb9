/*
 * Reads three JSON configuration entries from the shared Configuration store, parses each with
 * Gson, and forwards the result toward native code, once at registration and again whenever a
 * value changes. registerDefaultConfigs is the entry point: for each key it reads the current
 * value, falling back to a built-in default, applies it at once, and then registers a listener
 * that reapplies later values. applyConfig picks the updater by key. The param and base updaters
 * go through NovaAdapter, while the host-list updater calls NovaNativeDelegate directly. A parse
 * failure is logged and nothing is forwarded for that value.
 */
package com.valdanor.basiccomponent.nova_adaptor.base;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.basiccomponent.nova_adaptor.NovaAdapter;
import com.valdanor.basiccomponent.nova_adaptor.jni.NovaNativeDelegate;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;

import java.util.List;

public class NovaAdaptorConfigManager {

    private static final String TAG = "NovaAdaptorConfig";

    /**
     * applyConfig matches these exact strings; a listener key that is not one of the three is
     * ignored.
     */
    private static final String KEY_NOVA_PARAM_CONFIG = "NovaAdaptor.nova_param_config";
    /**
     * Used only when the store has no value; the keys match NovaParamConfig's field names, so
     * gslb_timeout becomes 1000, httpdns_timeout 3000 and localdns_timeout 2000.
     */
    private static final String DEFAULT_VALUE_NOVA_PARAM_CONFIG = "{\"gslb_timeout\":1000,\"httpdns_timeout\":3000,\"localdns_timeout\":2000}";

    private static final String KEY_NOVA_ADAPTOR_BASE_CONFIG = "NovaAdaptor.base_config";
    /**
     * Both arrays are empty, so the default yields a base config with two empty host lists.
     */
    private static final String DEFAULT_VALUE_NOVA_ADAPTOR_BASE_CONFIG = "{\"ipv6BlackHostList\":[],\"coreHostReportList\":[]}";

    private static final String KEY_ALLOW_EXPIRED_RESULT_HOST_CONFIG = "NovaAdaptor.allow_expired_result_host_config";
    private static final String DEFAULT_VALUE_ALLOW_EXPIRED_RESULT_HOST_CONFIG = "";

    private static NovaAdaptorConfigManager instance;

    /**
     * Creates the one shared instance lazily on first call; the inner null check keeps two threads
     * that both passed the outer check from each creating an instance.
     */
    public static NovaAdaptorConfigManager getInstance() {
        if (instance == null) {
            synchronized (NovaAdaptorConfigManager.class) {
                if (instance == null) {
                    instance = new NovaAdaptorConfigManager();
                }
            }
        }
        return instance;
    }

    private void registerConfigListener(String key, String defaultValue) {
        if (key == null || defaultValue == null) {
            Logger.e(TAG, "key/defaultValue is nullptr");
            return;
        }
        // Reading the stored value now, rather than waiting for the first change event, gives the
        // native side a config as soon as registration happens.
        final String tmpDefaultValue =
                Configuration.getInstance().getConfiguration(key, defaultValue);
        applyConfig(key, tmpDefaultValue, true);

        // The callback's key parameter shadows the outer one; it is the key of the changed entry,
        // and applyConfig dispatches on it.
        Configuration.getInstance().registerListener(key, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                applyConfig(key, newValue, false);
            }
        });
    }

    /**
     * init only changes the log line; the initial read and later changes are dispatched the same
     * way.
     */
    private void applyConfig(String key, String config, boolean init) {
        if (key == null || config == null) {
            Logger.e(TAG, "key/config is nullptr");
            return;
        }
        Logger.i(TAG, "init:%b, key:%s, config:%s", init, key, config);
        switch (key) {
            case KEY_NOVA_PARAM_CONFIG:
                updateNovaParamConfig(config);
                break;
            case KEY_NOVA_ADAPTOR_BASE_CONFIG:
                updateNovaAdaptorBaseConfig(config);
                break;
            case KEY_ALLOW_EXPIRED_RESULT_HOST_CONFIG:
                updateAllowExpiredResultHostConfig(config);
                break;
            default:
                break;
        }
    }

    /**
     * synchronized on the manager, so the initial apply and a listener callback cannot parse and
     * forward two param configs at once.
     */
    private synchronized void updateNovaParamConfig(String config) {
        if (config == null) {
            Logger.w(TAG, "UpdateNovaParamConfig config is nullptr");
            return;
        }
        Logger.i(TAG, "new config:%s", config);
        // Catching Throwable covers malformed JSON and anything thrown further down, so a bad
        // value never escapes into the config listener.
        try {
            // A JSON object that lacks one of the keys leaves that int field at 0.
            NovaAdaptorConfigStruct.NovaParamConfig novaParamConfig = new Gson()
                    .fromJson(config, NovaAdaptorConfigStruct.NovaParamConfig.class);
            NovaAdapter.updateParamConfig(novaParamConfig);
        } catch (Throwable e) {
            Logger.e(TAG, "gson parse fail, e:%s", Log.getStackTraceString(e));
        }

    }

    private synchronized void updateNovaAdaptorBaseConfig(String config) {
        if (config == null) {
            Logger.w(TAG, "UpdateNovaAdaptorBaseConfig config is nullptr");
            return;
        }
        Logger.i(TAG, "new config:%s", config);
        try {
            // Each list field is filled from the JSON string array with the same name.
            NovaAdaptorConfigStruct.NovaAdaptorBaseConfig novaAdaptorBaseConfig = new Gson()
                    .fromJson(config, NovaAdaptorConfigStruct.NovaAdaptorBaseConfig.class);
            NovaAdapter.updateBaseConfig(novaAdaptorBaseConfig);
        } catch (Throwable e) {
            Logger.e(TAG, "gson parse fail, e:%s", Log.getStackTraceString(e));
        }
    }

    /**
     * Expects a JSON array of host strings; null or empty input returns before parsing and without
     * logging.
     */
    private void updateAllowExpiredResultHostConfig(String config) {
        if (config == null || config.isEmpty()) {
            return;
        }
        try {
            // The TypeToken keeps the List<String> element type, which List.class alone would lose
            // to erasure.
            List<String> allowExpiredResultHostList = new Gson()
                .fromJson(config, new TypeToken<List<String>>(){}.getType());
            // Gson returns null for the JSON literal null, so that input sends nothing to native
            // code.
            if (allowExpiredResultHostList != null) {
                NovaNativeDelegate.updateAllowExpiredResultHostConfig(allowExpiredResultHostList);
            }
        } catch (Throwable e) {
            Logger.e(TAG, "gson parse fail, e:%s", Log.getStackTraceString(e));
        }
    }

    /**
     * The order of these calls only sets the order of the initial applies; each key is
     * independent.
     */
    public void registerDefaultConfigs() {
        registerConfigListener(KEY_NOVA_PARAM_CONFIG, DEFAULT_VALUE_NOVA_PARAM_CONFIG);
        registerConfigListener(KEY_NOVA_ADAPTOR_BASE_CONFIG, DEFAULT_VALUE_NOVA_ADAPTOR_BASE_CONFIG);
        registerConfigListener(KEY_ALLOW_EXPIRED_RESULT_HOST_CONFIG, DEFAULT_VALUE_ALLOW_EXPIRED_RESULT_HOST_CONFIG);
    }
}
