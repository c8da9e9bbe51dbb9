/*
 * Implements both IVitaFileManager and ComponentManager2 without touching components on disk. The
 * directory getters return relative File objects. Collection lookups mostly return new, empty
 * collections, while most single-item lookups return null and sizes return 0. The clean, save and
 * remove methods do nothing. The two patch and copy methods return false with a fixed message.
 * getUpdateCompList returns null, while getUpdateComps and getUpdateCompById return empty lists,
 * so callers must not treat the two kinds of result alike. getMmkv and getKvStore build a new
 * dummy store on every call, so nothing written through one returned store is visible through the
 * next.
 */
package com.valdanor.pinduoduo.arch.vita.dummy;

import android.util.Pair;

import com.valdanor.pinduoduo.arch.vita.ComponentManager2;
import com.valdanor.pinduoduo.arch.vita.DummySharePreference;
import com.valdanor.pinduoduo.arch.vita.IVitaFileManager;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.storage.DiskSpaceMonitor;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DummyVitaFileManager implements IVitaFileManager, ComponentManager2 {

  @Override
  public File getComponentDir() {
    // This relative path is resolved against the process working directory; creating the File
    // object does not create the directory.
    return new File(".components");
  }

  @Override
  public File getTrashDir() {
    // The trash directory is the working directory itself.
    return new File(".");
  }

  @Override
  public List<LocalComponentInfo> getAllLocalCompInfo() {
    // A new list is returned each time, so a caller that modifies it does not change later
    // results.
    return new ArrayList<LocalComponentInfo>();
  }

  @Override
  public HashMap<String, Float> calculateTakeUpSpace(DiskSpaceMonitor.DirSizeStats dirSizeStats) {
    return new HashMap<>();
  }

  @Override
  public IVitaMMKV getMmkv() {
    // A fresh DummyVitaMMKV is returned per call; its getters return fixed values whatever was
    // written to it.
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
    // A size of 0 is returned for every component and version, so size-based decisions see nothing
    // to free.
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

  @Override
  public List<UpdateComp> getUpdateCompList() {
    // Returns null rather than an empty list, unlike getUpdateComps below.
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

  @Override
  public long getComponentSize(String compKey, String compLocalPath) {
    return 0;
  }

  @Override
  public List<LocalComponentInfo> getLocalComponentList() {
    return new ArrayList<LocalComponentInfo>();
  }

  @Override
  public ExtendedPreferences getKvStore() {
    // Each call returns a new DummySharePreference, so no state is shared between callers.
    return new DummySharePreference();
  }

  @Override
  public void cleanDirChangeAsync() {}

  @Override
  public void saveManifestFiles(String compName, String compPath) {}

  @Override
  public void removeCompFiles(String compKey) {}

  @Override
  public Pair<Boolean, String> prepareSeparatePatch(String compId, LocalComponentInfo lci) {
    // The Boolean reports false, and the String carries "dummy file manager" as the reason.
    return new Pair<>(false, "dummy file manager");
  }

  @Override
  public Pair<Boolean, String> copyComponentFiles(String compId, LocalComponentInfo lci, String referFilePath) {
    return new Pair<>(false, "dummy file manager");
  }

  @Override
  public void cleanComponentAsync(String compKey, String dirName, String version, boolean useExternalDir, String sceneKey) {}

  @Override
  public File getManifestFile(String compDir, String compName) {
    return null;
  }

  @Override
  public Set<String> getManifestFiles(String compKey) {
    return new HashSet<String>();
  }

  @Override
  public Set<String> readKeepFiles(String compDir, String compName, String compVersion) {
    return new HashSet<String>();
  }

  @Override
  public String getLocalComponentAbsPath(String compName, String compPath) {
    return null;
  }

  @Override
  public String getComponentVersion(String compKey) {
    return null;
  }

  @Override
  public String getComponentDirPath(String componentKey) {
    return null;
  }

  @Override
  public List<UpdateComp> getUpdateCompById(String compId) {
    return new ArrayList<UpdateComp>();
  }

  @Override
  public List<UpdateComp> getUpdateComps() {
    return new ArrayList<UpdateComp>();
  }

  @Override
  public LocalComponentInfo getComponentInfo(String compKey) {
    return null;
  }

  @Override
  public void cleanComponentDirSync(String compDir) {}

  @Override
  public void scheduleAutoClean() {}
}
