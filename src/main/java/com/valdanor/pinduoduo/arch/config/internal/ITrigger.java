/*
 * Declares the component that drives config startup. It reacts to logging-state changes, gateway
 * version changes and clear requests, and supplies the request header. Through context() it
 * exposes an IContext that bundles the pair stores, AB stores, event dispatcher, backup AB
 * function and a file locator for internal use. In Initializer, onInit is called once before the
 * trigger is passed to ConfigDelegate and RemoteConfigInternal.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import com.valdanor.pinduoduo.arch.config.HeaderInteractor;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABItem;
import com.valdanor.pinduoduo.arch.config.internal.ab.AbNewStore;
import com.valdanor.pinduoduo.arch.config.internal.ab.BackupAbFunction;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpNewStore;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpPairs;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpRecordPairs;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.pair.CommonPairs;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.io.File;

public interface ITrigger {
    void onInit();

    void onLoggingStateChanged(String state);

    HeaderInteractor header();

    void onGatewayVersionChanged(String gatewayVersion, boolean isCvv);

    /**
     * Provide the injected Configs for apollo internal,
     */
    interface IContext {
        CommonPairs common();

        ABExpPairs newAB();

        ABExpRecordPairs newABUseRecord();

        ABExpPairs.ABExpItem getExpItem(String key);

        /**
         * Returns a Supplier, so the boolean is produced when get() is called rather than at the
         * time of the lookup.
         */
        Supplier<Boolean> readAb(String key);

        ABItem readAbItem(String key);

        AbNewStore getAbNewStore();

        ABExpNewStore getAbExpNewStore();

        EventDispatcher dispatcher();

        FileLocator filer();

        BackupAbFunction getBackupAB();
    }

    interface FileLocator {
        /**
         * Maps a name to a File; the interface does not require the file to exist.
         */
        File locate(String name);
    }

    IContext context();

    void onClear();

    void onExpAbClear();
}
