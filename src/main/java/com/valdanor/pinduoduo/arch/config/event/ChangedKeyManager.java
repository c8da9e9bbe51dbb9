/*
 * Passes changed A/B experiment keys to per-key listeners through a persistent store.
 * putChangedKeys replaces the stored key set. On update command 3, the global listener installed
 * by registerUpdateListener reads that set on a pool thread and calls each key's
 * ExpKeyChangeListeners. Listeners flagged true in their pair run on the UI thread; the rest run
 * on the pool thread. Writing is gated by an AB switch that is read once and cached, and the store
 * is opened lazily on first use.
 */
package com.valdanor.pinduoduo.arch.config.event;

import android.util.Pair;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.arch.config.ExpKeyChangeListener;
import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Iterator;
import java.util.Set;

/**
 * ab 实验 key 变更监听管理
 */
public class ChangedKeyManager {
    /**
     * 存储 abtest 实验更新 key 列表所用的 key
     */
    private static final String KEY_CHANGED_KEYS = "abtest_changed_keys";

    private static final String TAG = "PinRC.ChangedKeyManager";

    /**
     * Opened lazily by getChangedKeysStore and shared by the writer and the listener, so both use
     * the same "changed_keys" store.
     */
    private static ConfigStore changedKeysStore;

    /**
     * 是否用 mmkv 来通知 key changed
     */
    private static Boolean useMmkvNotify;


    /**
     * 自动派发 changedKeys 中的更新 key 列表
     * @param listenerManager ListenerManager
     */
    public static void registerUpdateListener(ListenerManager listenerManager) {
        Logger.i(TAG, "[registerUpdateListener] register abtest update listener");
        listenerManager.addGlobalListener(new GlobalListener() {
            @Override
            public void onConfigError(int cmd, String error_msg) {
                // cmd 3 表示 abtest 已更新
                if (cmd != 3) {
                    return;
                }

                Logger.i(TAG, "[registerUpdateListener] on abtest updated");
                // Reading the store and calling listeners is moved off the thread that delivered
                // onConfigError and onto a pool task.
                ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#ExpAbKeyChangeConsumer",
                        () -> notifyChangedKeys(listenerManager));
            }

            private void notifyChangedKeys(ListenerManager listenerManager) {
                // Null means no set is stored, for example after putChangedKeys received a null or
                // empty set; then nothing is dispatched.
                final Set<String> changedKeys = getChangedKeysStore().getStringSet(KEY_CHANGED_KEYS, null);
                if (changedKeys == null) {
                    return;
                }

                Logger.i(TAG, "[registerUpdateListener] changedKeys size: %s", changedKeys.size());

                for (String key : changedKeys) {
                    Iterator i = NullSafeOps.safeListIterator(listenerManager.getExpKeyListeners(key));
                    while (i.hasNext()) {

                        @SuppressWarnings("unchecked")
                        Pair<Boolean, ExpKeyChangeListener> pair = (Pair<Boolean, ExpKeyChangeListener>) i.next();
                        // A true flag posts the callback to the UI thread without waiting. A false
                        // flag runs it inline, so a slow inline listener delays the keys that
                        // follow it.
                        if (UnboxGuard.unboxBoolean(pair.first)) {
                            ThreadPool.getInstance().uiTask(ThreadBiz.BS, "RemoteConfig#ExpAbKeyChangeConsumer",
                                    pair.second::onExpKeyChange);
                            Logger.i(TAG, "[registerUpdateListener] main thread on key changed: %s", key);
                        } else {
                            pair.second.onExpKeyChange();
                            Logger.i(TAG, "[registerUpdateListener] sub thread on key changed: %s", key);
                        }
                    }
                }
            }
        });
    }


    /**
     * 存储变更的实验 key
     * @param keys 变更的 key
     */
    public static void putChangedKeys(Set<String> keys) {
        // With the switch off, nothing in the store is touched.
        if (!isMmkvNotifyEnabled()) {
            Logger.e(TAG, "[putChangedKeys] disable use mmkv to notify changed, return");
            return;
        }

        // The old set is removed first, so a null or empty input leaves no earlier keys for the
        // next dispatch.
        getChangedKeysStore().remove(KEY_CHANGED_KEYS);

        if (keys == null || keys.isEmpty()) {
            return;
        }

        getChangedKeysStore().putStringSet(KEY_CHANGED_KEYS, keys);
        Logger.i(TAG, "[putChangedKeys] put keys size is %s", keys.size());

    }

    /**
     * The AB value, default true, is read on the first call and cached in the static field for the
     * rest of the process, so later AB changes are not seen.
     */
    public static boolean isMmkvNotifyEnabled() {
        if (useMmkvNotify != null) {
            return UnboxGuard.unboxBoolean(useMmkvNotify);
        }

        useMmkvNotify = AbTest.isTrue("config_use_mmkv_notify_key_changed_7500", true);

        return UnboxGuard.unboxBoolean(useMmkvNotify);
    }

    private static ConfigStore getChangedKeysStore() {
        if (changedKeysStore == null) {
            changedKeysStore = RemoteConfig.getProvider().getConfigStore("changed_keys", true).get();
        }
        return changedKeysStore;
    }

}
