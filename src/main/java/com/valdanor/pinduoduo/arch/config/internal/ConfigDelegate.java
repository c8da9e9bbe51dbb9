/*
 * Declares the contract for a config delegate: it hands out a Component and is told when a flag
 * key changes, with its new enabled state, or when any key changes. UpdateManager casts its
 * delegate to MainTrigger to request manual experiment updates, so the delegate it receives is
 * expected to be one.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import com.valdanor.pinduoduo.arch.config.internal.ab.AbNewStore;
import com.valdanor.pinduoduo.arch.config.internal.ab.BackupAbFunction;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.store2.ExpCommonDataStore;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpPairs;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpStore;
import com.valdanor.pinduoduo.arch.config.internal.store.EntryStore;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

public interface ConfigDelegate {
    Component getComponent();

    void onFlagChanged(String key, boolean enabled);

    void onKeyChanged(String key);

    /**
     * The accessor set returned by getComponent; getBooleanSupplier and getExpItem are the only
     * ones resolved per key, the rest take no arguments.
     */
    public interface Component {
        AbNewStore getAbStore();

        BackupAbFunction getBackupAbFunction();

        Supplier<Boolean> getBooleanSupplier(String key);

        AbExpPairs.ExpItem getExpItem(String key);

        AbExpPairs getAbExpPairs();

        AbExpStore getAbExpStore();

        ExpCommonDataStore getExpCommonStore();

        EntryStore getEntryStore();

        EventDispatcher getDispatcher();
    }
}
