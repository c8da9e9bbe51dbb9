/*
 * Single process-wide front for publishing config events onto the EventDispatcher taken from
 * ConfigInitializer. Changed key sets are split into size-limited chunks. Single key updates,
 * version changes and update results each become their own event type. Version changes are
 * serialized by a lock and checked against the last published version, so an older version that
 * arrives after a newer valid one is not published.
 */
package com.valdanor.pinduoduo.arch.config.event;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ConfigCvvConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ConfigKeysConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.GlobalChangeEvent;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.StatChangeEvent;
import com.valdanor.pinduoduo.arch.config.security.CvParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConfigDispatcher {
    /**
     * Volatile together with the double-checked locking in getInstance, so other threads see a
     * fully constructed instance.
     */
    private static volatile ConfigDispatcher instance;
    private final Object lock = new Object();
    /**
     * The last version published; it is read and written only inside the lock in
     * dispatchVersionChange.
     */
    private volatile CvParser lastVersion = null;

    private final EventDispatcher eventDispatcher;

    private ConfigDispatcher() {
        eventDispatcher = ConfigInitializer.getDispatcher();
    }

    public static ConfigDispatcher getInstance() {
        if (instance == null) {
            synchronized (ConfigDispatcher.class) {
                if (instance == null) {
                    instance = new ConfigDispatcher();
                }
            }
        }
        return instance;
    }

    private void postChangedKeys(Set<String> changeSet) {
        eventDispatcher.publish(new ConfigKeysConsumer(changeSet));
    }


    public void dispatchChangeEvent(Set<String> changeSet) {
        Logger.i("PinRC.Dispatcher", "dispatch config Change event, size is %s", changeSet.size());
        // 分批发送
        LimitSizeConsumer.dispatchInChunks(changeSet, keys -> {
            postChangedKeys(keys);
        });
    }

    /**
     * 通知 key 更新
     *
     * @param key 更新 key
     */
    public void notifyKeyUpdate(String key) {
        eventDispatcher.publish(new GlobalChangeEvent(key, 2));
    }


    public void dispatchVersionChange(CvParser newCv, CvParser localCv) {
        // 防止更新 CV 之间的乱序，小的先更新时，可以直接刷新更大的
        synchronized (lock) {
            // Suppose version B, newer than A, is dispatched first. A later call with A then finds
            // lastVersion B valid and A not newer, so A is dropped. A null or invalid lastVersion
            // lets any version through.
            boolean needDispatch = (this.lastVersion == null || !this.lastVersion.checkValid() || newCv.isNewerThan(this.lastVersion));
            if (needDispatch) {
                Logger.i("PinRC.Dispatcher", "dispatchCvvChangeEvent. newCv: %s, localCv: %s, lastCv: %s",
                        newCv.getCvText(), localCv != null ? localCv.getCvText() : "0", this.lastVersion != null ? this.lastVersion.getCvText() : "0");
                // A missing local version is reported as the text "0".
                eventDispatcher.publish(new ConfigCvvConsumer(localCv != null ? localCv.getCvText() : "0", newCv.getCvText()));
                this.lastVersion = newCv;
            }
        }
    }


    /**
     * 推送 更新结果 信息
     */
    public void dispatchUpdateResult(String checkUpdateKey, String updateResult) {
        Map<String, String> map = new HashMap<>();
        // Nulls become empty strings, so the event map always carries both keys.
        NullSafeOps.safeMapPut(map, "key_check_update", checkUpdateKey != null ? checkUpdateKey : "");
        NullSafeOps.safeMapPut(map, "key_update_result", updateResult != null ? updateResult : "");
        eventDispatcher.publish(new StatChangeEvent(map));
    }

}
