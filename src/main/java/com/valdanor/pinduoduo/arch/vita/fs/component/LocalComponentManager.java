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

    interface ComponentListener {
        void onCompUpgrade(LocalComponentInfo oldCompInfo, LocalComponentInfo newCompInfo, boolean fromCurrentProcess);

        void onCompDowngrade(LocalComponentInfo oldCompInfo, LocalComponentInfo newCompInfo, boolean fromCurrentProcess);

        void onCompAdd(LocalComponentInfo compInfo, boolean fromCurrentProcess);

        void onCompRemove(LocalComponentInfo compInfo, boolean fromCurrentProcess);

        void onPropertyChange(LocalComponentInfo compInfo, boolean fromCurrentProcess);
    }
}
