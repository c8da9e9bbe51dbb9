package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.storage.DiskSpaceMonitor;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Local storage for components: per-component dirs, versions, cleanup, trash and metadata kept in
 * MMKV. Some methods take the raw compId and others a hashed id, so pass the form each signature
 * names.
 */
public interface IVitaFileManager {

    /**
     * empty version, used for replace null
     */
    String EMPTY_VERSION = "0.0.0";

    /**
     * clean trash dir
     */
    void cleanTrashAsync();

    /**
     * calculate space taken up by comps
     *
     * @return space taken up by comps
     */
    HashMap<String, Float> calculateTakeUpSpace(DiskSpaceMonitor.DirSizeStats dirSizeStats);

    /**
     * remove component info locally
     *
     * @param compId comp id
     */
    LocalComponentInfo removeCompInfo(String compId);

    /**
     * get comp folder
     *
     * @param hashedCompId comp folder
     */
    String getComponentFolder(String hashedCompId);

    /**
     * get comp version
     *
     * @param compId component id
     */
    String getVersion(String compId);

    /**
     * clean comp versions
     *
     * @param compId       component id
     * @param hashedCompId hashed component id
     * @param flag         clean flag
     * @param keepVersion  version to keep
     */
    void cleanByCompKey(String compId, String hashedCompId, String flag, String keepVersion);

    /**
     * get comp disk size
     *
     * @param compId      component id
     * @param hashedVersion hash version
     * @return comp disk size
     */
    long getComponentDiskSize(String compId, String hashedVersion);

    /**
     * get installed component
     *
     * @param compId component id
     * @return component obj
     */
    LocalComponentInfo getLocalComponent(String compId);

    /**
     * get installed comps
     *
     * @return local components
     */
    List<LocalComponentInfo> getAllLocalCompInfo();

    /**
     * load update comp info
     *
     * @return update comp list
     */
    List<UpdateComp> getUpdateCompList();

    /**
     * load comp file root dir
     *
     * @return file root dir
     */
    File getComponentDir();

    /**
     * get vita trash dir
     *
     * @return vita trash dir
     */
    File getTrashDir();

    /**
     * do clean task
     */
    void autoClean();

    /**
     * get mmkv storage ref to component meta
     *
     * @return vita's mmkv
     */
    IVitaMMKV getMmkv();
}
