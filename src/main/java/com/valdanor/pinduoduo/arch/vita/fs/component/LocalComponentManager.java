package com.valdanor.pinduoduo.arch.vita.fs.component;

import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;

import java.util.Collection;

/**
 * The record of the components installed on this device: which component is at which version in
 * which folder, with listeners told of each change (in this process or, by broadcast, another).
 */
public interface LocalComponentManager {

    Collection<LocalComponentInfo> getAllComponents();

    LocalComponentInfo getComponent(String compId);

    boolean containsComponent(LocalComponentInfo compInfo);

    LocalComponentInfo findComponentByName(String compId);

    LocalComponentInfo findComponent(String compId, String version);

    boolean deleteComponentVersion(String compId, String version, String newDirName);

    boolean removeComponent(LocalComponentInfo compInfo);

    boolean deleteComponents(Collection<LocalComponentInfo> components);

    void notifyStateChange(String compId, boolean isFileSeparatePatching, Boolean isUsedFileSeparatePatch);

    void registerListener(ComponentListener componentListener);

    /**
     * Callbacks default to no-ops, so listeners override only the events they need.
     */
    interface ComponentListener {
        default void onCompUpgrade(LocalComponentInfo oldCompInfo, LocalComponentInfo newCompInfo, boolean fromCurrentProcess) {
        }

        default void onCompDowngrade(LocalComponentInfo oldCompInfo, LocalComponentInfo newCompInfo, boolean fromCurrentProcess) {
        }

        default void onCompAdd(LocalComponentInfo compInfo, boolean fromCurrentProcess) {
        }

        default void onCompRemove(LocalComponentInfo compInfo, boolean fromCurrentProcess) {
        }

        default void onPropertyChange(LocalComponentInfo compInfo, boolean fromCurrentProcess) {
        }

        /**
         * The component's separate files dir changed (it was moved); old and new info are given.
         */
        default void onAbsFilesDirUpdate(LocalComponentInfo oldCompInfo, LocalComponentInfo newCompInfo, boolean fromCurrentProcess) {
        }
    }
}
