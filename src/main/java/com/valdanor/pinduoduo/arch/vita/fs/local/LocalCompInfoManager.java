/*
 * Declares the contract for a keyed store of local component records, looked up and removed by
 * component id, updated singly or in bulk, and added or upgraded through one call. Registered
 * listeners are told about upgrades, downgrades, additions and removals, each with an isAffected
 * flag.
 */
package com.valdanor.pinduoduo.arch.vita.fs.local;

import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;

import java.util.Collection;

public interface LocalCompInfoManager {

    void addListener(Listener listener);

    void removeListener(Listener listener);

    Collection<LocalComponentInfo> getAllLocalComps();

    LocalComponentInfo getLocalComp(String compId);

    boolean updateLocalComp(LocalComponentInfo info);

    boolean updateLocalComps(Collection<LocalComponentInfo> infoList);

    boolean addOrUpgradeLocalComp(LocalComponentInfo newInfo);

    LocalComponentInfo removeLocalComp(String compId);

    @Deprecated
    void updateCompVersionForMem(String compId, String version);

    /**
     * Every callback has an empty default body, so a listener overrides only the events it needs.
     */
    interface Listener {

        default void onCompUpgrade(LocalComponentInfo oldComp, LocalComponentInfo newComp, boolean isAffected) {

        }

        default void onCompDowngrade(LocalComponentInfo oldComp, LocalComponentInfo newComp, boolean isAffected) {

        }

        default void onCompAdd(LocalComponentInfo newComp, boolean isAffected) {

        }

        default void onCompRemove(LocalComponentInfo oldComp, boolean isAffected) {

        }

    }

}
