package com.valdanor.pinduoduo.arch.vita;

import android.util.Pair;

import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.storage.DiskSpaceMonitor;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * File managements of components.
 */
public interface ComponentManager2 {


    /**
     * Keys are directory names, and the values are sizes.
     */
    HashMap<String/* dir name */, Float> getDirSizes(DiskSpaceMonitor.DirSizeStats stats);

    File getRootDir();

    long getCompSize(String compName, String version);

    /**
     * Get all local components installed in files dir.
     */
    List<LocalComponentInfo> getAllLocalComponents();

    /**
     * 返回 fd 缓存 mmkv
     */
    ExtendedPreferences getFdCacheStore();

    /**
     * Remove all components that were not referenced.
     */
    void removeUnreferenced();

    void unpackComponent(String compName, String version);

    /**
     * Remove the unpacked component directory, and clean mmkv as well.
     */
    void removeComponent(String compName);

    Pair<Boolean, String> verifyComponent(String compName, LocalComponentInfo lci);

    /**
     * Unpack the component if necessary, and verify the component data.
     */
    Pair<Boolean, String> unpackAndVerify(String compName, LocalComponentInfo lci, String reason);

    /**
     * Put given component to death queue.
     */
    void putToDeathQueue(String name, String version, String errorMsg, boolean isFallBack, String compNames);

    /**
     * Returns information about a locally installed component, looked up by its unique name.
     */
    LocalComponentInfo getLocalComponentInfo(String componentName);

    /**
     * 文件层面展开读取组件文件
     */
    File getComponentFile(String componentName, String version);

    /**
     * 文件展开层面获取对应组件的文件目录
     */
    Set<String> listComponentFiles(String componentName);

    /**
     * Get files path list in the path component.
     */
    Set<String> getFilePaths(String dirName, String compName, String version);

    /**
     * 获取组件的最新版本
     */
    String getLatestVersion(String compName, String dirName);

    String getCompVersion(String compName);

    /**
     * Used as a fallback base directory when the component info has no absolute files directory.
     */
    String getComponentDir(String compName);

    /**
     * 获取目录下所有比较新的comp
     */
    List<UpdateComp> getUpdateCompsByDir(String dirName);
    /**
     * 获取全部未删除最新版本的组件
     */
    List<UpdateComp> getAllUpdateComps();

    void refresh();

    /**
     * 获取同目录下比较新的comp
     */
    LocalComponentInfo getNewerCompInDir(String compName);

    void touchComponent(String compName);

    void initialize();

}
