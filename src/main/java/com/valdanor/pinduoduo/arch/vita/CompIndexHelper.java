/*
 * Indexes, per component directory, which relative file paths each installed component holds, so a
 * path can be traced back to the component names that contain it. File sets persist in one
 * key-value store and update_/delete_ flags in another, written around each change so an
 * interrupted write is redone on the next load. A directory is loaded lazily on its first lookup
 * under a per-directory lock and cached in memory; a component-added event drops that component's
 * index and marks its directory for reload. Lookups also feed duplicate and access-rate reports
 * run on an IO thread.
 */
package com.valdanor.pinduoduo.arch.vita;

import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.component.LocalComponentManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtil;
import com.valdanor.pinduoduo.arch.vita.utils.ReportUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Its constructor registers a component listener with the module provider's file store, so
 * VitaContext must be able to supply that provider by the first getInstance call.
 */
public class CompIndexHelper {
    private static volatile CompIndexHelper instance;
    /**
     * dirName to a map of compName to relative file paths; updateCacheIndex and removeCacheIndex
     * write each directory's map back here after changing it.
     */
    private final Map<String, Map<String, Set<String>>> compIndexMap = new ConcurrentHashMap<>();
    private volatile ExtendedPreferences indexStore;
    /**
     * Holds the flags, keyed as prefix, dirName, underscore and compName, so dir web and component
     * web.home give update_web_web.home.
     */
    private volatile ExtendedPreferences commonIndexStore;
    /**
     * Set true when loadCompIndexByDir finishes a directory and reset to false when one of its
     * components is added, so the next lookup loads that directory again.
     */
    private final Map<String, Boolean> loadedDirs = new ConcurrentHashMap<>();
    /**
     * One monitor per dirName, created on demand by getLoadLock and never removed.
     */
    private final Map<String, Object> dirLocks = new ConcurrentHashMap<>();
    /**
     * Read once at construction; when true, loadLocalCompIndex ignores the update_ and delete_
     * flags, though upgradeCreateIndex and deleteIndex still write them.
     */
    private final boolean skipIndexCommon = AbTest.isTrue("vita_remove_index_common_mmkv_7170", false);
    private final Object emptyLock = new Object();

    private CompIndexHelper() {
        LocalComponentManager.ComponentListener componentListener = new LocalComponentManager.ComponentListener() {
            /**
             * 组件添加后删除该组件的旧索引
             */
            private void handleCompAdd(boolean added, LocalComponentInfo info) {
                // Only an added component triggers work. Removing its stored set and then marking
                // the directory unloaded lets the next lookup reload the directory, find no set
                // for this component and rebuild it from the keep files of its current version.
                if (added) {
                    deleteIndex(info.dirName, info.uniqueName);
                    NullSafeOps.safeMapPut(loadedDirs, info.dirName, false);
                }
            }

            @Override
            public void onCompAdd(LocalComponentInfo info, boolean added) {
                // Posted to the shared BS handler so the store commits run there, not on the
                // thread that reported the component.
                HandlerBuilder.shareHandler(ThreadBiz.BS).post("CompIndexHelper#dispatchCompAdd", () -> {
                    handleCompAdd(added, info);
                });
            }
        };
        VitaContext.getModuleProvider().getFileStore().registerListener(componentListener);
    }

    public static CompIndexHelper getInstance() {
        // Double-checked locking on the volatile field: the second check inside the lock stops two
        // racing threads from both building an instance.
        if (instance == null) {
            synchronized (CompIndexHelper.class) {
                if (instance == null) {
                    instance = new CompIndexHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 组件索引标志存储
     */
    private ExtendedPreferences getCommonIndexStore() {
        // Created once under the class monitor, which getIndexStore shares, with the same double
        // check as getInstance.
        if (commonIndexStore != null) {
            return commonIndexStore;
        }
        synchronized (CompIndexHelper.class) {
            if (commonIndexStore == null) {
                commonIndexStore = VitaContext.getDelegate().createFetcher("comp_index_common", true, null);
                Logger.i("Vita.CompIndexHelper", "on init mmkv: %s, isTitan: %s",
                        "comp_index_common", ProcessUtil.isTitanProcess());
            }
        }
        return commonIndexStore;
    }

    /**
     * 组件索引存储
     */
    private ExtendedPreferences getIndexStore() {
        if (indexStore != null) {
            return indexStore;
        }
        synchronized (CompIndexHelper.class) {
            if (indexStore == null) {
                indexStore = VitaContext.getDelegate().createFetcher("comp_index", true, null);
                Logger.i("Vita.CompIndexHelper", "on init mmkv: %s, isTitan: %s", "comp_index", ProcessUtil.isTitanProcess());
            }
        }
        return indexStore;
    }

    /**
     * 加载模块索引信息
     */
    private boolean loadCompIndexByDir(String dirName) {
        if (TextUtils.isEmpty(dirName)) {
            Logger.w("Vita.CompIndexHelper", "loadCompIndexByDir dirName: %s", dirName);
            return false;
        }
        // The per-directory lock serialises loads and upgradeCreateIndex calls for one directory
        // while other directories proceed; Java monitors are reentrant, so upgradeCreateIndex
        // retakes it when called from inside this block.
        synchronized (getLoadLock(dirName)) {
            Boolean loaded = (Boolean) NullSafeOps.safeMapGet(loadedDirs, dirName);
            // No entry and false, which only the component listener sets, both fall through to a
            // full load.
            if (loaded != null && UnboxGuard.unboxBoolean(loaded)) {
                Logger.w("Vita.CompIndexHelper", "loadCompIndexByDir has loaded dirName: %s", dirName);
                return true;
            }
            Logger.i("Vita.CompIndexHelper", "loadCompIndexByDir start load dirName: %s", dirName);
            long startTime = System.currentTimeMillis();
            getCompIndexMap(dirName);

            List<LocalComponentInfo> allLocalComponentInfo = VitaContext.getVitaManager().getLocalComps();
            // Returns without marking the directory loaded, so the next lookup tries again.
            if (allLocalComponentInfo == null) {
                Logger.w("Vita.CompIndexHelper", "loadCompIndexByDir allLocalComponentInfo is  null");
                return false;
            }
            Iterator<LocalComponentInfo> iterator = NullSafeOps.safeListIterator(allLocalComponentInfo);
            while (iterator.hasNext()) {
                LocalComponentInfo localComponentInfo = iterator.next();
                if (localComponentInfo == null) {
                    continue;
                }
                // Only components of this directory are indexed; each one's result is ignored, so
                // a failing component does not stop the directory being marked loaded.
                if (!TextUtils.equals(dirName, localComponentInfo.dirName)) {
                    continue;
                }
                loadLocalCompIndex(dirName, localComponentInfo.uniqueName);
            }
            NullSafeOps.safeMapPut(loadedDirs, dirName, true);
            // 上报
            long loadTime = System.currentTimeMillis() - startTime;
            reportIndexData(loadTime, dirName);
            Logger.i("Vita.CompIndexHelper", "loadCompIndexByDir end load dirName: %s", dirName);
            return true;
        }
    }

    /**
     * Returns the cached map for dirName or a new empty one not yet stored in compIndexMap;
     * callers that change it must put it back.
     */
    private synchronized Map<String, Set<String>> getCompIndexMap(String dirName) {
        Map<String, Set<String>> map = (Map<String, Set<String>>) NullSafeOps.safeMapGet(compIndexMap, dirName);
        if (map == null) {
            map = new ConcurrentHashMap<String, Set<String>>();
        }
        return map;
    }

    /**
     * 上报relativePath在多个comp中命中
     *
     * @param compNames 包括版本号的组件名称
     * @param filePath 相对源文件
     */
    private void reportDuplicateFile(List<String> compNames, String filePath) {
        if (compNames == null) {
            Logger.w("Vita.CompIndexHelper", "reportDuplicateFile compNames is null");
            return;
        }
        int compNamesSize = NullSafeOps.safeListSize(compNames);
        // Only a path found in more than one component counts as a duplicate; fewer matches go to
        // reportRelativeAccessRate.
        if (compNamesSize > 1) {
            HashMap<String, String> map = new HashMap<>();
            NullSafeOps.safeMapPut(map, "type", "fileDuplicate");
            HashMap<String, String> extraMap = new HashMap<>();
            NullSafeOps.safeMapPut(extraMap, "filePath", filePath);
            StringBuilder compInfoBuilder = new StringBuilder();
            Iterator<String> iterator = NullSafeOps.safeListIterator(compNames);
            while (iterator.hasNext()) {
                String compName = iterator.next();
                LocalComponentInfo localComponentInfo = VitaContext.getFileManager().getLocalComponent(compName);
                if (localComponentInfo == null) {
                    continue;
                }
                // Each resolved name adds compId:version and a comma, so components with ids a and
                // b at versions 1.0 and 2.0 give a:1.0,b:2.0, and the trailing comma is cut off
                // below.
                compInfoBuilder.append(CompIdUtils.getCompId(compName)).append(":").append(localComponentInfo.version).append(",");
            }
            // Skipped when nothing resolved, since cutting one character from an empty builder
            // would throw.
            if (compInfoBuilder.length() != 0) {
                NullSafeOps.safeMapPut(extraMap, "compInfo", compInfoBuilder.substring(0, compInfoBuilder.length() - 1));
            }
            Logger.i("Vita.CompIndexHelper", "reportDuplicateFile map: %s extraMap: %s", map, extraMap);
            ReportUtil.reportData("comp_index", map, extraMap, null, null);
        }
    }

    /**
     * 上报relativePath命中comp
     *
     * @param queryCompId 输入组件id
     * @param relativePath 相对源文件
     */
    private void reportRelativeAccessRate(String queryCompId, List<String> compNames, String relativePath) {
        // Reports only zero or one name; a null list or several names is only logged.
        if (compNames != null && NullSafeOps.safeListSize(compNames) <= 1) {
            Map<String, String> map = new HashMap<>();
            HashMap<String, String> extraMap = new HashMap<>();
            NullSafeOps.safeMapPut(map, "type", "relativeAccessRate");
            // No match: the path is reported as not found, with no compId or version.
            if (compNames.isEmpty()) {
                Logger.e("Vita.CompIndexHelper", "relativeAccessRate queryCompId: %s compNames is empty, relativePath: %s", queryCompId, relativePath);
                NullSafeOps.safeMapPut(map, "isFire", Boolean.FALSE.toString());
            } else {
                String compName = NullSafeOps.safeListGet(compNames, 0);
                LocalComponentInfo localComponentInfo = VitaContext.getFileManager().getLocalComponent(compName);
                // The file is looked for under the component's directory path, or under
                // getAbsFilesDir when the local info gives a non-empty one.
                String baseDir = VitaContext.getFileManager().getComponentDirPath(compName);
                if (localComponentInfo != null) {
                    NullSafeOps.safeMapPut(extraMap, "version", localComponentInfo.version);
                    if (!TextUtils.isEmpty(localComponentInfo.getAbsFilesDir())) {
                        baseDir = localComponentInfo.getAbsFilesDir();
                    }
                }
                // isFire is true only when baseDir, a separator and the path without its leading
                // separator name an existing file; any exception reports false.
                try {
                    map.put("compId", CompIdUtils.getCompId(compName));
                    String formatRelativePath = VitaUtils.removeLeadingSeparator(relativePath);
                    File realFile = new File(baseDir + File.separator + formatRelativePath);
                    if (realFile.exists()) {
                        map.put("isFire", Boolean.TRUE.toString());
                    } else {
                        map.put("isFire", Boolean.FALSE.toString());
                    }
                } catch (Exception e) {
                    NullSafeOps.safeMapPut(map, "isFire", Boolean.FALSE.toString());
                }
            }
            NullSafeOps.safeMapPut(extraMap, "relativePath", relativePath);
            NullSafeOps.safeMapPut(extraMap, "queryCompId", CompIdUtils.getCompId(queryCompId));
            Logger.i("Vita.CompIndexHelper", "relativeAccessRate tagMap: %s extraMap: %s", map, extraMap);
            ReportUtil.reportData("relativeAccessRate", map, extraMap, null, null);
        } else {
            Logger.w("Vita.CompIndexHelper", "relativeAccessRate compNames: %s", compNames);
        }
    }

    /**
     * 上报索引文件的load time
     */
    private void reportIndexData(long loadTime, String dirName) {
        HashMap<String, String> map = new HashMap<>();
        NullSafeOps.safeMapPut(map, "type", "indexSizeAndLoadTime");
        NullSafeOps.safeMapPut(map, "dirName", dirName);
        HashMap<String, Long> longMap = new HashMap<>();
        NullSafeOps.safeMapPut(longMap, "indexLoadTime", loadTime);

        Logger.i("Vita.CompIndexHelper", "reportIndexData map: %s longMap: %s", map, longMap);
        ReportUtil.reportData("comp_index", map, null, null, longMap);
    }

    /**
     * Synchronized on the instance so threads asking for the same new dirName get one shared
     * object.
     */
    private synchronized Object getLoadLock(String dirName) {
        if (TextUtils.isEmpty(dirName)) {
            Logger.w("Vita.CompIndexHelper", "getLoadIndexDirLockMap dirName: %s", dirName);
            return emptyLock;
        }
        Object object = NullSafeOps.safeMapGet(dirLocks, dirName);
        if (object == null) {
            object = new Object();
            NullSafeOps.safeMapPut(dirLocks, dirName, object);
        }
        return object;
    }

    /**
     * 加载本地组件的索引文件
     */
    private boolean loadLocalCompIndex(String dirName, String compName) {
        // Order of checks: with flags honoured and an update_ key present, the set is rebuilt;
        // else a true delete_ flag redoes the deletion; else the stored set is used, or built when
        // null or empty.
        if (skipIndexCommon || !getCommonIndexStore().hasKey("update_" + dirName + "_" + compName)) {
            if (!(!skipIndexCommon && getCommonIndexStore().getBoolean("delete_" + dirName + "_" + compName, false))) {
                Set<String> files = getIndexStore().getStringSet(compName, null);
                // A non-empty stored set goes into the cache as is; null or empty means none was
                // written yet.
                if (files != null && files.size() > 0) {
                    // 有索引文件的情况
                    updateCacheIndex(dirName, compName, files);
                } else {
                    // 没有索引文件，说明未创建过组件的索引信息，重新创建
                    Logger.i("Vita.CompIndexHelper", "loadLocalCompIndex compName: %s", compName);
                    LocalComponentInfo localComponentInfo = VitaContext.getFileManager().getLocalComponent(compName);
                    if (localComponentInfo == null) {
                        return false;
                    }
                    upgradeCreateIndex(dirName, compName, localComponentInfo.version);
                }
            } else {
                // 上次删除索引未完成，重新删除
                Logger.i("Vita.CompIndexHelper", "loadLocalCompIndex compName: %s contain delete flag", compName);
                // Runs the interrupted deletion again; this branch builds no new index for the
                // component.
                deleteIndex(dirName, compName);
                getCommonIndexStore().getBoolean("delete_" + dirName + "_" + compName, false);
            }
        } else {
            // 上次更新索引未完成，重新创建
            LocalComponentInfo localComponentInfo = VitaContext.getFileManager().getLocalComponent(compName);
            // The update_ key means upgradeCreateIndex may have stopped between its flag commits,
            // so the set is rebuilt rather than read back.
            if (localComponentInfo == null) {
                Logger.w("Vita.CompIndexHelper", "loadLocalCompIndex compName: %s localComponentInfo is null", compName);
                return false;
            }
            Logger.i("Vita.CompIndexHelper", "loadLocalCompIndex compName: %s contain update flag， version: %s", compName, localComponentInfo.version);
            upgradeCreateIndex(dirName, compName, localComponentInfo.version);
        }
        return true;
    }

    /**
     * 更新缓存中对应组件的索引信息
     */
    private void updateCacheIndex(String dirName, String compName, Set<String> files) {
        // Replaces the component's whole set rather than merging, then writes the directory map
        // back so a newly created one becomes visible.
        Logger.i("Vita.CompIndexHelper", "updateCacheIndex files size: %d", files.size());
        Map<String, Set<String>> map = getCompIndexMap(dirName);
        NullSafeOps.safeMapPut(map, compName, files);
        NullSafeOps.safeMapPut(compIndexMap, dirName, map);
    }

    /**
     * 删除缓存中组件的索引信息
     */
    private void removeCacheIndex(String dirName, String compName) {
        // Drops the component from the cached directory map only; the stored set is untouched.
        Map<String, Set<String>> map = getCompIndexMap(dirName);
        map.remove(compName);
        NullSafeOps.safeMapPut(compIndexMap, dirName, map);
    }

    /**
     * 删除索引文件和缓存中组件的索引信息
     * 1. 删除索引mmkv和缓存信息
     * 2. 更新索引标志
     *
     * @return true：删除索引成功 false：删除索引失败
     */
    private boolean deleteIndex(String dirName, String compName) {
        // 删除缓存中的索引
        Map<String, Set<String>> dirIndexMap =
                (Map<String, Set<String>>) NullSafeOps.safeMapGet(compIndexMap, dirName);
        // With no cached map for the directory, neither the cache nor the stores change and false
        // is returned.
        if (dirIndexMap == null) {
            return false;
        }
        Logger.i("Vita.CompIndexHelper", "deleteIndex dir:%s  compName: %s", dirName, compName);
        dirIndexMap.remove(compName);
        // The delete_ flag is committed true before the stored set is removed and false after, so
        // a run that stops in between leaves it set for loadLocalCompIndex to redo.
        getCommonIndexStore().putBoolean("delete_" + dirName + "_" + compName, true).commit();
        getIndexStore().remove(compName).commit();
        getCommonIndexStore().putBoolean("delete_" + dirName + "_" + compName, false).commit();
        return true;
    }

    public void reportResourceInfoByCompId(String compId, String relativePath) {
        // The lookup and both reports run as an IO task, so the caller never waits on them.
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "CompIndexHelper#reportResourceInfoByCompId", () -> reportAccessInfo(compId, relativePath));
    }

    private void reportAccessInfo(String compId, String relativePath) {
        // One lookup feeds both reports: several names go to the duplicate report, zero or one to
        // the access-rate report.
        List<String> compNames = findRealNameByCompId(compId, relativePath);
        reportDuplicateFile(compNames, relativePath);
        reportRelativeAccessRate(compId, compNames, relativePath);
    }

    /**
     * 根据相对路径找到包含该文件目录，该目录为全名包含版本信息，理论只有一个
     *
     * @param relativePath 相对路径，格式要求不带"/"
     * @return 包含该文件的目录（全名带版本），理论只有一个文件
     */
    public List<String> findRealNameByCompId(String compName, String relativePath) {
        List<String> compNames;
        // With no path, the name itself is the only match and the index is not touched.
        if (!TextUtils.isEmpty(compName) && TextUtils.isEmpty(relativePath)) {
            compNames = new ArrayList<>(Arrays.asList(compName));
            return compNames;
        } else if (!TextUtils.isEmpty(compName) && !TextUtils.isEmpty(relativePath)) {
            // With a path, the component's dirName is resolved and the whole directory searched,
            // so other components of that directory can match.
            LocalComponentInfo localComponentInfo = VitaContext.getFileManager().getLocalComponent(compName);
            if (localComponentInfo == null) {
                return null;
            }
            if (TextUtils.isEmpty(localComponentInfo.dirName)) {
                Logger.w("Vita.CompIndexHelper", "findRealNameByCompId compId: %s dir is empty", compName);
                return null;
            }
            String dirName = localComponentInfo.dirName;
            return findRealNameByDirName(dirName, relativePath);
        }
        Logger.w("Vita.CompIndexHelper", "findRealNameByCompId compId: %s relativePath: %s", compName, relativePath);
        return null;
    }

    /**
     * 根据相对路径找到包含该文件目录，该目录为全名包含版本信息，可能有多个
     *
     * @param relativePath 相对路径，格式要求不带"/"
     * @return 包含该文件的目录（全名带版本），理论只有一个文件
     */
    public List<String> findRealNameByDirName(String dirName, String relativePath) {
        // Returns null for an empty dirName or path, an empty list when loading fails or nothing
        // matches, else every compName whose set holds the path.
        if (!TextUtils.isEmpty(dirName) && !TextUtils.isEmpty(relativePath)) {
            List<String> compNames = new ArrayList<>();
            boolean isLoaded = loadCompIndexByDir(dirName);
            if (isLoaded) {
                // Matched exactly against entries taken from the keep files with directories
                // dropped.
                String formatRelativePath = VitaUtils.removeLeadingSeparator(relativePath);
                Map<String, Set<String>> dirIndexMap =
                        (Map<String, Set<String>>) NullSafeOps.safeMapGet(compIndexMap, dirName);
                if (dirIndexMap == null) {
                    Logger.w("Vita.CompIndexHelper", "findRealNameByDirName compIndexMap is null");
                    return compNames;
                }
                for (Map.Entry<String, Set<String>> mapEntry : dirIndexMap.entrySet()) {
                    if (mapEntry == null) {
                        continue;
                    }
                    String compName = mapEntry.getKey();
                    Set<String> files = mapEntry.getValue();
                    if (!TextUtils.isEmpty(compName) && files != null) {
                        if (files.contains(formatRelativePath)) {
                            Logger.i("Vita.CompIndexHelper", "findRealNameByDirName formatRelativePath: %s", formatRelativePath);
                            compNames.add(compName);
                        }
                    }
                }
            } else {
                Logger.w("Vita.CompIndexHelper", "findRealNameByDirName isLoaded false, dirName: %s  relativePath: %s", dirName, relativePath);
            }
            return compNames;
        }
        Logger.w("Vita.CompIndexHelper", "findRealNameByDirName dirName: %s relativePath: %s", dirName, relativePath);
        return null;
    }

    /**
     * 更新最新组件的索引信息，忽略目录
     */
    public boolean upgradeCreateIndex(String dirName, String compName, String version) {
        // 加锁
        synchronized (getLoadLock(dirName)) {
            // Reads this version's keep files and replaces the cached set before persisting it;
            // the update_ flag is committed true before the set and false after, so a stopped run
            // is rebuilt by loadLocalCompIndex.
            try {
                Set<String> files = VitaContext.getFileManager().readKeepFiles(dirName, compName, version);
                Set<String> newFiles = new HashSet<>();
                for (String file : files) {
                    // Entries ending in a slash are directories and are not indexed.
                    if (file.endsWith("/")) {
                        // 忽略目录
                        continue;
                    }
                    newFiles.add(file);
                }
                // 更新缓存中相应的索引
                updateCacheIndex(dirName, compName, newFiles);
                // 添加更新flag
                getCommonIndexStore().putBoolean("update_" + dirName + "_" + compName, true).commit();
                // 添加该组件的索引文件
                getIndexStore().putStringSet(compName, newFiles).commit();
                // 删除更新flag
                getCommonIndexStore().putBoolean("update_" + dirName + "_" + compName, false).commit();

            } catch (Exception e) {
                // On any failure, including a null file set, the cached entry is removed; the
                // stored set and flags keep whatever was already committed.
                Logger.e("Vita.CompIndexHelper", "upgradeCreateIndex exception", e);
                removeCacheIndex(dirName, compName);
                return false;
            }
        }
        return true;
    }

}
