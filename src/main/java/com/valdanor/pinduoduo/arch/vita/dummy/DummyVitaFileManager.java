package com.valdanor.pinduoduo.arch.vita.dummy;

import com.valdanor.pinduoduo.arch.vita.IVitaFileManager;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.storage.DiskSpaceMonitor;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * File manager with no storage behind it: paths are relative to the working directory, lists are
 * empty and lookups return null or 0.
 */
public class DummyVitaFileManager implements IVitaFileManager {

  @Override
  public File getComponentDir() {
    // A relative path, resolved against the process working directory.
    return new File(".components");
  }

  @Override
  public File getTrashDir() {
    // The trash directory is the working directory itself.
    return new File(".");
  }

  @Override
  public List<LocalComponentInfo> getAllLocalCompInfo() {
    return new ArrayList<LocalComponentInfo>();
  }

  @Override
  public HashMap<String, Float> calculateTakeUpSpace(DiskSpaceMonitor.DirSizeStats dirSizeStats) {
    return new HashMap<>();
  }

  @Override
  public IVitaMMKV getMmkv() {
    return new DummyVitaMMKV();
  }

  @Override
  public void autoClean() {

  }

  @Override
  public void cleanByCompKey(String compId, String compKey, String operator, String physicalPath) {

  }

  @Override
  public void cleanTrashAsync() {}

  @Override
  public long getComponentDiskSize(String comp_id, String version) {
    return 0;
  }

  @Override
  public String getComponentFolder(String comp_id) {
    return null;
  }

  @Override
  public LocalComponentInfo getLocalComponent(String compId) {
    return null;
  }

  /**
   * Returns null, not an empty list, unlike getAllLocalCompInfo, so callers must check for null.
   */
  @Override
  public List<UpdateComp> getUpdateCompList() {
    return null;
  }

  @Override
  public String getVersion(String compId) {
    return null;
  }

  @Override
  public LocalComponentInfo removeCompInfo(String compId) {
    return null;
  }
}
