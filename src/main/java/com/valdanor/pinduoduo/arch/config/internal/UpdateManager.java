/*
 * Detects changes to a fixed set of device and app properties and to the experiment version. It
 * reports them through a PropertyChangeCallback or a manual experiment update on the delegate.
 * startInitAsync waits two seconds on a background thread, then compares each property's stored
 * snapshot with its current value, reporting at most one change per cold launch. After that it
 * registers config, client-info and push listeners. onAbExpUpdated rewrites the snapshots, so the
 * next launch compares against the values current at the last experiment update.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.ConfigChangeListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.RemoteConfigProvider;
import com.valdanor.pinduoduo.arch.config.internal.trigger.MainTrigger;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil2;
import com.valdanor.pinduoduo.arch.config.security.ReportConfig;
import com.valdanor.pinduoduo.arch.foundation.functional.ObjectUtils;
import com.valdanor.pinduoduo.net_interface.hera.ClientInfoManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.Serializable;
import java.util.List;

public class UpdateManager {
    /**
     * Order matters: checkInitLocalProperty stops at the first change, so earlier entries win, and
     * MONICA_VERSION sits third.
     */
    private static final LocalProperty[] properties = {LocalProperty.APP_VERSION, LocalProperty.ROM_VERSION, LocalProperty.MONICA_VERSION, LocalProperty.UID, LocalProperty.CITY, LocalProperty.CHANNEL, LocalProperty.PDD_ID};
    private final PropertyChangeCallback callback;
    private final ConfigDelegate configDelegate;

    public enum LocalProperty {
        APP_VERSION("app_version"),
        ROM_VERSION("rom_version"),
        UID("uid"),
        CITY("city"),
        CHANNEL("channel"),
        MONICA_VERSION("monica_version"),
        PDD_ID("pdd_id");

        public final String key;

        LocalProperty(String key) {
            this.key = key;
        }
    }

    public UpdateManager(ConfigDelegate configDelegate, PropertyChangeCallback callback) {
        this.configDelegate = configDelegate;
        this.callback = callback;
    }

    public void startInitAsync() {
        ThreadPool.getInstance().delayTask(ThreadBiz.BS, "RemoteConfig#initExpAsync", new Runnable() {
            @Override
            public final void run() {
                UpdateManager.this.checkInitLocalProperty();
            }
        }, 2000L);
    }

    /**
     * Example: if the stored app_version snapshot is empty and the current one is null, both
     * become null and nothing is reported; if ROM_VERSION changed, the callback fires with source
     * coldLaunch and later properties are not checked. registerListeners runs after the loop
     * whether or not anything changed.
     */
    private void checkInitLocalProperty() {
        Logger.i("PinRC.UpdateManager", "checkInitLocalProperty");
        for (LocalProperty p : properties) {
            if (p == LocalProperty.MONICA_VERSION) {
                if (syncMonicaVersion()) {
                    break;
                }
            } else {
                String local = readLocalValue(p);
                String current = readCurrentValue(p);
                // Empty and null are treated alike because writeLocalValue stores an empty or null
                // value as an empty string.
                if (TextUtils.isEmpty(local)) {
                    local = null;
                }
                if (TextUtils.isEmpty(current)) {
                    current = null;
                }
                if (!ObjectUtils.equals(local, current)) {
                    Logger.i("PinRC.UpdateManager", "checkInitLocalProperty. property %s changes from %s to %s", p.key, local, current);
                    this.callback.onPropertyChanged(p, current, "coldLaunch");
                    break;
                }
            }
        }
        registerListeners();
    }

    /**
     * Requests an update only when the configured ab_center.cur_version is newer than the load
     * time. Example: with loadTime 100, a cur_version of 150 calls updateAbExpManually with no
     * keys and returns true, while a value of 100 or less returns false and does nothing.
     */
    private boolean syncMonicaVersion() {
        long loadTime = RemoteConfig.getInstance().getLoadTime();
        long curMonicaVersion = StartupCostUtil.parseLong(RemoteConfig.getInstance().getStringOrDefault("ab_center.cur_version", "0"));
        if (curMonicaVersion <= loadTime) {
            return false;
        }
        Logger.i("PinRC.UpdateManager", "Monica version updates from config from %d to %s", Long.valueOf(loadTime), Long.valueOf(curMonicaVersion));
        ((MainTrigger) this.configDelegate).updateAbExpManually(null, curMonicaVersion, "byConfig");
        return true;
    }

    private void registerListeners() {
        // The boolean result is discarded; the call registers a listener that re-runs the version
        // check only for the ab_center.cur_version key.
        RemoteConfig.getInstance().getBooleanAndListen("ab_center.cur_version", false, new ConfigChangeListener() {
            @Override
            public void onConfigChange(String key, String oldValue, String newValue) {
                if (ObjectUtils.equals("ab_center.cur_version", key)) {
                    UpdateManager.this.syncMonicaVersion();
                }
            }
        });
        ClientInfoManager.getInstance().registerChangeListener(new ClientInfoManager.ChangeListener() {
        });
        // Every push payload goes to onReceivePushCommand, and the predicate returns true for each
        // one.
        RemoteConfig.getProvider().onFilterRegistered(new RemoteConfigProvider.ConfigPredicate() {
            @Override
            public boolean accept(String payload) {
                UpdateManager.this.onReceivePushCommand(payload);
                return true;
            }
        });
    }

    private String readLocalValue(LocalProperty p) {
        if (p == LocalProperty.MONICA_VERSION) {
            // MONICA_VERSION has no stored snapshot; its local value is the config load time.
            return String.valueOf(RemoteConfig.getInstance().getLoadTime());
        }
        // Snapshots are stored in the ConfigStore under a fixed prefix plus the property's key, so
        // ConfigInitializer.init must have run first.
        return ConfigInitializer.getConfigStore().getString("KEY_LOCAL_PROPERTY_PREFIX_MONICA" + p.key, null);
    }

    private void writeLocalValue(LocalProperty p, String newValue) {
        // Writes only when the value differs from the stored one, and never for MONICA_VERSION,
        // whose value comes from the load time instead.
        if (p != LocalProperty.MONICA_VERSION && !ObjectUtils.equals(readLocalValue(p), newValue)) {
            if (TextUtils.isEmpty(newValue)) {
                newValue = "";
            }
            Logger.i("PinRC.UpdateManager", "update property %s with newValue: %s", p.key, newValue);
            ConfigInitializer.getConfigStore().putString("KEY_LOCAL_PROPERTY_PREFIX_MONICA" + p.key, newValue);
        }
    }

    /**
     * MONICA_VERSION is not listed and falls to default, returning null; CITY is the only case
     * that maps an empty value to an empty string here.
     */
    private String readCurrentValue(LocalProperty p) {
        switch (p) {
            case UID:
                return RemoteConfig.getProvider().getAppKey();
            case CHANNEL:
                return RemoteConfig.getProvider().getHeader().channel;
            case APP_VERSION:
                return AppBuildConfig.getVersionName();
            case ROM_VERSION:
                return Build.VERSION.RELEASE;
            case CITY:
                String shardValue = ClientInfoManager.getInstance().getShardValue("city");
                return TextUtils.isEmpty(shardValue) ? "" : shardValue;
            case PDD_ID:
                return RemoteConfig.getProvider().getDeviceId();
            default:
                return null;
        }
    }

    public void onAbExpUpdated() {
        Logger.i("PinRC.UpdateManager", "onAbExpUpdated, updateAllLocalProperty with latest value");
        LocalProperty[] localPropertyArr = properties;
        for (LocalProperty p : localPropertyArr) {
            if (p != LocalProperty.MONICA_VERSION) {
                writeLocalValue(p, readCurrentValue(p));
            }
        }
        ReportConfig.scheduleGrayInit();
    }

    private void onReceivePushCommand(String payloadBody) {
        // When fromJsonClass yields null, the payload is only logged; otherwise an update is
        // forced for its force_update_keys, with no version passed.
        MonicaPushPayload payload = GsonUtil2.fromJsonClass(payloadBody, MonicaPushPayload.class);
        if (payload != null) {
            Logger.i("PinRC.UpdateManager", "onReceivePushCommand of MonicaUpdate. MonicaPushPayload.: %s", payloadBody);
            ((MainTrigger) this.configDelegate).updateAbExpManually(payload.forceUpdateKeys, null, "byPush");
            return;
        }
        Logger.e("PinRC.UpdateManager", "onReceivePushCommand empty MonicaPushPayload. origin payload: %s", payloadBody);
    }

    private static class MonicaPushPayload implements Serializable {
        @SerializedName("force_update_keys")
        List<String> forceUpdateKeys;
    }

    /**
     * Receives the property, its current value (null when empty) and the source, which in this
     * class is always coldLaunch.
     */
    public static abstract class PropertyChangeCallback {
        public abstract void onPropertyChanged(LocalProperty localProperty, String newValue, String source);
    }
}
