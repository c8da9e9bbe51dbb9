/*
 * Manages the on-disk storage of Vita components: it resolves component directories and manifests,
 * reports sizes and disk usage, and deletes files that no manifest still keeps. A single instance
 * is made by create(), which builds the shared key-value store through the given VitaConfig.
 * Cleanup runs on FsOperationExecutor: autoClean, per-component cleans and removal of stale root
 * directories. The directory scans take the file-system GC write lock, and every deleting method
 * holds the private lock. Before deleting it writes a ".dirty" marker into the component directory
 * and removes it afterwards, so a clean that fails part way leaves the marker for autoClean to
 * find. It also builds update lists filtered by app version and copies manifest-listed files for
 * separate patches.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.ComponentManager2;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatch;
import com.valdanor.pinduoduo.arch.vita.TimingCallback;
import com.valdanor.pinduoduo.arch.vita.VitaConfig;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.fs.executor.FsOperationExecutor;
import com.valdanor.pinduoduo.arch.vita.fs.manifest.ComponentManifest;
import com.valdanor.pinduoduo.arch.vita.fs.manifest.ManifestReader;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.storage.DiskSpaceMonitor;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ComponentReporter;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.SetUtil;
import com.valdanor.pinduoduo.arch.vita.utils.StringMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;
import com.valdanor.pinduoduo.vita.patch.util.Md5Calculator;
import com.valdanor.pinduoduo.vita.patch.util.PatchUtils;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * @Description: 处理Vita的物理存储。
 *
 */
public class VitaFileManager implements ComponentManager2 {

  private static final String TAG = "Vita.VitaFileManager";
  /**
   * Name of the marker file placed in a component directory while files are being deleted;
   * autoClean re-cleans any legacy directory where it is still present.
   */
  private static final String DIRTY_FILE = ".dirty";
  /**
   * KV key holding the wall-clock milliseconds of the last finished autoClean; scheduleAutoClean
   * compares against it to run at most once per 24 hours.
   */
  private static final String LAST_AUTO_CLEAN_TIMESTAMP = "lastAutoCleanTimestamp";
  private static final String KV_NAME = "Vita";
  /**
   * Monitor held by cleanComponent, cleanComponentDir and removeCompFiles, so only one of them
   * deletes component files at a time.
   */
  private final Object lock = new Object();

  /**
   * Keys whose removal is being awaited; onCompRemoveFinished drops each finished key and fires
   * the listeners when this set becomes empty.
   */
  private final Set<String> removedCompIds = new CopyOnWriteArraySet<>();
  /**
   * Keys reported finished while not present in removedCompIds; cleared together with the
   * listeners once removedCompIds drains.
   */
  private final Set<String> pendingCompIds = new CopyOnWriteArraySet<>();
  /**
   * Callbacks given sizeRecord once, when removedCompIds becomes empty, and then discarded.
   */
  private final List<TimingCallback> listeners = new CopyOnWriteArrayList<>();
  /**
   * Parser for the JSON in .md5checker files read by getComponentSize.
   */
  private Gson gson;
  private static VitaFileManager instance;

  /**
   * KV key accumulating, across runs, the total bytes deleted by cleanDirChangeComps.
   */
  private static final String DIR_CHANGE_SIZE = "dir_change_cleaned_size";

  /**
   * Vita 的 KV 存储
   */
  private static ExtendedPreferences kvStore;

  /**
   * Value handed to each TimingCallback; reset to (0, 0) right after they are notified.
   */
  private Pair<Long, Long> sizeRecord = new Pair<>(0L, 0L);
  /**
   * Cached .trash directory, resolved on the first getTrashDir call.
   */
  private File trashDir;
  private final VitaConfig kvStoreProvider;

  /**
   * Registers with VitaContext, then stores the provider before init(), because init calls
   * getKvStore, which reads kvStoreProvider.
   */
  private VitaFileManager(VitaConfig kvStoreProvider) {
    VitaContext.setFileManager(this);
    this.kvStoreProvider = kvStoreProvider;
    init();
  }

  /**
   * Creates the Gson parser and the static KV store and logs how many milliseconds this took.
   */
  private void init() {
    long startTime = SystemClock.elapsedRealtime();
    gson = new Gson();
    kvStore = getKvStore();
    long cost = SystemClock.elapsedRealtime() - startTime;
    Logger.i(TAG, "VitaFileManager init cost: %d", cost);
  }

  /**
   * Recursively sums the lengths of regular files under fileDir. The lengths of directory entries
   * go into dirSizeStats.incDirSize rather than the result. Example: files of 10 and 20 bytes plus
   * a subdirectory holding a 5-byte file return 35, and the subdirectory's own length is added to
   * incDirSize.
   */
  private long getDirSize(File fileDir, DiskSpaceMonitor.DirSizeStats dirSizeStats) {
    File[] listFiles = fileDir.listFiles();
    // listFiles gives null for a non-directory or on an I/O error; both count as empty, so the
    // directory's own length goes to emptyDirSize and nothing is added to the total.
    if (listFiles == null || listFiles.length <= 0) {
      dirSizeStats.emptyDirSize += fileDir.length();
      return 0L;
    }
    long totalSpace = 0;
    for (File file : listFiles) {
      if (file == null) {
        continue;
      }
      if (!file.isDirectory()) {
        totalSpace += file.length();
        continue;
      }

      dirSizeStats.incDirSize += file.length();
      totalSpace += getDirSize(file, dirSizeStats);
    }
    return totalSpace;
  }

  /**
   * Runs only if the GC write lock is obtained within 1000 ms. If it is not, the timestamp is not
   * written, so the next scheduleAutoClean call tries again.
   */
  private void autoClean() {
    if (!VitaContext.getFileSystem().getGcLock().tryLockWrite("innerAutoClean", 1000)) {
      Logger.w(TAG, "can not lock gc in 1000ms");
      return;
    }

    Logger.i(TAG, "Start autoClean");
    // Only legacy directories (useNewDir false) are considered; the set collapses directories
    // shared by several components into one entry.
    Set<String> dirNames = getLegacyDirNames();
    for (String dirName : dirNames) {
      if (isDirty(dirName)) {
        cleanComponentDir(dirName);
      }
    }
    Logger.i(TAG, "End autoClean");
    // The timestamp is written only after every dirty directory has been processed, which starts
    // the 24-hour wait in scheduleAutoClean.
    kvStore.putLong(LAST_AUTO_CLEAN_TIMESTAMP, System.currentTimeMillis()).commit();
    VitaContext.getFileSystem().getGcLock().unlockWrite("innerAutoClean");
  }

  /**
   * Collects the distinct dirName values of components that do not use the new directory layout.
   */
  private Set<String> getLegacyDirNames() {
    Set<String> dirNames = new HashSet<>();
    for (LocalComponentInfo info : loadLocalComponents()) {
      if (info.useNewDir) {
        continue;
      }
      dirNames.add(info.dirName);
    }
    return dirNames;
  }

  /**
   * Every component known to the file store; the cleanup, listing and update methods here all read
   * from this source.
   */
  private Collection<LocalComponentInfo> loadLocalComponents() {
    return VitaContext.getModuleProvider().getFileStore().getAllComponents();
  }

  /**
   * Despite its name, returns the files of compKey that no other component still needs: its own
   * manifest entries plus its manifest name, minus entries kept by others in dirName or in a
   * subdirectory of it. Example: A in "web" keeps {a.js, s.css}, B in "web" keeps {s.css} and C in
   * "web/sub" keeps {x.js}; for A the result is {a.js, A.manifest}, and "sub/x.js" would be
   * removed had it been listed.
   */
  private Set<String> collectKeepFiles(String dirName, String compKey, String version) {
    // Copied into a new set so it can be edited here whatever readKeepFiles returns.
    Set<String> keepSet = new HashSet<>(readKeepFiles(dirName, compKey, version));
    // Adds the component's own manifest so it is deleted as well, unless another component lists
    // it.
    keepSet.add(getManifestFileName(compKey));
    Iterator<LocalComponentInfo> iterator = loadLocalComponents().iterator();
    while (iterator.hasNext()) {
      LocalComponentInfo localInfo = iterator.next();
      if (TextUtils.equals(localInfo.uniqueName, compKey)) {
        // 排除自己
        continue;
      }

      // 1. 找出除自己意外的其他模块，读取他们的 manifest，从 keepSet 中移除
      if (localInfo.dirName.equals(dirName)) {
        Logger.i(TAG, "read manifest of %s", dirName);
        Set<String> components = readKeepFiles(dirName, localInfo.uniqueName, localInfo.version);
        SetUtil.removeAll(keepSet, components);
      }
      // 2. 模块化处理：根据约定，以 dirName 为前缀的相对路径不应该被删除
      if (localInfo.dirName.startsWith(dirName + File.separator)) {
        Logger.i(TAG, "read manifest of %s", localInfo.dirName);
        Set<String> components = readKeepFiles(localInfo.dirName, localInfo.uniqueName, localInfo.version);
        Set<String> keep = new HashSet<>();
        // 移除掉传入的 dirName 前缀
        String prefix = localInfo.dirName.substring(dirName.length() + 1);
        for (String f : components) {
          if (f == null) {
            continue;
          }
          keep.add(prefix + File.separator + f);
        }
        SetUtil.removeAll(keepSet, keep);
      }
    }

    return keepSet;
  }

  /**
   * Under the shared lock, optionally notifies listeners that compKey is changing (file path
   * null), measures its size, deletes the files from collectKeepFiles and then reports the
   * deletion. Any exception is logged and reported with code 9 against compKey. If the failure
   * comes after the marker is created, the .dirty file stays, and autoClean later re-cleans that
   * directory.
   */
  private void cleanComponent(String compKey, String dirName, String version, String sceneKey) {
    synchronized (lock) {
      Logger.i(TAG, "start to clean component key: %s", compKey);
      Exception throwable = null;
      try {
        if (ABUtils.isCompDeleteNotify()) {
          Set<String> compIds = new HashSet<>();
          compIds.add(compKey);
          ((VitaManagerImpl) VitaContext.getVitaManager()).notifyUpdateStart(compIds);
          // 通知组件文件变更，path 传 null
          ((VitaManagerImpl) VitaContext.getVitaManager()).notifyCompFileReady(compKey, version, null);
        }
        File compDir = new File(VitaContext.getComponentRootDir(), dirName);
        // Measured before deletion, since the files it counts are removed below.
        long compDirSize = getComponentSize(compKey, compDir.getAbsolutePath());
        Set<String> allKeepFiles = collectKeepFiles(dirName, compKey, version);
        // 到这里时 allKeepFiles 只保留了需要删除的文件
        Logger.i(TAG, "scan dir finish, need delete file count:%d", allKeepFiles.size());

        // The marker goes down before the first delete and comes off after the last, so its
        // presence means a deletion in that directory did not complete.
        createDirtyFile(dirName);
        for (String fileName : allKeepFiles) {
          File file = new File(compDir, fileName);
          // Only regular files are deleted; directory entries and paths that no longer exist are
          // skipped.
          if (file.isFile()) {
            Logger.i(TAG, "start to delete file:%s", fileName);
            SensitiveApiGuard.deleteFile(file);
          }
        }
        removeDirtyFile(dirName);
        Logger.i(TAG, "finish clean component, componentKey=%s", compKey);

        if (ABUtils.isCompDeleteNotify()) {
          ((VitaManagerImpl) VitaContext.getVitaManager()).postCompUpdated(compKey);
        }
        // 组件清理上报
        ComponentReporter.reportDeleteComponent(compKey, compDirSize, version, sceneKey);
      } catch (Exception e) {
        Logger.e(TAG, "clean components Error: %s", NullSafeOps.safeExceptionMessage(e));
        throwable = e;
        Map<String, String> params = StringMapBuilder.create().put("component_type", dirName).getParams();
        if (e instanceof ManifestReader.ManifestException) {
          ManifestReader.ManifestException manifestException = (ManifestReader.ManifestException) e;
          getComponentInfo(manifestException.stage);
          NullSafeOps.safeMapPut(params, "comp_key", manifestException.stage);
          NullSafeOps.safeMapPut(params, "comp_version", manifestException.source);
        }
        // Every failure, including manifest errors, ends in this tag report with code 9 rather
        // than propagating.
        VitaContext.getModuleProvider().getReporter().reportTagMessage(compKey, 9, NullSafeOps.safeExceptionMessage(throwable));
      }
    }
  }


  /**
   * A no-op when the marker already exists. A failure to create it is only logged, so the deletion
   * still proceeds without a marker.
   */
  private void createDirtyFile(String compDirName) {
    if (isDirty(compDirName)) {
      Logger.w(TAG, "createDirtyFile compDirName: %s is dirty existed", compDirName);
      return;
    }

    File dirtyFile = getDirtyFile(compDirName);
    try {
      dirtyFile.createNewFile();
    } catch (IOException e) {
      Logger.e(TAG, "fail to create dirty file, compDirName is " + compDirName, e);
    }
  }

  /**
   * Deletes the marker only if it exists, so it is safe to call after a clean that never created
   * one.
   */
  private void removeDirtyFile(String compDirName) {
    if (isDirty(compDirName)) {
      SensitiveApiGuard.deleteFile(getDirtyFile(compDirName));
    }
  }

  /**
   * The marker path is <component root>/<compDirName>/.dirty.
   */
  private File getDirtyFile(String compDirName) {
    return new File(VitaContext.getComponentRootDir() + File.separator + compDirName, DIRTY_FILE);
  }

  private boolean isDirty(String compDirName) {
    File dirtyFile = getDirtyFile(compDirName);
    return NullSafeOps.safeFileExists(dirtyFile);
  }

  /**
   * Cleans a whole directory rather than one component. It unions the keep files of every legacy
   * component in compDirName, plus subdirectory components when config
   * "ab_should_judge_sub_dir_53500" (default true) is on. It then clears everything else through
   * VitaUtils.clearFilesOnKeep. A missing directory is a no-op, and errors are reported with code
   * 9.
   */
  private void cleanComponentDir(String compDirName) {
    synchronized (lock) {
      Logger.i(TAG, "start to clean components dir: %s", compDirName);
      Exception throwable = null;

      try {
        File componentDir = new File(VitaContext.getComponentRootDir(), compDirName);
        if (!componentDir.exists()) {
          Logger.i(TAG, "innerCleanByDir, compDirName: %s not exist", componentDir.getAbsolutePath());
          return;
        }

        Set<String> fileSet = new HashSet<>();
        // Set when at least one component matched the directory, even if its manifest gave no
        // files; this separates "manifest read but empty" from "no owner found".
        boolean lastModelLoadIsSuccess = false;

        boolean judgeSubDir = VitaContext.getConfigCenter().getBoolean("ab_should_judge_sub_dir_53500", true);
        Iterator<LocalComponentInfo> iterator = loadLocalComponents().iterator();
        while (iterator.hasNext()) {
          LocalComponentInfo localInfo = iterator.next();
          if (localInfo.useNewDir) {
            continue;
          }

          if (localInfo.dirName.equals(compDirName)) {
            // 找出该目录下所有模块的 manifest file，进行汇总保留
            Logger.i(TAG, "read manifest of %s", compDirName);
            Set<String> components = readKeepFiles(compDirName, localInfo.uniqueName, localInfo.version);
            fileSet.addAll(components);
            lastModelLoadIsSuccess = true;
          }
          // 模块化处理：根据约定，以 compDirName 为前缀的相对路径不应该被删除
          if (judgeSubDir && localInfo.dirName.startsWith(compDirName + File.separator)) {
            Logger.i(TAG, "read manifest of %s", localInfo.dirName);
            Set<String> components = readKeepFiles(localInfo.dirName, localInfo.uniqueName, localInfo.version);
            Set<String> keep = new HashSet<>();
            // 移除掉传入的 dirName 前缀
            for (String f : components) {
              if (f == null) {
                continue;
              }
              // Same re-prefixing as in collectKeepFiles: for compDirName "web" and component dir
              // "web/sub", the prefix is "sub".
              String prefix = localInfo.dirName.substring(compDirName.length() + 1);
              keep.add(prefix + File.separator + f);
            }
            fileSet.addAll(keep);
            lastModelLoadIsSuccess = true;
          }
        }

        // Refuses to clear when a matching component existed but the union of keep files is empty,
        // reporting code 8 instead. When no component matched at all, fileSet is empty too, but
        // clearing still goes ahead.
        if (fileSet.isEmpty() && lastModelLoadIsSuccess) {
          // 上报，不清理文件
          Logger.e(TAG, "manifest is empty, dir is %s", compDirName);
          VitaContext.getModuleProvider().getReporter().reportCodeMessage(8, "Manifest parsing error, keepFiles is empty");
          return;
        }

        // 打 dirty 标记，清理完成后移除
        createDirtyFile(compDirName);
        VitaUtils.clearFilesOnKeep(componentDir, fileSet);
        removeDirtyFile(compDirName);
        Logger.i(TAG, "finish clean components");
      } catch (Exception e) {
        Logger.e(TAG, "clean components Error: %s", NullSafeOps.safeExceptionMessage(e));
        throwable = e;
        Map<String, String> params = StringMapBuilder.create().put("component_type", compDirName).getParams();
        if (e instanceof ManifestReader.ManifestException) {
          ManifestReader.ManifestException manifestException = (ManifestReader.ManifestException) e;
          getComponentInfo(manifestException.stage);
          NullSafeOps.safeMapPut(params, "comp_key", manifestException.stage);
          NullSafeOps.safeMapPut(params, "comp_version", manifestException.source);
        }


        // Unlike cleanComponent, failures here are reported as a code message (9) without a
        // component key.
        VitaContext.getModuleProvider().getReporter().reportCodeMessage(9, NullSafeOps.safeExceptionMessage(throwable));
      }
    }
  }

  /**
   * Synchronized. If compKey is awaited, it is removed, and once none remain every listener gets
   * sizeRecord, the listeners and pending keys are cleared and sizeRecord resets. Disk usage is
   * then recomputed for the log. A key that is not awaited is only recorded in pendingCompIds.
   */
  private synchronized void onCompRemoveFinished(String compKey) {
    Logger.i(TAG, "updateHasRemoveCompId is %s", compKey);
    if (removedCompIds.contains(compKey)) {
      removedCompIds.remove(compKey);
      if (removedCompIds.isEmpty()) {
        Iterator<TimingCallback> callbackIterator = NullSafeOps.safeListIterator(listeners);
        while (callbackIterator.hasNext()) {
          callbackIterator.next().onTiming(sizeRecord);
        }
        listeners.clear();
        pendingCompIds.clear();
        sizeRecord = new Pair<>(0L, 0L);
        DiskSpaceMonitor.DirSizeStats dirSizeStats = new DiskSpaceMonitor.DirSizeStats();
        // calculateTakeUpSpace also deletes directories of ignored components as a side effect, so
        // this logging step can remove files.
        calculateTakeUpSpace(dirSizeStats);
        List<LocalComponentInfo> localComponentInfos = getLocalComponentList();
        Logger.i(TAG, "after clean: %d, components num is %d", dirSizeStats.incDirSize, NullSafeOps.safeListSize(localComponentInfos));
      }
    } else {
      pendingCompIds.add(compKey);
    }
  }

  /**
   * Deletes top-level directories under the component root that belong to no legacy component. It
   * skips plain files, the trash and lock directories, and anything modified in the last 24 hours.
   * Sizes of deleted directories are reported and added to a running total in the KV store. It
   * needs the GC write lock within 1000 ms, and each early return releases it itself.
   */
  private void cleanDirChangeComps() {
    if (!VitaContext.getFileSystem().getGcLock().tryLockWrite("cleanRootDirsAsync", 1000)) {
      Logger.w(TAG, "can not lock gc in 1000ms");
      return;
    }
    List<LocalComponentInfo> localComponentInfos = getLocalComponentList();
    if (localComponentInfos == null || localComponentInfos.isEmpty()) {
      Logger.i(TAG, "cleanDirChangeComp, localComponentInfos is null or empty");
      VitaContext.getFileSystem().getGcLock().unlockWrite("cleanRootDirsAsync");
      return;
    }
    Set<String> compDirNameSet = new HashSet<>();
    Iterator<LocalComponentInfo> infoIterator = NullSafeOps.safeListIterator(localComponentInfos);
    while (infoIterator.hasNext()) {
      LocalComponentInfo localComponentInfo = infoIterator.next();
      // Components without a dirName or using the new layout claim no legacy root directory.
      if (localComponentInfo.dirName != null && !localComponentInfo.useNewDir) {
        compDirNameSet.add(localComponentInfo.dirName);
      }
    }

    File componentDir = VitaContext.getComponentRootDir();
    File[] listFiles = componentDir.listFiles();
    if (listFiles == null || listFiles.length == 0) {
      Logger.i(TAG, "cleanDirChangeComp, componentDir is empty");
      VitaContext.getFileSystem().getGcLock().unlockWrite("cleanRootDirsAsync");
      return;
    }
    long totalSize = 0;
    boolean isDelete;
    for (File file : listFiles) {
      if (file == null) {
        continue;
      }
      if (file.isFile()) {
        continue;
      }

      // The trash directory is emptied by cleanTrashAsync, so it is left out here.
      if (TextUtils.equals(file.getAbsolutePath(), getTrashDir().getAbsolutePath())) {
        // delete via cleanTrashAsync
        continue;
      }

      if (TextUtils.equals(file.getAbsolutePath(), VitaContext.getLockFileDir().getAbsolutePath())) {
        continue;
      }

      // 过滤最近24小时修改过的目录
      if (System.currentTimeMillis() - file.lastModified() < 86400000L) {
        continue;
      }

      String fileName = file.getName();
      isDelete = true;
      // A root directory survives if any registered dirName starts with its name; for example,
      // root "web" is kept by both "web" and "web/sub".
      for (String compDirName : compDirNameSet) {
        if (compDirName.startsWith(fileName)) {
          isDelete = false;
          break;
        }
      }
      if (isDelete) {
        DiskSpaceMonitor.DirSizeStats dirSizeStats = new DiskSpaceMonitor.DirSizeStats();
        // Adds the bytes of nested files to the lengths of nested directory entries. Example: 35
        // bytes of files and two subdirectories of 4096 each give 8227; the top directory's own
        // entry is not counted.
        long size = getDirSize(file, dirSizeStats) +  dirSizeStats.incDirSize;
        totalSize += size;
        Logger.i(TAG, "delete folder is %s, folderSize is %d", fileName, size);
        Storage.deleteFile(file, "com.valdanor.pinduoduo.arch.vita.inner.VitaFileManager");
        ComponentReporter.reportDeleteDir(fileName, size, "deleteCompByDirChange");
      }
    }

    // The new total is read, reported as "dir_change_total" and persisted, so it keeps growing
    // across runs.
    long totalDeleted = kvStore.getLong(DIR_CHANGE_SIZE, 0) + totalSize;
    ComponentReporter.reportDeleteDir("dir_change_total", totalDeleted, "deleteCompByDirChange");
    kvStore.putLong(DIR_CHANGE_SIZE, totalDeleted).commit();
    VitaContext.getFileSystem().getGcLock().unlockWrite("cleanRootDirsAsync");
  }

  /**
   * Deletes every entry directly inside .trash; does nothing when the listing is null.
   */
  private void cleanTrashFiles() {
    File[] files = getTrashDir().listFiles();
    if (files == null) {
      return;
    }

    for (File file : files) {
      Storage.deleteFile(file, "com.valdanor.pinduoduo.arch.vita.inner.VitaFileManager");
    }
    Logger.i(TAG, "cleanTrashAsync, file count: %s", files.length);
  }

  /**
   * For components in an external directory nothing is deleted here; only completion is recorded,
   * so removal tracking stays consistent.
   */
  private void cleanByCompKey(boolean useExternalDir, String compKey, String dirName, String version, String sceneKey) {
    if (useExternalDir) {
      Logger.i(TAG, "clean by comp key using new dir, compId: %s", compKey);
      onCompRemoveFinished(compKey);
      return;
    }
    cleanComponent(compKey, dirName, version, sceneKey);
    onCompRemoveFinished(compKey);
  }

  /**
   * The singleton made by {@link #create}; null before it.
   */
  public static VitaFileManager get() {
    return instance;
  }

  /**
   * Only the first call builds the instance; later calls log an error and keep the existing
   * instance and its provider.
   */
  public static void create(VitaConfig kvStoreProvider) {
    synchronized (VitaFileManager.class) {
      if (instance != null) {
        Logger.e(TAG, "The VitaFileManager has already been init");
        return;
      }
      Logger.i(TAG, "start create VitaFileManager");
      long startTime = SystemClock.elapsedRealtime();
      instance = new VitaFileManager(kvStoreProvider);
      long cost = SystemClock.elapsedRealtime() - startTime;
      Logger.i(TAG, "finish create VitaFileManager. cost: %d", cost);
    }
  }

  @Override
  public File getTrashDir() {
    if (trashDir != null) {
      return trashDir;
    }

    File file = new File(VitaContext.getComponentRootDir(), ".trash");
    if (!NullSafeOps.safeFileExists(file)) {
      file.mkdirs();
    } else if (!file.isDirectory()) {
      SensitiveApiGuard.deleteFile(file);
      file.mkdirs();
    }
    trashDir = file;
    return file;
  }

  @Override
  public void cleanTrashAsync() {
    Logger.i(TAG, "cleanTrashAsync");
    ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaFileManager#cleanTrashAsync", this::cleanTrashFiles);
  }

  @Deprecated
  @Override
  public synchronized String getComponentVersion(String compKey) {
    LocalComponentInfo info = getLocalComponent(compKey);
    return info != null ? info.version : "0.0.0";
  }

  @Deprecated
  @Override
  public synchronized LocalComponentInfo getLocalComponent(String compKey) {
    if (TextUtils.isEmpty(compKey)) {
      Logger.w(TAG, "getLocalComponent componentKey empty");
      return null;
    }

    return VitaContext.getModuleProvider().getFileStore().getComponent(compKey);
  }

  @Deprecated
  @Override
  public List<LocalComponentInfo> getLocalComponentList() {
    Collection<LocalComponentInfo> components = loadLocalComponents();
    return new ArrayList<>(components);
  }


  @Override
  public synchronized List<UpdateComp> getUpdateComps() {
    Collection<LocalComponentInfo> components = loadLocalComponents();

    Iterator<LocalComponentInfo> compIterator = components.iterator();
    while (compIterator.hasNext()) {
      LocalComponentInfo comp = compIterator.next();
      if (comp.isHitAppVersion()) {
        continue;
      }
      Logger.w(TAG, "not meet app version, comp: %s, minAppVersion: %s, maxAppVersion: %s", comp, comp.minAppVersion, comp.maxAppVersion);
      Map<String, String> customParams = ConcurrentMapBuilder.of(
          "maxAppVersion", comp.maxAppVersion)
          .put("minAppVersion", comp.minAppVersion)
          .put("compVersion", comp.version)
          .getMap();
      VitaContext.getModuleProvider().getReporter().report(comp.getCompId(), 47,
          "comp not meet app version when update", customParams);
      VitaContext.getModuleProvider().getCompStateManager().getState(comp.getCompId()).markNotMeetAppVersion(comp.version);
      compIterator.remove();
    }

    // Result order is real components first, then fake ones; a null list from either side
    // contributes nothing.
    List<UpdateComp> realComps = UpdateComp.fromLocalList(components);
    List<UpdateComp> fakeComps = FakeCompHelper.mergeFakeComps(realComps);
    List<UpdateComp> mergeComps = new ArrayList<>();
    if (realComps != null) {
      mergeComps.addAll(realComps);
    }
    if (fakeComps != null) {
      mergeComps.addAll(fakeComps);
    }
    return mergeComps;
  }

  @Override
  public synchronized List<UpdateComp> getUpdateCompById(String compId) {
    LocalComponentInfo localComponentInfo = VitaContext.getModuleProvider().getFileStore().getComponent(compId);
    Collection<LocalComponentInfo> components = localComponentInfo == null ? new ArrayList<LocalComponentInfo>() : new ArrayList<LocalComponentInfo>(Collections.singleton(localComponentInfo));

    if (!components.isEmpty()) {
      Iterator<LocalComponentInfo> compIterator = components.iterator();
      while (compIterator.hasNext()) {
        LocalComponentInfo comp = compIterator.next();
        if (comp.isHitAppVersion()) {
          continue;
        }
        Logger.w(TAG, "not meet app version, comp: %s, minAppVersion: %s, maxAppVersion: %s", comp, comp.minAppVersion, comp.maxAppVersion);
        Map<String, String> customParams = ConcurrentMapBuilder.of(
                "maxAppVersion", comp.maxAppVersion)
            .put("minAppVersion", comp.minAppVersion)
            .put("compVersion", comp.version)
            .getMap();
        VitaContext.getModuleProvider().getReporter().report(comp.getCompId(), 47,
            "comp not meet app version when update", customParams);
        VitaContext.getModuleProvider().getCompStateManager().getState(comp.getCompId()).markNotMeetAppVersion(comp.version);
        compIterator.remove();
      }
    }

    List<UpdateComp> realComps = UpdateComp.fromLocalList(components);
    List<UpdateComp> fakeComps = FakeCompHelper.mergeFakeComps(realComps);
    List<UpdateComp> mergeComps = new ArrayList<>();
    if (realComps != null) {
      mergeComps.addAll(realComps);
    }
    if (fakeComps != null) {
      mergeComps.addAll(fakeComps);
    }
    return mergeComps;
  }


  @Override
  public void scheduleAutoClean() {
    long lastAutoCleanTs = kvStore.getLong(LAST_AUTO_CLEAN_TIMESTAMP, 0);
    if (lastAutoCleanTs > 0 && System.currentTimeMillis() - lastAutoCleanTs < 86400000L) {
      return;
    }

    FsOperationExecutor.getInstance().post(this::autoClean);
  }

  @Override
  public LocalComponentInfo getComponentInfo(String compKey) {
    if (EmptyCheckUtils.isEmpty(compKey)) {
      return null;
    }
    return VitaContext.getModuleProvider().getFileStore().getComponent(compKey);
  }

  @Override
  public void cleanComponentAsync(String compKey, String dirName, String version,
      boolean useExternalDir, String sceneKey) {
    Runnable runnable = () -> cleanByCompKey(useExternalDir, compKey, dirName, version, sceneKey);
    FsOperationExecutor.getInstance().addTaskWithTag(runnable, compKey);
  }

  @Override
  public String getComponentDirPath(String componentKey) {
    LocalComponentInfo localComponentInfo = getLocalComponent(componentKey);
    if (localComponentInfo != null) {
      return getLocalComponentAbsPath(componentKey, localComponentInfo.dirName);
    }
    return null;
  }

  /**
   * 获取特定的component大小
   *
   * @param compKey component标识id
   * @return 返回目标component的大小，若找不到md5checker则返回-1
   */
  @Override
  public long getComponentSize(String compKey, String compLocalPath) {
    if (TextUtils.isEmpty(compKey) || TextUtils.isEmpty(compLocalPath)) {
      return -1;
    }
    try {
      String md5Name = compKey + ".md5checker";
      File md5Checker = new File(compLocalPath, md5Name);
      if (!md5Checker.exists()) {
        Logger.w(TAG, "md5checker file doesn't exists");
        return -1;
      }
      String md5Content = Md5Calculator.readFile(md5Checker);
      Md5Checker result = PatchUtils.fromJson(gson, md5Content, Md5Checker.class);
      if (result == null) {
        Logger.w(TAG, "md5checker file parse error");
        return -1;
      }
      long totalSize = md5Checker.length();
      Map<String, Md5Checker.Md5Pack> md5PackMap = result.md5PackMap;
      if (md5PackMap != null) {
        for (Map.Entry<String, Md5Checker.Md5Pack> entry : md5PackMap.entrySet()) {
          File file = new File(compLocalPath, entry.getKey());
          if (file.exists()) {
            // The length recorded in the checker is used, not the file's current size on disk.
            totalSize += entry.getValue().length;
          }
        }
      }
      return totalSize;
    } catch (Throwable e) {
      Logger.e(TAG, "get component size error", e);
      return -1;
    }
  }

  @Override
  public HashMap<String, Float> calculateTakeUpSpace(DiskSpaceMonitor.DirSizeStats dirSizeStats) {
    HashMap<String, Float> spaceSizeMap = new HashMap<>();
    File[] files = VitaContext.getComponentRootDir().listFiles();
    List<File> fileList = files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
    File[] vitaFiles = VitaContext.getVitaRootDir().listFiles();
    List<File> vitaList = vitaFiles == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(vitaFiles));
    fileList.addAll(vitaList);
    // Root directory lengths are counted before listing, so they are included even when both roots
    // are empty.
    dirSizeStats.incDirSize += VitaContext.getComponentRootDir().length();
    dirSizeStats.incDirSize += VitaContext.getVitaRootDir().length();
    // With nothing listed, the root lengths also go to emptyDirSize, and totalSize is left
    // unchanged.
    if (NullSafeOps.safeListSize(fileList) <= 0) {
      Logger.w(TAG, "calculateCompTakeUpSpace listFile is empty");
      dirSizeStats.emptyDirSize += VitaContext.getComponentRootDir().length();
      dirSizeStats.emptyDirSize += VitaContext.getVitaRootDir().length();
      return spaceSizeMap;
    }

    long totalDirSize = 0;
    Iterator<File> fileIterator = NullSafeOps.safeListIterator(fileList);
    while (fileIterator.hasNext()) {
      File file = fileIterator.next();
      if (file == null) {
        continue;
      }
      if (!file.isDirectory()) {
        long fileLength = file.length();
        totalDirSize += fileLength;
      } else {
        // Directories of ignored components are deleted and left out of every size.
        if (CompIdUtils.isIgnoredComp(file.getName())) {
          Storage.deleteFile(file, "BS");
          Logger.i(TAG, "delete dir: %s", file.getName());
          continue;
        }
        dirSizeStats.incDirSize += file.length();
        long dirSize = getDirSize(file, dirSizeStats);
        totalDirSize += dirSize;
        // Entries are keyed by bare name, so a name present under both roots keeps only the later
        // size.
        NullSafeOps.safeHashMapPut(spaceSizeMap, file.getName(), VitaUtils.roundToTwoDecimals(dirSize / 1024f));
      }
    }
    dirSizeStats.totalSize = totalDirSize;
    dirSizeStats.incDirSize += totalDirSize;
    Logger.d(TAG, "calculateCompTakeUpSpace spaceSizeMap: %s", spaceSizeMap);
    return spaceSizeMap;
  }

  @Override
  public synchronized ExtendedPreferences getKvStore() {
    if (kvStore == null) {
      long startTime = SystemClock.elapsedRealtime();
      kvStore = kvStoreProvider.createFetcher(KV_NAME, true, null);
      long cost = SystemClock.elapsedRealtime() - startTime;
      Logger.i(TAG, "[acquire MMKV] cost: %d", cost);
    }
    return kvStore;
  }

  @Override
  public void removeCompFiles(String compKey) {
    LocalComponentInfo localComponentInfo = getLocalComponent(compKey);
    if (localComponentInfo == null) {
      Logger.i(TAG, "localComponentInfo is null");
      return;
    }
    synchronized (lock) {
      try {
        File compDir = new File(VitaContext.getComponentDirectory(compKey), localComponentInfo.dirName);
        Set<String> allKeepFiles = collectKeepFiles(localComponentInfo.dirName, compKey, localComponentInfo.version);
        createDirtyFile(localComponentInfo.dirName);
        for (String fileName : allKeepFiles) {
          if (fileName.endsWith(".manifest") || fileName.endsWith(".md5checker")) {
            continue;
          }
          File file = new File(compDir, fileName);
          if (file.isFile()) {
            Logger.i(TAG, "start to delete file:%s", fileName);
            Storage.delete(file, "VitaFileManager#removeCompFiles");
          }
        }
        Logger.d(TAG, "delete file finish, comp: %s", compKey);
        removeDirtyFile(localComponentInfo.dirName);
      } catch (Exception e) {
        Logger.e(TAG, SafeCalls.formatSafely("read readKeepFiles failed, %s", NullSafeOps.safeExceptionMessage(e)), e);
      }
    }
  }

  @Override
  public Pair<Boolean, String> copyComponentFiles(String compId, LocalComponentInfo localComponentInfo, String referFilePath) {
    Set<String> files;
    try {
      files = readKeepFiles(localComponentInfo.dirName, compId, localComponentInfo.version);
    } catch (Exception e) {
      Logger.e(TAG, SafeCalls.formatSafely("read readKeepFiles failed, %s", NullSafeOps.safeExceptionMessage(e)), e);
      return new Pair<>(false, "read readKeepFiles failed");
    }
    if (files == null || files.isEmpty()) {
      Logger.e(TAG, "files is null or empty, compKey is %s", compId);
      return new Pair<>(false, "files is null or empty");
    }
    String oriCompPath = VitaContext.getComponentDirectory(compId) + File.separator + localComponentInfo.dirName;
    for (String md5Key : files) {
      if (md5Key.endsWith(".md5checker") || md5Key.endsWith(".manifest") || md5Key.endsWith("/") || md5Key.contains("../")) {
        continue;
      }
      FileInputStream input = null;
      OutputStream output = null;
      Boolean result = true;
      String msg = "success";
      try {
        input = new FileInputStream(referFilePath + File.separator + md5Key);
        // FileOutputStream does not create parent directories, so a missing one fails this file
        // and ends the whole copy.
        output = new FileOutputStream(oriCompPath + File.separator + md5Key);
        byte[] buffer = new byte[1024];
        int n;
        while ((n = input.read(buffer)) > 0) {
          output.write(buffer, 0, n);
        }
        result = true;
        msg = "success";
      } catch (IOException e) {
        Logger.e(TAG, SafeCalls.formatSafely("copy file failed, %s", e.getMessage()), e);
        result = false;
        msg = "copy file failed";
      } finally {
        PatchUtils.closeQuietly(input);
        PatchUtils.closeQuietly(output);
      }

      if (!result) {
        return new Pair<>(result, msg);
      }
    }
    return new Pair<>(true, "success");
  }

  @Override
  public void cleanComponentDirSync(String compDir) {
    cleanComponentDir(compDir);
  }

  @Override
  public Set<String> getManifestFiles(String compKey) {
    ComponentManifest componentManifest = VitaContext.getFsFactory().loadManifest(compKey);
    if (componentManifest == null) {
      return null;
    }
    return new HashSet<>(componentManifest.getKeepFiles());
  }

  @Override
  public File getManifestFile(String compDir, String compName) {
    String fileName = compDir + File.separator + compName + ".manifest";
    return new File(VitaContext.getComponentDirectory(compName), fileName);
  }

  @Override
  public Set<String> readKeepFiles(String compDir, String compName, String compVersion) {
    if (VitaContext.getDelegate().shouldVerifyComp()) {
      LocalComponentInfo comp = VitaContext.getModuleProvider().getFileStore().getComponent(compName);
      if (comp == null) {
        Logger.w(TAG, "readKeepFiles error, compId %s, comp not exist", compName);
        // An empty result here means the component protects no files in collectKeepFiles, and in
        // cleanComponentDir it can trigger the empty-manifest guard.
        return new HashSet<>(0);
      }

      if (!TextUtils.equals(comp.dirName, compDir) || !TextUtils.equals(comp.version, compVersion)) {
        Logger.w(TAG, "readKeepFiles error, compId %s, excepted compDir: %s, compVersion: %s, but get compDir: %s, compVersion: %s"
            , compName, compDir, compVersion, comp.dirName, comp.version);
        return new HashSet<>(0);
      }
    }

    File file = getManifestFile(compDir, compName);
    if (!NullSafeOps.safeFileExists(file)) {
      getComponentInfo(compName);
      Logger.w(TAG, "readKeepFiles manifestFile no exist, compDir: %s compName: %s", compDir, compName);
      VitaContext.getModuleProvider().getReporter().reportTagMessage(compName, 8, "Manifest file not found");
      return new HashSet<>(0);
    }
    return ManifestReader.readKeepSet(file, compName, compVersion);
  }

  @Override
  public String getLocalComponentAbsPath(String compName, String compPath) {
    if (TextUtils.isEmpty(compPath)) {
      Logger.w(TAG, "getLocalComponentAbsPath dir is empty");
      return null;
    }
    return VitaContext.getComponentDirectory(compName).getAbsolutePath() + File.separator + compPath;
  }

  @Override
  public void cleanDirChangeAsync() {
    // Queues cleanDirChangeComps on FsOperationExecutor and returns immediately.
    FsOperationExecutor.getInstance().post(this::cleanDirChangeComps);
  }

  @Override
  public Pair<Boolean, String> prepareSeparatePatch(String compId, LocalComponentInfo localComponentInfo) {
    long preStart = System.currentTimeMillis();
    IFileSeparatePatch fileSeparatePatch = VitaContext.getSeparatePatchManager().getFileSeparatePatch(compId);
    if (fileSeparatePatch == null) {
      Logger.e(TAG, "fileSeparatePatch is null, compKey is %s", compId);
      return new Pair<>(false, "fileSeparatePatch is null");
    }

    //获取本地路径
    String actualDir = fileSeparatePatch.getCompActualDir(compId, localComponentInfo.version);
    if (TextUtils.isEmpty(actualDir)) {
      Logger.e(TAG, "get actualDir before patch is empty, retryDownload, compId is %s", compId);
      return new Pair<>(false, "actualDir is invalid");
    }

    Pair<Boolean, String> fileSeparatePatchPrepare = copyComponentFiles(compId, localComponentInfo, actualDir);
    long cost = System.currentTimeMillis() - preStart;
    Logger.d(TAG, "fileSeparatePatchPrepare time cost is %d", cost);
    return fileSeparatePatchPrepare;
  }

  @Override
  public void saveManifestFiles(String compName, String compPath) {
    File compDir = new File(VitaContext.getVitaRootDir(), compPath);
    ComponentManifest componentManifest = VitaContext.getFsFactory().loadManifest(compName);
    if (componentManifest == null || componentManifest.getKeepFiles().isEmpty()) {
      Logger.w(TAG, "get manifest files empty");
      return;
    }
    VitaUtils.clearFilesOnKeep(compDir, new HashSet<>(componentManifest.getKeepFiles()));
  }

  /**
   * The same <compKey>.manifest naming that getManifestFile uses, so collectKeepFiles can treat
   * the manifest as one of the component's own files.
   */
  public String getManifestFileName(String compKey) {
    return compKey + ".manifest";
  }
}
