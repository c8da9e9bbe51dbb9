/*
 * Connects the remote config store to Almighty's listeners. The constructor hooks two RemoteConfig
 * callbacks. Stat events go to onConfigChanged, which fans out to whole-config and update-result
 * listeners. Global updates go to notifyAbChanged, which fires AB callbacks and, per key, compares
 * the current hit with a cached one so that only flips are reported. Value listeners are stored
 * under "group.name" keys, and the first one for a key attaches a single RemoteConfig listener
 * whose changes return through onConfigItemChanged. Every notification is posted as its own io
 * task on the Almighty pool, so listeners never run inside the locks held here.
 */
package com.valdanor.station.almighty;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.config.callback.BooleanListener;
import com.valdanor.almighty.config.callback.Callback;
import com.valdanor.almighty.config.callback.ChangeListener;
import com.valdanor.almighty.config.callback.ValueListener;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.config.ConfigChangeListener;
import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AlmightyConfigSystemImpl implements AlmightyConfigSystem {


    /**
     * Keyed by the joined "group.name" string, for example "almighty.foo"; each set holds the
     * value listeners for that key.
     */
    private final Map<String, Set<ValueListener>> configItemListeners = new HashMap<>();

    /**
     * AB key to its change listeners. abHitCache is read and written only while holding this map's
     * lock.
     */
    private final Map<String, Set<ChangeListener>> abItemListeners = new HashMap<>();
    /**
     * Last observed hit value per AB key, seeded in registerChangeListener and updated in
     * notifyAbChanged whenever the value flips.
     */
    private final Map<String, Boolean> abHitCache = new HashMap<>();
    private final Set<Callback> abChangeListeners = new HashSet<>();
    private final Set<Callback> configChangeListeners = new HashSet<>();
    private final Set<BooleanListener> configUpdateListeners = new HashSet<>();
    /**
     * One ConfigChangeListener per key handed to RemoteConfig, kept so that a key is never
     * registered twice.
     */
    private final Map<String, ConfigChangeListener> globalListeners = new HashMap<>();

    public AlmightyConfigSystemImpl(Context context) {
        // The stat callback delivers (updateType, updateResult) to onConfigChanged.
        RemoteConfig.getInstance().addStatListener((s, s2) -> onConfigChanged(s, s2));
        RemoteConfig.getInstance().addGlobalListener(new GlobalListener() {
            @Override
            public void onConfigUpdate() {
                super.onConfigUpdate();
                notifyAbChanged();
            }
        });
    }

    /**
     * Whole-AB callbacks run on every global update, but per-key listeners run only when isHitTest
     * now differs from the cached value.
     */
    private void notifyAbChanged() {
        // 通知回调
        synchronized (abChangeListeners) {
            for (Callback listener : abChangeListeners) {
                ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "abChangeListener", new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete();
                    }
                });
            }
        }

        // 通知value
        synchronized (abItemListeners) {
            // 日志
            Logger.d("Almighty.AlmightyConfigSystemImpl", "abConfigItemChangeObserver," +
                            "abConfigChangeListeners count:%d, abConfigItemChangeListeners count:%d",
                    abChangeListeners.size(), NullSafeOps.safeMapSize(abItemListeners));
            // 遍历abItemListeners，检查是否有变化
            for (final String key : abItemListeners.keySet()) {
                // A key with no cached value has nothing to compare against and is skipped.
                Boolean hit = (Boolean) NullSafeOps.safeMapGet(abHitCache, key);
                if (hit == null) {
                    continue;
                }
                // Missing config reads as false. Example: cached true, now false; the cache
                // becomes false and each listener gets onChange(key, false). If the value is still
                // true, nothing is sent.
                boolean newHit = isHitTest(key, false);
                if (newHit == UnboxGuard.unboxBoolean(hit)) {
                    continue;
                }
                // 变化了， 通知
                NullSafeOps.safeMapPut(abHitCache, key, newHit);
                Set<ChangeListener> listeners = (Set<ChangeListener>) NullSafeOps.safeMapGet(abItemListeners, key);
                if (listeners == null) {
                    continue;
                }
                Logger.d("Almighty.AlmightyConfigSystemImpl", "abConfigItemChangeObserver, %s:%b, listener count:%d",
                        key, newHit, listeners.size());
                for (final ChangeListener listener : listeners) {
                    ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "abItemChangeListener", new Runnable() {
                        @Override
                        public void run() {
                            listener.onChange(key, newHit);
                        }
                    });
                }
            }
        }
    }

    private void onConfigChanged(String updateType, String updateResult) {
        // 配置更新成功
        if (NullSafeOps.safeStringEquals("update_success", updateResult)) {
            Logger.d("Almighty.AlmightyConfigSystemImpl", "configChangeObserver");
            synchronized (configChangeListeners) {
                for (final Callback listener : configChangeListeners) {
                    ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "configChangeListener", new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete();
                        }
                    });
                }
            }
        }

        // 更新状态回调
        boolean isUpdated;
        // Example: updateType "not_update" with any result gives true, even though the callbacks
        // above were skipped. Any other type combined with a result other than "update_success"
        // gives false.
        if ((NullSafeOps.safeStringEquals("not_update", updateType)) ||
                (NullSafeOps.safeStringEquals("update_success", updateResult))) {
            isUpdated = true;
        } else {
            isUpdated = false;
        }
        Logger.d("Almighty.AlmightyConfigSystemImpl", "configChangeObserver isUpdated:%b", isUpdated);
        synchronized (configUpdateListeners) {
            for (final BooleanListener listener : configUpdateListeners) {
                final boolean result = isUpdated;
                ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "configUpdateListener", new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(result);
                    }
                });
            }
        }
    }

    /**
     * Receives changes from the RemoteConfig listeners built in registerGlobalListener; changedKey
     * is passed through as-is.
     */
    private void onConfigItemChanged(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            Logger.w("Almighty.AlmightyConfigSystemImpl", "configItemChangeObserver, key is empty");
            return;
        }
        synchronized (configItemListeners) {
            Set<ValueListener> listeners = (Set<ValueListener>) NullSafeOps.safeMapGet(configItemListeners, key);
            Logger.d("Almighty.AlmightyConfigSystemImpl",
                    "configItemChangeObserver, %s:%s, listener count:%d", key, value,
                    listeners == null ? 0 : listeners.size());
            if (listeners == null) {
                return;
            }
            // Keys without a dot are dropped after logging. The split is at the first dot, so
            // "almighty.foo.bar" gives group "almighty" and name "foo.bar".
            int dotIndex = key.indexOf('.');
            if (dotIndex == -1) {
                return;
            }
            final String group = SafeOperations.safeSubstringRange(key, 0, dotIndex);
            final String name = SafeOperations.safeSubstring(key, dotIndex+1);
            for (final ValueListener listener : listeners) {
                ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "configChangeListener", new Runnable() {
                    @Override
                    public void run() {
                        listener.onValue(group, name, value);
                    }
                });
            }

        }
    }

    /**
     * Attaches at most one RemoteConfig listener per key. A second call for the same key returns
     * early and keeps the existing listener.
     */
    private void registerGlobalListener(final String key) {
        synchronized (globalListeners) {
            ConfigChangeListener listener = (ConfigChangeListener) NullSafeOps.safeMapGet(globalListeners, key);
            if (listener != null) {
                return;
            }
            listener = new ConfigChangeListener() {
                @Override
                public void onConfigChange(String changedKey, String oldValue, String newValue) {
                    Logger.d("Almighty.AlmightyConfigSystemImpl", "on listener, %s:%s",
                            changedKey, newValue);
                    onConfigItemChanged(changedKey, newValue);
                }
            };
            NullSafeOps.safeMapPut(globalListeners, key, listener);
            Logger.d("Almighty.AlmightyConfigSystemImpl", "registerListener: %s, %d",
                    key, NullSafeOps.safeObjectHashCode(listener));
            // Hands the listener for key to RemoteConfig with default true; the boolean this call
            // returns is discarded.
            RemoteConfig.getInstance().getBooleanAndListen(key, true, listener);
        }
    }

    @Override
    public synchronized void registerListener(String key, ValueListener listener) {
        addConfigItemListener("almighty", key, listener);
    }

    @Override
    public void registerChangeListener(String key, ChangeListener listener) {
        synchronized (abItemListeners) {
            Set<ChangeListener> listeners = (Set<ChangeListener>) NullSafeOps.safeMapGet(abItemListeners, key);
            if (listeners == null) {
                listeners = new HashSet<>();
                NullSafeOps.safeMapPut(abItemListeners, key, listeners);
            }
            // 缓存 Ab值
            boolean hit = isHitTest(key, false);
            NullSafeOps.safeMapPut(abHitCache, key, hit);
            Logger.d("Almighty.AlmightyConfigSystemImpl", "addAbChangeListener, %s:%b", key, hit);
            listeners.add(listener);
        }
    }

    public void addConfigItemListener(String group, String name, ValueListener listener) {
        String key = group + "." + name;
        synchronized (configItemListeners) {
            Set<ValueListener> listeners = (Set<ValueListener>) NullSafeOps.safeMapGet(configItemListeners, key);
            if (listeners == null) {
                listeners = new HashSet<>();
                NullSafeOps.safeMapPut(configItemListeners, key, listeners);
            }
            listeners.add(listener);
            // Size is 1 only when this key's set has just received its first listener. Re-adding
            // that same listener keeps the size at 1, and registerGlobalListener then returns
            // early because the key is already in globalListeners.
            if (listeners.size() == 1) {
                registerGlobalListener(key);
            }
        }
    }

    @Override
    public String getAbTestString(String key, String defaultValue) {
        // Unlike getString, the key is passed unchanged, with no group prefix.
        return RemoteConfig.getInstance().getStringWithDefault(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return getString("almighty", key, defaultValue);
    }

    @Override
    public String getString(String tag, String key, String defaultValue) {
        // Looks up "tag.key"; for example, tag "almighty" and key "foo" read "almighty.foo".
        return RemoteConfig.getInstance().getStringOrDefault(tag+"."+key, defaultValue);
    }

    @Override
    public boolean isHitTest(String key, boolean defaultValue) {
        // AB hits are boolean config values; notifyAbChanged and registerChangeListener both call
        // this with default false.
        return RemoteConfig.getInstance().getBooleanOrDefault(key, defaultValue);
    }
}
