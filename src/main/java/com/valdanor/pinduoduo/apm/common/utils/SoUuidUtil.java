/*
 * Tracks the build UUIDs of native libraries by name and resolves a UUID from several sources.
 * UUIDs of libraries shipped in the package come from the per-ABI "so_uuid" asset. Runtime reports
 * go either to pendingSoUuids and the so_uuid_map file (updateSoUuid) or to dynamicSoUuidInfos,
 * which keeps the current and previous load directory of each library and is persisted to
 * so_uuid_map_v2 (updateSoUuidV2). File writes run as tasks posted to the shared work handler and
 * put the new content in place by writing a temporary file and renaming it. Reports made before
 * the PapmContext is initialized are queued or marked dirty, and a per-version copy of the asset
 * map is kept under history/ so that other versions can still be resolved.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.ProcessUtils;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SoUuidUtil {

    /**
     * Maps a library name to the UUID reported through updateSoUuid. An empty string means the
     * name is removed from so_uuid_map on the next V1 write. getDynamicSoUuidMap returns this map
     * itself.
     */
    private static final ConcurrentHashMap<String, String> pendingSoUuids = new ConcurrentHashMap<>();
    /**
     * Maps a library name to its dynamic load record, filled from so_uuid_map_v2 and by
     * updateSoUuidV2. It is also the lock object for the one-time load in
     * initDynamicSoUuidRecordIfNeeded.
     */
    private static final ConcurrentHashMap<String, DynamicSoUuidInfo> dynamicSoUuidInfos = new ConcurrentHashMap<>();

    /**
     * Holds directory, name and UUID triples reported before initialization. It is null when
     * nothing is queued and is dropped after checkCacheDynamicSoUuidUpdateRecord replays it.
     */
    private static List<String[]> pendingUpdateRecords = null;

    /**
     * Set once so_uuid_map_v2 has been read, or found missing, empty or unparseable, so the load
     * is not tried again. It stays false only when the cache directory cannot be resolved.
     */
    private static volatile boolean cacheLoaded = false;

    /**
     * Holds the asset UUIDs for the running ABI, filled once by loadApkSoUuidMap and guarded by
     * its own monitor.
     */
    private static final HashMap<String, String> apkSoUuidMap = new HashMap<>();
    private static volatile boolean apkSoUuidLoaded = false;


    /**
     * Comparator used for oldest-first sorting. A missing first file sorts before, a missing
     * second file after, otherwise files order by ascending lastModified; an exception counts as
     * "greater".
     */
    private static int compareFileAge(File a, File b) {
        try {
            if (!a.exists()) {
                return -1;
            }
            if (!b.exists()) {
                return 1;
            }
            return Long.compare(a.lastModified(), b.lastModified());
        } catch (Exception e) {
            Log2.warnWithCause(TAG, "cache file error", e);
        }
        return 1;
    }

    private static final String TAG = "Papm.SoUuidUtil";

    /**
     * Each field is one shared Runnable, so every post schedules the same task, which rewrites the
     * whole file from current memory.
     */
    public static Runnable updateSoUuidMapV1Task = SoUuidUtil::updateSoUuidMapV1;
    private static Runnable updateSoUuidMapV2Task = SoUuidUtil::updateSoUuidMapV2;

    /**
     * Replays the triples queued by recordDynamicSoUuidUpdate. It loads the v2 cache first so
     * replayed updates merge with stored entries. Records whose length is not three are logged and
     * skipped, and the queue is dropped afterwards.
     */
    private static void checkCacheDynamicSoUuidUpdateRecord() {
        try {
            if (pendingUpdateRecords == null || pendingUpdateRecords.isEmpty()) {
                return;
            }
            initDynamicSoUuidRecordIfNeeded();

            List<String[]> records = (pendingUpdateRecords);
            for (String[] record : records) {
                if (record.length == 3) {
                    updateSoUuidV2(record[0], record[1], record[2]);
                } else {
                    Log2.verbose(TAG, "cacheDynamicSoUuidUpdateRecord content error!");
                }
            }
            pendingUpdateRecords = null;
        } catch (Exception e) {
            Log2.warnWithCause(TAG, "checkCacheDynamicSoUuidUpdateRecord error", e);
        }

    }

    /**
     * Runs on the work thread after updateSoUuidV2 found the cache unloaded. If loading still did
     * not finish, which happens only without a cache directory, the update is dropped and not
     * posted again.
     */
    private static void initAndUpdateDynamicSoUuid(String dynamicSoParentDir, String soName, String soUuid) {
        initDynamicSoUuidRecordIfNeeded();
        if (!cacheLoaded) {
            Log2.verbose(TAG, "dynamic so uuid record not loaded, skip update.");
            return;
        }
        updateSoUuidV2(dynamicSoParentDir, soName, soUuid);
    }

    /**
     * Runs on the work thread. If initialization finished in the meantime, the update is applied
     * directly; otherwise the triple is queued and the context is marked dirty for a later replay.
     */
    private static void recordDynamicSoUuidUpdate(String dir, String soName, String soUuid) {
        if (PapmContext.getInstance().isInitialized()) {
            updateSoUuidV2(dir, soName, soUuid);
            return;
        }

        if (pendingUpdateRecords == null) {
            pendingUpdateRecords = new ArrayList<>();
        }

        String[] records = {dir, soName, soUuid};
        pendingUpdateRecords.add(records);
        PapmContext.getInstance().markSoUuidDirty();
    }

    /**
     * Serializes the whole dynamic map as JSON into so_uuid_map_v2 under the so_uuid cache
     * directory. An empty map deletes the file instead of writing it.
     */
    private static void updateSoUuidMapV2() {
        try {
            String soUuidCachePath = getSoUuidCacheDir();
            if (TextUtils.isEmpty(soUuidCachePath)) {
                return;
            }

            String soUuidFilePath = soUuidCachePath + File.separator + "so_uuid_map_v2";
            File soUuidFile = new File(soUuidFilePath);
            if (dynamicSoUuidInfos.isEmpty()) {
                FileUtils.deleteFile(soUuidFile);
                Log2.debug(TAG, "updateSoUuid map is empty, return.");
                return;
            }

            // Snapshot copy, so that puts made concurrently by updateSoUuidV2 do not change the
            // map while it is serialized.
            HashMap<String, DynamicSoUuidInfo> updateMap = new HashMap<>(dynamicSoUuidInfos);

            String content = JsonFormatUtils.toJson(updateMap);
            if (TextUtils.isEmpty(content)) {
                Log2.debug(TAG, "updateSoUuid content is empty, return.");
                return;
            }
            String appId = CommonUtil.getCachedAppId();
            // The temp name carries the app id and the elapsed realtime, e.g.
            // so_uuid_map_v2_<appId>_123456, so separate writes use distinct temp files. The
            // target is deleted before the rename.
            File tempFile = new File(soUuidFilePath + "_" + appId + "_" + SystemClock.elapsedRealtime());
            FileUtils.writeStringToFile(content, tempFile);
            Log2.debug(TAG, "updateSoUuid tmp file path: " + tempFile.getPath());
            FileUtils.deleteFile(soUuidFile);
            tempFile.renameTo(soUuidFile);

        } catch (Exception e) {
            Log2.warnWithCause(TAG, "updateSoUuidMapRunnableV2 error.", e);
        }

    }

    /**
     * Merges pendingSoUuids into the stored so_uuid_map JSON and rewrites the file only when
     * something changed. Example: file {a:1, b:2} and pending {a:"", b:2, c:3}: a is removed, b is
     * unchanged and c is added, which gives {b:2, c:3} with needUpdate true.
     */
    private static void updateSoUuidMapV1() {
        try {
            String cacheDir = PapmContext.getInstance().getPapmDir();
            if (TextUtils.isEmpty(cacheDir)) {
                return;
            }
            String soUuidPath = cacheDir + File.separator + "so_uuid_map";
            File soUuidFile = new File(soUuidPath);

            Map<String, String> updateMap = new HashMap<>();
            if (soUuidFile.exists()) {
                String content = FileUtils.readFileAsString(soUuidPath);
                if (!TextUtils.isEmpty(content)) {
                    Map<String, String> map = JsonFormatUtils.json2Map(content, TypeToken.get(Map.class));
                    if (map != null) {
                        updateMap.putAll(map);
                    }
                }
            }


            boolean needUpdate = false;
            for (String soName : ((AbstractMap<String, String>) pendingSoUuids).keySet()) {
                String soUuid = (String) NullSafeOps.safeConcurrentMapGet(pendingSoUuids, soName);
                if (TextUtils.isEmpty(soUuid)) {
                    if (updateMap.containsKey(soName)) {
                        updateMap.remove(soName);
                        needUpdate = true;
                    }
                    continue;
                }

                if (soUuid.equals(NullSafeOps.safeMapGet(updateMap, soName))) {
                    continue;
                }

                updateMap.put(soName, soUuid);
                needUpdate = true;
            }

            // Skipping unchanged content means reporting the same UUID again does not rewrite the
            // file.
            if (!needUpdate) {
                return;
            }

            // All names may have been removed by empty reports; the file is then deleted rather
            // than written as an empty map.
            if (updateMap.isEmpty()) {
                FileUtils.deleteFile(soUuidFile);
                Log2.debug(TAG, "updateSoUuid map is empty, return.");
                return;
            }

            String content = JsonFormatUtils.toJson(updateMap);
            if (TextUtils.isEmpty(content)) {
                Log2.debug(TAG, "updateSoUuid content is empty, return.");
                return;
            }
            String appId = CommonUtil.getCachedAppId();
            File tempFile = new File(soUuidPath + "_" + appId + "_" + SystemClock.elapsedRealtime());
            FileUtils.writeStringToFile(content, tempFile);
            Log2.debug(TAG, "updateSoUuid tmp file path: " + tempFile.getPath());
            FileUtils.deleteFile(soUuidFile);
            tempFile.renameTo(soUuidFile);
        } catch (Exception e) {
            Log2.warnWithCause(TAG, "updateSoUuidMapRunnableV1 error.", e);
        }
    }

    /**
     * obtain soUuid with soName
     */
    public static String getSoUuid(String soName) {
        // Passing no preset map makes the lookup start at the dynamic records.
        return getSoUuidWithMap(soName, null);
    }

    /**
     * obtain soUuid with soName and preset soUuidMap
     */
    public static String getSoUuidWithMap(String soName, Map<String, String> soUuidMap) {
        // Lookup order: a non-empty value in the preset map, then the current UUID of the dynamic
        // record, then the asset map. A name found nowhere yields "".
        try {
            if (soUuidMap != null && !soUuidMap.isEmpty()) {
                String soUuid = NullSafeOps.safeMapGet(soUuidMap, soName);
                if (!TextUtils.isEmpty(soUuid)) {
                    return soUuid;
                }
            }

            initDynamicSoUuidRecordIfNeeded();
            DynamicSoUuidInfo dynamicSoUuidInfo = (DynamicSoUuidInfo) NullSafeOps.safeConcurrentMapGet(dynamicSoUuidInfos, soName);
            if (dynamicSoUuidInfo != null) {
                // Once a dynamic record exists, the asset map is not consulted, whatever directory
                // the record holds; a null current UUID gives "".
                return dynamicSoUuidInfo.curLoadInfo.second != null ? dynamicSoUuidInfo.curLoadInfo.second : "";
            }

            loadApkSoUuidMap();

            String soUuid = apkSoUuidMap.get(soName);
            return soUuid != null ? soUuid : "";
        } catch (Exception e) {
            Log2.warnWithCause(TAG, "parseSoUuid error!", e);
        }

        return "";
    }

    /**
     * resolve so uuid by soName
     */
    public static String resolveSoUuid(String soName, String dynamicSoDirName,
                                       Map<String, String> szaidSoUuidMap,
                                       Map<String, String> szaidApkSoUuidMap) {
        // The order differs from getSoUuidWithMap: the caller's map, then a dynamic record only
        // when its directory matches, then the caller's apk map. The in-memory asset map is never
        // read here, and a step that yields an empty value falls through to the next.
        try {
            if (TextUtils.isEmpty(soName)) {
                return "";
            }
            if (szaidSoUuidMap != null && !szaidSoUuidMap.isEmpty()) {
                String soUuid = NullSafeOps.safeMapGet(szaidSoUuidMap, soName);
                if (!TextUtils.isEmpty(soUuid)) {
                    return soUuid;
                }
            }


            if (!TextUtils.isEmpty(dynamicSoDirName)) {
                String soUuid = getDynamicSoUuid(soName, dynamicSoDirName);
                if (!TextUtils.isEmpty(soUuid)) {
                    return soUuid;
                }
            }


            if (szaidApkSoUuidMap != null && !szaidApkSoUuidMap.isEmpty()) {
                String soUuid = NullSafeOps.safeMapGet(szaidApkSoUuidMap, soName);
                if (!TextUtils.isEmpty(soUuid)) {
                    return soUuid;
                }
            }

        } catch (Exception e) {
            Log2.warnWithCause(TAG, "parseSoUuid error.", e);
        }

        return "";
    }

    /**
     * resolve so uuid by soName from dynamic so
     */
    public static String getDynamicSoUuid(String soName, String dynamicSoDirName) {
        // Matching is by substring. Stored directories have no trailing separator, so a query
        // "/x/lib/" contains the stored "/x/lib" and matches. The current load is tried before the
        // previous one.
        try {
            if (TextUtils.isEmpty(soName) || TextUtils.isEmpty(dynamicSoDirName)) {
                return "";
            }

            initDynamicSoUuidRecordIfNeeded();
            DynamicSoUuidInfo dynamicSoUuidInfo = (DynamicSoUuidInfo) NullSafeOps.safeConcurrentMapGet(dynamicSoUuidInfos, soName);
            if (dynamicSoUuidInfo == null) {
                return "";
            }

            if (dynamicSoDirName.contains(dynamicSoUuidInfo.curLoadInfo.first)) {
                return dynamicSoUuidInfo.curLoadInfo.second;
            }

            if (dynamicSoUuidInfo.oldLoadInfo != null && dynamicSoDirName.contains(dynamicSoUuidInfo.oldLoadInfo.first)) {
                return dynamicSoUuidInfo.oldLoadInfo.second;
            }

            Log2.debug(TAG, "find dynamic so, but not match dir:" + dynamicSoDirName);

        } catch (Exception e) {
            Log2.warnWithCause(TAG, "parseDynamicSoUuid error.", e);
        }
        return "";
    }

    /**
     * resolve apk so uuid by appKey and versionNo.
     */
    public static Map<String, String> getApkSoUuidMap(String appKey, String versionNoDots) {
        // Returns a new map that the caller may change. For the running app key and version it
        // copies the in-memory asset map. For any other version it reads the history record, and
        // returns empty when that file is missing, empty or fails to parse.
        Map<String, String> apkSoUuidMap = new HashMap<>();
        try {
            if (TextUtils.isEmpty(appKey)) {
                return apkSoUuidMap;
            }
            ApmConfig apmConfig = PapmContext.getInstance().getConfig();
            if (apmConfig == null) {
                Log2.verbose(TAG, "please init Papm!");
                return apkSoUuidMap;
            }

            String cachedAppKey = apmConfig.getAppKey();
            String cachedVersion = apmConfig.getAppVersion();

            if (appKey.equals(cachedAppKey) && versionNoDots.equals(cachedVersion)) {
                loadApkSoUuidMap();
                apkSoUuidMap.putAll(SoUuidUtil.apkSoUuidMap);
                return apkSoUuidMap;
            }


            String apkSoUuidHistoryCacheDir = getApkHistorySoUuidCacheDir();
            if (TextUtils.isEmpty(apkSoUuidHistoryCacheDir)) {
                Log2.verbose(TAG, "apkHistorySoUuidCacheDir get failed.");
                return apkSoUuidMap;
            }

            // The name matches the one written by cacheApkSoUuidRecordIfNeeded, e.g.
            // history/<appKey>_<version>.casu.
            String cacheFilePath = apkSoUuidHistoryCacheDir + appKey + "_" + versionNoDots + ".casu";
            File cachedCasuFile = new File(cacheFilePath);
            if (!cachedCasuFile.exists()) {
                Log2.debug(TAG, "so uuid cache file not exist.");
                return apkSoUuidMap;
            }

            String cachedJson = FileUtils.readFileAsString(cacheFilePath);
            if (TextUtils.isEmpty(cachedJson)) {
                return apkSoUuidMap;
            }

            Map<String, String> tempMap = JsonFormatUtils.json2Map(cachedJson, new TypeToken<HashMap<String, String>>() {
            });

            if (tempMap != null && !tempMap.isEmpty()) {
                apkSoUuidMap.putAll(tempMap);
            }

        } catch (Exception e) {
            Log2.warnWithCause(TAG, "getApkSoUuidMap error", e);
        }

        return apkSoUuidMap;
    }

    /**
     * obtain pending soUuid
     */
    public static Map<String, String> getDynamicSoUuidMap() {
        // Returns the live concurrent map, not a copy, so changes made by the caller alter what
        // the next V1 write merges.
        return pendingSoUuids;
    }

    /**
     * obtain all soUuid that are loaded
     * Map<so_name, so_uuid>
     */
    public static Map<String, String> getAllSoUuidMap() {
        // Builds the result on each call from the asset UUIDs for the chosen ABI, then the
        // so_uuid_map file with pending reports applied on top (an empty UUID removes the name).
        // The file-plus-pending layer overrides asset entries that have the same name; dynamic v2
        // records are not included.
        Map<String, String> allSoUuidMap = new HashMap<>();
        String json = FileUtils.readAssetAsString(PapmContext.getInstance().getApplication(), "so_uuid");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String abi;
                // ABI choice: arm64-v8a only on a 64-bit runtime and when present, else
                // armeabi-v7a when present, else armeabi, for which optJSONObject gives null if
                // the key is absent.
                if (ProcessUtils.is64BitRuntime() && jsonObject.has("arm64-v8a")) {
                    abi = "arm64-v8a";
                } else if (jsonObject.has("armeabi-v7a")) {
                    abi = "armeabi-v7a";
                } else {
                    abi = "armeabi";
                }
                JSONObject abiJsonObj = jsonObject.optJSONObject(abi);
                if (abiJsonObj != null) {
                    Map<String, String> soUuidMap = JsonFormatUtils.json2HashMap(abiJsonObj);
                    if (soUuidMap != null && !soUuidMap.isEmpty()) {
                        allSoUuidMap.putAll(soUuidMap);
                    }
                }
            } catch (Exception e) {
                Log2.warnWithCause(TAG, "parseApkSoUUidRecord error", e);
            }
        }

        Map<String, String> cacheMap = new HashMap<>();
        File cacheFile = new File(PapmContext.getInstance().getPapmDir() + File.separator + "so_uuid_map");
        if (NullSafeOps.safeFileExists(cacheFile)) {
            String content = FileUtils.readFileAsString(NullSafeOps.safeGetFilePath(cacheFile));
            if (!TextUtils.isEmpty(content)) {
                Map<String, String> map = JsonFormatUtils.json2Map(content, TypeToken.get(Map.class));
                if (map != null && !map.isEmpty()) {
                    cacheMap.putAll(map);
                }
            }
        }

        Map<String, String> dynamicSoUuidMap = getDynamicSoUuidMap();
        Log2.debug(TAG, "dynamicSoUuidMap: " + dynamicSoUuidMap.toString());
        if (!dynamicSoUuidMap.isEmpty()) {
            for (String soName : dynamicSoUuidMap.keySet()) {
                String soUuid = NullSafeOps.safeMapGet(dynamicSoUuidMap, soName);
                if (TextUtils.isEmpty(soUuid)) {
                    if (cacheMap.containsKey(soName)) {
                        cacheMap.remove(soName);
                    }
                } else {
                    NullSafeOps.safeMapPut(cacheMap, soName, soUuid);
                }
            }
        }

        if (!cacheMap.isEmpty()) {
            Log2.debug(TAG, "cache soUuidMap: " + cacheMap.toString());
            allSoUuidMap.putAll(cacheMap);
        }
        Log2.debug(TAG, "final soUuidMap: " + allSoUuidMap.toString());
        return allSoUuidMap;
    }

    /**
     * A null UUID is stored as "", so the next V1 write removes the name. Before initialization
     * only the dirty flag is set, and the entry stays in pendingSoUuids for a later write.
     */
    public static void updateSoUuid(String soName, String soUuid) {
        if (soUuid == null) {
            soUuid = "";
        }
        NullSafeOps.safeConcurrentMapPut(pendingSoUuids, soName, soUuid);
        if (!PapmContext.getInstance().isInitialized()) {
            Log2.verbose(TAG, "updateSoUuid but papm not inited!");
            PapmContext.getInstance().markSoUuidDirty();
            return;
        }
        Log2.debug(TAG, "updateSoUuid: " + soName + ":" + soUuid);
        WorkThreadManager.getInstance().getWorkHandler().post("Papm#updateSoUuidMap", updateSoUuidMapV1Task);
    }

    /**
     * update dynamic so uuid
     * 1、so Parent path.
     * 2、so uuid
     */
    public static void updateSoUuidV2(String dynamicSoParentDir, String soName, String soUuid) {
        // Before initialization the update goes to the work thread to be queued. Before the v2
        // cache is loaded, it goes to the work thread to load first. After that it updates memory
        // and schedules a write only on a change. recordDir and initDir exist because
        // dynamicSoParentDir is reassigned below, and lambdas need effectively final variables.
        try {
            if (TextUtils.isEmpty(dynamicSoParentDir) || TextUtils.isEmpty(soName)) {
                return;
            }

            if (!PapmContext.getInstance().isInitialized()) {
                Log2.verbose(TAG, "updateSoUuid but papm not inited!");
                String recordDir = dynamicSoParentDir;
                WorkThreadManager.getInstance().getWorkHandler().post("Papm#recordDynamicSoUUidUpdateRecord",
                        () -> recordDynamicSoUuidUpdate(recordDir, soName, soUuid)
                );
                return;
            }

            if (!cacheLoaded) {
                String initDir = dynamicSoParentDir;
                WorkThreadManager.getInstance().getWorkHandler().post("Papm#initDynamicSoUUidRecord",
                        () -> initAndUpdateDynamicSoUuid(initDir, soName, soUuid));
                return;
            }

            // One trailing separator is stripped, so "/a/lib/" and "/a/lib" are stored as the same
            // directory and match in getDynamicSoUuid.
            if (dynamicSoParentDir.endsWith(File.separator)) {
                dynamicSoParentDir = dynamicSoParentDir.substring(0, dynamicSoParentDir.length() - 1);
            }

            String loadedSoUuid;
            if (soUuid == null) {
                loadedSoUuid = "";
            } else {
                loadedSoUuid = soUuid;
            }

            boolean needUpdate = false;

            DynamicSoUuidInfo dynamicSoUuidInfo = (DynamicSoUuidInfo) NullSafeOps.safeConcurrentMapGet(dynamicSoUuidInfos, soName);
            // A first report creates the record and always triggers a write. Later reports trigger
            // one only when the directory or the UUID differs from the current pair.
            if (dynamicSoUuidInfo == null) {
                dynamicSoUuidInfos.put(soName, new DynamicSoUuidInfo(dynamicSoParentDir, loadedSoUuid));
                needUpdate = true;
            } else {
                needUpdate = dynamicSoUuidInfo.updateCurLoadInfo(dynamicSoParentDir, loadedSoUuid);
            }

            if (needUpdate) {
                Log2.debug(TAG, "updateSoUuid: " + soName + ":" + soUuid);
                WorkThreadManager.getInstance().getWorkHandler().post("Papm#updateSoUuidMap", updateSoUuidMapV2Task);
            }
        } catch (Exception e) {
            Log2.warnWithCause(TAG, "updateSoUuidV2 error.", e);
        }
    }

    /**
     * If initialization has not finished when the replay runs, updateSoUuidV2 hands each record
     * back to be queued again.
     */
    public static void scheduleCacheRecordCheck() {
        WorkThreadManager.getInstance().getWorkHandler().post(
                "Papm#checkCacheDynamicSoUuidUpdateRecord",
                SoUuidUtil::checkCacheDynamicSoUuidUpdateRecord);
    }

    /**
     * Writes the apk so uuid record of the current version into the history cache dir,
     * once per version, after trimming older records.
     */
    public static void cacheApkSoUuidRecordIfNeeded() {
        // Writes at most one record per app key and version, because an existing file ends the
        // call. Older files are trimmed first, and the record goes to a .temp file (a leftover one
        // is deleted) before it is renamed into place.
        try {
            ApmConfig apmConfig = PapmContext.getInstance().getConfig();
            if (apmConfig == null) {
                return;
            }
            String soUuidHistoryRecordCacheDir = getApkHistorySoUuidCacheDir();
            if (TextUtils.isEmpty(soUuidHistoryRecordCacheDir)) {
                return;
            }

            String casuFilePath = soUuidHistoryRecordCacheDir + apmConfig.getAppKey() + "_" + apmConfig.getAppVersion() + ".casu";

            File casuFile = new File(casuFilePath);

            if (casuFile.exists()) {
                return;
            }

            trimCachedApkSoUuidHistory();
            String apkSoUuidRecord = JsonFormatUtils.toJson(parseApkSoUuidRecord());

            if (TextUtils.isEmpty(apkSoUuidRecord)) {
                return;
            }


            File tempFile = new File(casuFilePath + ".temp");
            FileUtils.deleteFile(tempFile);
            FileUtils.writeStringToFile(apkSoUuidRecord, tempFile);
            tempFile.renameTo(casuFile);

        } catch (Exception e) {
            Log2.warnWithCause(TAG, "cacheApkSoUUidRecordIfNeeded error!", e);
        }

    }


    /**
     * the uuid code is truncated.
     */
    public static String truncateSoUuid(String soUuid) {
        // Keeps at most the last 32 characters. A 40-character UUID gives start index 8, so its
        // first 8 characters are dropped; 32 or fewer characters come back unchanged.
        if (TextUtils.isEmpty(soUuid)) {
            return "";
        }

        final int MAX_LENGTH = 32;
        int soUuidLength = NullSafeOps.safeStringLength(soUuid);

        return soUuidLength > MAX_LENGTH ? SafeOperations.safeSubstring(soUuid, soUuidLength - MAX_LENGTH) : soUuid;
    }

    /**
     * One-time load with a double check: the volatile flag avoids locking once loaded, and the
     * recheck under the lock stops two threads from loading together.
     */
    private static void initDynamicSoUuidRecordIfNeeded() {
        try {
            if (cacheLoaded) {
                return;
            }

            String soUuidCachePath = getSoUuidCacheDir();
            if (TextUtils.isEmpty(soUuidCachePath)) {
                Log2.verbose(TAG, "get cache dir failed!");
                return;
            }

            synchronized (dynamicSoUuidInfos) {
                if (cacheLoaded) {
                    return;
                }

                String soUuidFilePath = soUuidCachePath + File.separator + "so_uuid_map_v2";
                File soUuidFile = new File(soUuidFilePath);
                if (!soUuidFile.exists()) {
                    Log2.debug(TAG, "so uuid cache file not exist.");
                    cacheLoaded = true;
                    return;
                }

                String cachedJson = FileUtils.readFileAsString(soUuidFilePath);
                if (TextUtils.isEmpty(cachedJson)) {
                    Log2.verbose(TAG, "so uuid cache file content is empty!");
                    cacheLoaded = true;
                    return;
                }

                HashMap<String, DynamicSoUuidInfo> tempMap = JsonFormatUtils.json2Map(cachedJson, new TypeToken<HashMap<String, DynamicSoUuidInfo>>() {
                });
                if (tempMap == null) {
                    Log2.verbose(TAG, "parse so uuid cache file content failed!");
                    cacheLoaded = true;
                    return;
                }

                boolean needWriteToFile = false;
                for (Map.Entry<String, DynamicSoUuidInfo> entry : tempMap.entrySet()) {
                    DynamicSoUuidInfo dynamicSoUuidInfo = entry.getValue();
                    // Drops null entries and entries not loaded for more than seven days
                    // (1000*60*60*24*7 = 604,800,000 ms). Any drop schedules a rewrite of the file
                    // 2000 ms later, so the dropped entries leave it too.
                    if (dynamicSoUuidInfo == null || dynamicSoUuidInfo.isTooLongTimeNotLoadSo()) {
                        needWriteToFile = true;
                        continue;
                    }

                    dynamicSoUuidInfos.put(entry.getKey(), entry.getValue());
                }

                cacheLoaded = true;

                if (needWriteToFile) {
                    WorkThreadManager.getInstance().getWorkHandler().postDelayed("Papm#updateSoUuidMap", updateSoUuidMapV2Task, 2000L);
                }
            }
        } catch (Exception e) {
            Log2.warnWithCause(TAG, "initDynamicSoUUidRecordIfNeeded error.", e);
            // Marking the cache loaded on error stops repeated failing reads. The map keeps
            // whatever entries were put before the exception.
            cacheLoaded = true;
        }
    }

    /**
     * Keeps the two newest files once the directory holds three or more. Files are sorted oldest
     * first, and indices needDeleteNum down to 0 are deleted. Example: 4 files give needDeleteNum
     * 1, so the two oldest go, and the record written next brings the count back to three.
     */
    private static void trimCachedApkSoUuidHistory() {
        try {
            String apkHistorySoUuidCacheDir = getApkHistorySoUuidCacheDir();
            if (TextUtils.isEmpty(apkHistorySoUuidCacheDir)) {
                return;
            }

            File apkSoUuidCacheDir = new File(apkHistorySoUuidCacheDir);
            if (!apkSoUuidCacheDir.exists()) {
                return;
            }

            final int MAX_ALLOW_COUNT = 3;
            File[] files = apkSoUuidCacheDir.listFiles();
            if (files == null || files.length < MAX_ALLOW_COUNT) {
                return;
            }

            Arrays.sort(files, (a, b) -> compareFileAge(a, b));

            int needDeleteNum = files.length - MAX_ALLOW_COUNT;
            for (int i = needDeleteNum; i >= 0; i--) {
                FileUtils.deleteFile(files[i]);
            }

        } catch (Exception e) {
            Log2.warnWithCause(TAG, "checkCachedApkSoUUidNumber error", e);
        }
    }

    /**
     * Returns "" when the common path is unavailable, and every caller treats that as "skip".
     */
    private static String getSoUuidCacheDir() {
        String papmCacheDir = FileUtils.getCommonPath();
        if (TextUtils.isEmpty(papmCacheDir)) {
            return "";
        }
        return papmCacheDir + "so_uuid/";
    }

    private static String getApkHistorySoUuidCacheDir() {
        String soUuidCacheDir = getSoUuidCacheDir();
        if (TextUtils.isEmpty(soUuidCacheDir)) {
            return "";
        }
        return soUuidCacheDir + "history/";
    }

    /**
     * Loads the asset map once. The flag is set even when the asset is missing or empty, so a
     * failed parse is not tried again.
     */
    private static void loadApkSoUuidMap() {
        if (apkSoUuidLoaded) {
            return;
        }

        synchronized (apkSoUuidMap) {
            if (apkSoUuidLoaded) {
                return;
            }

            Map<String, String> tempMap = parseApkSoUuidRecord();
            if (!tempMap.isEmpty()) {
                SoUuidUtil.apkSoUuidMap.putAll(tempMap);
            }

            apkSoUuidLoaded = true;
        }
    }

    /**
     * Returns a non-null map in each case, empty when the asset is missing, unparseable or has no
     * entry for the chosen ABI.
     */
    private static Map<String, String> parseApkSoUuidRecord() {
        try {
            String json = FileUtils.readAssetAsString(PapmContext.getInstance().getApplication(), "so_uuid");
            if (TextUtils.isEmpty(json)) {
                return new HashMap<>();
            }

            JSONObject jsonObject = new JSONObject(json);
            String abi;
            if (ProcessUtils.is64BitRuntime() && jsonObject.has("arm64-v8a")) {
                abi = "arm64-v8a";
            } else if (jsonObject.has("armeabi-v7a")) {
                abi = "armeabi-v7a";
            } else {
                abi = "armeabi";
            }

            JSONObject abiJsonObj = jsonObject.optJSONObject(abi);
            if (abiJsonObj != null) {
                Map<String, String> soUuidMap = JsonFormatUtils.json2HashMap(abiJsonObj);
                if (soUuidMap != null && !soUuidMap.isEmpty()) {
                    return soUuidMap;
                }
            }

        } catch (Exception e) {
            Log2.warnWithCause(TAG, "parseApkSoUUidRecord error", e);
        }

        return new HashMap<>();
    }

    /**
     * Per-library record of the directory and UUID of the current load, plus the previous pair, so
     * lookups that name the earlier directory still resolve. Instances are serialized to and read
     * from so_uuid_map_v2 as JSON.
     */
    static class DynamicSoUuidInfo {
        Pair<String, String> oldLoadInfo = null;
        Pair<String, String> curLoadInfo;
        long lastLoadTimeMs = System.currentTimeMillis();

        public DynamicSoUuidInfo(String dir, String soUuid) {
            curLoadInfo = new Pair<>(dir, soUuid);
        }

        public boolean isTooLongTimeNotLoadSo() {
            return System.currentTimeMillis() - lastLoadTimeMs > 1000 * 60 * 60 * 24 * 7L;
        }

        /**
         * Refreshes the load time on every call, even when nothing changed, but then returns false
         * and no write is scheduled. On a change the current pair becomes the old one: cur (/a,
         * u1) updated with (/b, u2) gives old (/a, u1) and cur (/b, u2).
         */
        public boolean updateCurLoadInfo(String dir, String soUuid) {
            lastLoadTimeMs = System.currentTimeMillis();
            Pair<String, String> loadInfo = new Pair<>(dir, soUuid);
            if (curLoadInfo.equals(loadInfo)) {
                return false;
            }

            oldLoadInfo = curLoadInfo;
            curLoadInfo = loadInfo;
            return true;
        }
    }
}
