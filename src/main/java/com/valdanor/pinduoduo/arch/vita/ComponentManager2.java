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
    HashMap<String/* dir name */, Float> calculateTakeUpSpace(DiskSpaceMonitor.DirSizeStats stats);

    File getTrashDir();

    long getComponentSize(String compKey, String compLocalPath);

    /**
     * Get all local components installed in files dir.
     */
    List<LocalComponentInfo> getLocalComponentList();

    /**
     * 返回 fd 缓存 mmkv
     */
    ExtendedPreferences getKvStore();

    /**
     * Clean the components whose directory changed, off the caller's thread.
     */
    void cleanDirChangeAsync();

    void saveManifestFiles(String compName, String compPath);

    /**
     * Remove the unpacked component directory, and clean mmkv as well.
     */
    void removeCompFiles(String compKey);

    Pair<Boolean, String> prepareSeparatePatch(String compId, LocalComponentInfo lci);

    /**
     * Copy the component's files from the referred path, checked against its manifest.
     */
    Pair<Boolean, String> copyComponentFiles(String compId, LocalComponentInfo lci, String referFilePath);

    /**
     * Clean the given component version off the caller's thread.
     */
    void cleanComponentAsync(String compKey, String dirName, String version, boolean useExternalDir, String sceneKey);

    /**
     * Returns information about a locally installed component, looked up by its unique name.
     */
    LocalComponentInfo getLocalComponent(String compKey);

    /**
     * 组件的 manifest 文件
     */
    File getManifestFile(String compDir, String compName);

    /**
     * 组件 manifest 中的文件
     */
    Set<String> getManifestFiles(String compKey);

    /**
     * Files of the component version to keep.
     */
    Set<String> readKeepFiles(String compDir, String compName, String compVersion);

    /**
     * 组件目录的绝对路径
     */
    String getLocalComponentAbsPath(String compName, String compPath);

    String getComponentVersion(String compKey);

    /**
     * Used as a fallback base directory when the component info has no absolute files directory.
     */
    String getComponentDirPath(String componentKey);

    /**
     * 获取该组件的待更新comp
     */
    List<UpdateComp> getUpdateCompById(String compId);
    /**
     * 获取全部未删除最新版本的组件
     */
    List<UpdateComp> getUpdateComps();

    void cleanTrashAsync();

    /**
     * 获取组件信息
     */
    LocalComponentInfo getComponentInfo(String compKey);

    void cleanComponentDirSync(String compDir);

    void scheduleAutoClean();

}
