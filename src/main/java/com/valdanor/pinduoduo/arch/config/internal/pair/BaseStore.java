/*
 * Keeps one set of config values in three places: an MMKV store, an encrypted file snapshot and an
 * in-memory cache of parsed values. Subclasses supply the store, the parser, the version and all
 * reporting. Updates enter through respondMigrateHandle, which writes the store incrementally or
 * by full replacement, rewrites the file snapshot, refreshes the cache and records a save time.
 * Reads go through getAbValue, which drops the cache whenever that save time changes, then tries
 * the cache, then MMKV, then the whole file. A file load also schedules a background rewrite of
 * the store under a cross-process lock.
 */
package com.valdanor.pinduoduo.arch.config.internal.pair;

import com.valdanor.pinduoduo.arch.config.internal.ConfigStoreKv;

import android.app.PddActivityThread;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.cache.BaseCacheVer;
import com.valdanor.pinduoduo.arch.config.internal.local.LocalInfo;
import com.valdanor.pinduoduo.arch.config.internal.local.LocalInfoUtil;
import com.valdanor.pinduoduo.arch.config.internal.report.ReportUpdate;
import com.valdanor.pinduoduo.arch.config.internal.trigger.AppStatusHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.util.GrayUtils;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.sensitive_api.storage.StorageApi;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.spec.SecretKeySpec;

/**
 * 包含配置存储和更新相关逻辑的抽象基类
 */
public abstract class BaseStore<T> {
    private static final String TAG = "Apollo.BaseStore";
    /**
     * Supplier for the MMKV store that holds one value string per config key. It is set from
     * createMMKV() in the constructor, or again in respondMigrateHandle if still null, and
     * respondMigrateHandle returns it to its caller.
     */
    private Supplier<MyMMKV> mMMKV;
    /**
     * Keys in ConfigInitializer. mKeyUpdateTime holds the last save time in milliseconds as a
     * string, and getAbValue compares it to decide when the cache is stale. mUpdateFlag is set to
     * true at the start of each update. Neither is assigned in this class.
     */
    protected String mKeyUpdateTime, mUpdateFlag;
    /**
     * Result of the last file load into the cache, passed to updateReadRecord on each later file
     * fallback; it is false after an empty file or an empty parse.
     */
    private boolean isLoadSuccess;
    protected FileLockHelper fileLockHelper;
    /**
     * Parsed values by key, filled by getAbValue, loadFileCache and saveDataToCache; getAbValue
     * clears it when the saved update time changes.
     */
    private Map<String, Supplier<T>> mValueCacheMap = new ConcurrentHashMap<>();
    /**
     * 用于加载缓存的线程锁。
     */
    private final AtomicBoolean hasLoad = new AtomicBoolean();
    /**
     * 通过 isOpenCache() 决定是否采用缓存方式。
     */
    protected BaseCacheVer baseCacheVer;
    /**
     * Save time last seen by getAbValue; it starts empty, so the first read after any recorded
     * save clears the cache once.
     */
    protected String updateTime = "";
    /**
     * mIsUpdating is guarded by mSaveFlagLock. It is true while respondMigrateHandle runs and
     * stays true afterwards while RemoteConfig reports a migration for this store type. isAB
     * selects the AB or the experiment file record and the report tags.
     */
    protected boolean mIsUpdating, isAB;
    /**
     * True while fullUpdateStoreMMKV rewrites the store; a background task from asynUpdateMMKV
     * returns without writing if it finds this set.
     */
    private boolean isUpdatingMMKV = false;
    /**
     * Guards mIsUpdating; getSaveFlagLock exposes it so callers can read the flag in step with
     * updates.
     */
    protected final Object mSaveFlagLock = new Object();
    /**
     * Monitor that orders the write of the save time against getAbValue's staleness check and
     * cache clear.
     */
    public final Object object = new Object();

    /**
     * createMMKV() is abstract and runs here before any subclass field initializers, so an
     * implementation must not rely on its own fields.
     */
    public BaseStore() {
        if (mMMKV == null) {
            mMMKV = createMMKV();
        }
    }

    /**
     * Applies one downloaded update and returns the store supplier together with the keys that
     * were added, changed or deleted, for listener checks. With isIncrement true, deleteSet keys
     * are removed and dataMap entries are written over the current contents. With it false,
     * dataMap becomes the whole content. Errors in the write phase are reported and swallowed, so
     * the save time is still recorded and the pair is still returned.
     */
    public synchronized Pair<Supplier<MyMMKV>, Set<String>> respondMigrateHandle(boolean isAB,
                                                                                 Map<String, String> dataMap, Set<String> deleteSet, boolean isIncrement, String version) {
        Logger.info(TAG, "respondMigrateHandle isAb: " + isAB);
        if (mMMKV == null) {
            mMMKV = createMMKV();
        }
        //本次变更的Key，根据此key进行监听器检测。包括新增/删除/更新。
        Set<String> needListenerChangeKey = new HashSet<>();
        try {
            synchronized (mSaveFlagLock) {
                mIsUpdating = true;
            }
            Logger.info(TAG, "respondMigrateHandle isIncrement: " + isIncrement + " mValueCacheMapSize: " + mValueCacheMap.size());
            ConfigInitializer.getInstance().putBoolean(mUpdateFlag, true);
            ReportUpdate.reportSaveStart(isAB);
            //直接去更新数据库，不需要关注缓存。
            if (isIncrement) {
                // The file snapshot holds the whole current data and is merged with this delta and
                // written back below. If it is null or empty, the store is still updated but the
                // file is left as it is.
                Map<String, String> oldDataMap = getOldData();
                boolean emptyOldMap = checkEmpty(oldDataMap);
                //处理删除数据。
                for (String key : deleteSet) {
                    mMMKV.get().remove(key);
                    if (!emptyOldMap) {
                        oldDataMap.remove(key);
                    }
                    //记录变更的key，用于监听器检测
                    needListenerChangeKey.add(key);
                }
                //操作失败的code
                Set<String> listCode = new HashSet<>();
                // Once a write returns -100, resultCode keeps that value, so every later entry
                // skips setData but is still listed as changed and merged into the file map.
                // Example: with entries A, B, C where A returns -100, only A is written and
                // listCode holds just "-100". A -1 result does not stop later writes.
                int resultCode = 0;
                for (Map.Entry<String, String> stringEntry : dataMap.entrySet()) {
                    // Entries with an empty key or value are neither written nor listed as
                    // changed.
                    if (stringEntry == null || TextUtils.isEmpty(stringEntry.getKey()) || TextUtils.isEmpty(stringEntry.getValue())) {
                        continue;
                    }
                    needListenerChangeKey.add(stringEntry.getKey());
                    if (resultCode != -100) {
                        resultCode = setData(stringEntry.getKey(), stringEntry.getValue());
                    }
                    if (resultCode != 0) {
                        listCode.add(String.valueOf(resultCode));
                    }
                    if (!emptyOldMap) {
                        oldDataMap.put(stringEntry.getKey(), stringEntry.getValue());
                    }
                }
                reportWrite(listCode);
                if (!emptyOldMap) {
                    fullSaveFile(oldDataMap, version);
                }
            } else {
                long startUpdate = System.currentTimeMillis();
                // A full update passes isConfigUpdate true, so it waits for the process lock and
                // skips the version check; the returned set is therefore never null here.
                needListenerChangeKey = fullUpdateStoreMMKV(dataMap, true, getVersion());
                fullSaveFile(dataMap, version);
                long endUpdate = System.currentTimeMillis();
                Logger.info(TAG, "respondMigrateHandle cost time: " + (endUpdate - startUpdate));
            }
            // The cache is updated under the hasLoad monitor, so it cannot interleave with a file
            // load that fills the same map.
            if (baseCacheVer.isOpenCache()) {
                synchronized (hasLoad) {
                    saveDataToCache(dataMap, deleteSet, isIncrement);
                }
            }
            Logger.info(TAG, " response map size: " + dataMap.entrySet().size() + "  mValueCacheMap size: " + mValueCacheMap.size());
        } catch (Throwable throwable) {
            Logger.error(TAG, "respondMigrateHandle exception", throwable);
            Map<String, String> tags = new HashMap<>();
            SafeCalls.put(tags, "report_error", SafeCalls.getMessage(throwable));
            ReportUtils.immediatelyReport(10465L, null, tags, null);
            ReportUpdate.reportUpdateFail(isAB, null, SafeCalls.getMessage(throwable), "save_error");
        }
        //检测数据正确性
        if (!isIncrement) {
            Map<String, String> tags = new HashMap<>();
            SafeCalls.put(tags, "ab_response_size", SafeCalls.size(dataMap) + "");
            SafeCalls.put(tags, "is_ab", isAB + "");
            Map<String, String> tagsTypes = new HashMap<>();
            SafeCalls.put(tagsTypes, "type", "save_ab_report");
            ReportUtils.immediatelyReport(11096, tagsTypes, tags, null);
            ReportUtils.immediatelyReportPmm(20013, tagsTypes, tags, null);
            checkStoreStatus(dataMap, false, isAB, true, getVersion());
        }
        // The new save time differs from updateTime, so the next getAbValue clears the parsed
        // cache and resets hasLoad.
        synchronized (object) {
            long saveTime = System.currentTimeMillis();
            Logger.info(TAG, "updateTime: %s, saveTime: %s", updateTime, saveTime);
            ConfigInitializer.getInstance().put(mKeyUpdateTime, String.valueOf(saveTime));
        }
        // mIsUpdating stays true while RemoteConfig's migrate status for this store type (1 for
        // AB, 3 otherwise) is set.
        synchronized (mSaveFlagLock) {
            if (!RemoteConfig.getMigrateStatus(isAB ? 1 : 3)) {
                mIsUpdating = false;
            }
        }
        return new Pair<Supplier<MyMMKV>, Set<String>>(mMMKV, needListenerChangeKey);
    }

    /**
     * Mirrors a saved update into the parsed cache. The incremental branch first drops deleted
     * keys. Both branches parse every non-empty key of dataMap and overwrite its entry, and they
     * leave keys that are absent from dataMap in place.
     */
    private void saveDataToCache(Map<String, String> dataMap, Set<String> deleteKeySet, boolean isIncrement) {
        if (isIncrement) {
            //删除过期数据。
            for (String key : deleteKeySet) {
                if (TextUtils.isEmpty(key)) {
                    Logger.debug(TAG, "dataMap key is empty");
                    continue;
                }
                mValueCacheMap.remove(key);
            }
            parseStringMap(dataMap, mValueCacheMap);
            Logger.info(TAG, "Increment update cache, mValueCacheMap size: %s",
                    SafeCalls.size(mValueCacheMap));
        } else {
            parseStringMap(dataMap, mValueCacheMap);
            Logger.info(TAG, "full update cache, mValueCacheMap size: %s",
                    SafeCalls.size(mValueCacheMap));
        }
    }

    /**
     * Parses each value with the subclass parse() and stores the result under its key. The
     * parameter shadows the field of the same name, and empty keys are skipped.
     */
    private void parseStringMap(Map<String, String> dataMap, Map<String, Supplier<T>> mValueCacheMap) {
        for (String key : dataMap.keySet()) {
            if (TextUtils.isEmpty(key)) {
                Logger.debug(TAG, "dataMap key is empty");
                continue;
            }
            SafeCalls.put(mValueCacheMap, key, parse(key, (String) SafeCalls.get(dataMap, key)));
        }
    }

    private boolean checkEmpty(Map<String, String> oldDataMap) {
        return oldDataMap == null || oldDataMap.isEmpty();
    }

    /**
     * Reads and decodes the file snapshot as a key-to-value map. It returns null when the file
     * yields no text. Empty text or an empty parse is reported only when the gray switch is on.
     */
    private Map<String, String> getOldData() {
        String fileData = loadLocalFile();
        boolean openReportLocalDataEmpty = GrayUtils.openReportLocalDataEmpty();
        if (TextUtils.isEmpty(fileData)) {
            if (openReportLocalDataEmpty) {
                reportGetLocalDataError("update load local data empty");
            }
            return null;
        }
        Map<String, String> oldDataMap = GsonUtil.fromJson(fileData, new TypeToken<Map<String, String>>() {
        }.getType());
        if ((oldDataMap == null || oldDataMap.isEmpty()) && openReportLocalDataEmpty) {
            reportGetLocalDataError("parse load old data empty");
        }
        return oldDataMap;
    }

    /**
     * Serializes the full map to JSON and hands its bytes to LocalInfoUtil.upgradeData under the
     * store's record key with the given version. It then deletes the private "mango" directory and
     * any files LocalInfoUtil treats as useless. The first successful full save also sets the AB
     * or experiment full-update status. An IOException is reported and logged, not rethrown.
     */
    private void fullSaveFile(Map<String, String> dataMap, String version) {
        String rawData = GsonUtil.toJson(dataMap);
        if (TextUtils.isEmpty(rawData)) {
            Logger.info(TAG, "fullSaveFile rawData is empty");
            return;
        }
        try {
            // The record key depends on isAB; loadLocalFile and hasDataBottomFile use the same
            // pair of keys, so all three must stay in step.
            String key = isAB ? "187EF4436122D1CC2F40DC2B92F0EBA0" : "B0AB0254BD58EB87EAEE3172BA49FEFB";
            LocalInfoUtil.upgradeData(key, rawData.getBytes(), version);
            StorageApi.deleteDirectory(getDir(), "BS");
            //删除无用的老版本或无效文件。
            LocalInfoUtil.delUselessFiles();
            Logger.info(TAG, "use new file, is ab file ? " + isAB);
            String initChangeKey = isAB ? "ab_has_full_update" : "exp_has_full_update";
            if (!AppStatusHelper.getUpdateInitStatus(initChangeKey)) {
                Logger.info(TAG, "fullSaveFile first full update isAB: " + isAB);
                AppStatusHelper.updateInitStatus(initChangeKey, true);
            }
        } catch (IOException e) {
            reportSaveFileError(e.getMessage());
            Logger.error(TAG, "saveFile full update exception: ", e);
        }
    }

    /**
     * Treats the store as consistent when MMKV returns no key list, or exactly as many keys as
     * data has. Otherwise it sets error code 0 and reports both sizes. Example: 120 stored keys
     * against a 118-entry response gives a mismatch report. Only key counts are compared, not
     * values.
     */
    private void checkStoreStatus(Map<String, String> data, boolean isFullUpdate, boolean isAB,
                                  boolean isConfigUpdate, long configVersion) {
        String[] mmKeys = mMMKV.get().getAllKeys();
        if (mmKeys == null || mmKeys.length == SafeCalls.size(data)) {
            removeMMKVError();
            return;
        }
        Logger.info(TAG, "respondMigrateHandle mmkv size: " + mmKeys.length + " response size: " + SafeCalls.size(data) +
                " isRetry: " + isFullUpdate);
        updateMMKVError(0);
        Map<String, String> tags = new HashMap<>();
        SafeCalls.put(tags, "ab_mmkv_size", mmKeys.length + "");
        SafeCalls.put(tags, "ab_response_size", SafeCalls.size(data) + "");
        Map<String, String> tagsTypes = new HashMap<>();
        SafeCalls.put(tagsTypes, "type", "save_failed_ab_report");
        SafeCalls.put(tagsTypes, "is_ab", isAB + "");
        SafeCalls.put(tagsTypes, "is_retry", isFullUpdate + "");
        ReportUtils.immediatelyReport(11096, tagsTypes, tags, null);
        ReportUtils.immediatelyReportPmm(20013, tagsTypes, tags, null);
    }

    /**
     * Makes the store match dataMap and returns the keys it removed or wrote. A config update
     * waits for the process lock; other callers use createProcessLockNotWait(). A non-config call
     * is dropped, returning null, when getVersion() exceeds configVersion. Keys missing from
     * dataMap are removed. Entries whose value already equals the stored one are skipped and not
     * listed as changed.
     */
    private synchronized Set<String> fullUpdateStoreMMKV(Map<String, String> dataMap, boolean isConfigUpdate,
                                                         long configVersion) {
        //网络更新时等待进程锁，否则不等待。
        if (isConfigUpdate) {
            fileLockHelper.createProcessLock();
        } else {
            fileLockHelper.createProcessLockNotWait();
        }
        if (!isConfigUpdate && getVersion() > configVersion) {
            fileLockHelper.releaseLock();
            return null;
        }
        // Set before any change so a queued asynUpdateMMKV task skips its own rewrite; it is
        // cleared just before the lock is released.
        isUpdatingMMKV = true;
        String[] mmKeys = mMMKV.get().getAllKeys();
        int keyNum = 0;
        Set<String> needListenerChangeKey = new HashSet<>();
        if (mmKeys != null) {
            Logger.info(TAG, "fullUpdateStoreMMKV mmkv key size: " + mmKeys.length + " responseMap size: " + SafeCalls.size(dataMap));
            for (String keyStr : mmKeys) {
                if (keyStr != null && !dataMap.containsKey(keyStr)) {
                    mMMKV.get().remove(keyStr);
                    needListenerChangeKey.add(keyStr);
                    keyNum++;
                }
            }
        }
        Logger.info(TAG, "remove key num: " + keyNum + " isAb: " + isAB + " isNetUpdate: " + isConfigUpdate);
        Set<String> listCode = new HashSet<>();
        int updateKeyNum = 0;
        for (Map.Entry<String, String> updateData : dataMap.entrySet()) {
            if (updateData == null) {
                continue;
            }
            String keyStr = updateData.getKey();
            String valueStr = updateData.getValue();
            if (TextUtils.isEmpty(keyStr) || TextUtils.isEmpty(valueStr)) {
                continue;
            }
            if (TextUtils.equals(valueStr, mMMKV.get().get(keyStr, null))) {
                continue;
            }
            int resultCode = setData(keyStr, valueStr);
            if (resultCode != 0) {
                listCode.add(String.valueOf(resultCode));
            }
            // A -100 result ends the pass. The failing key is counted in listCode but is not added
            // to the change set, and later entries stay unwritten.
            if (resultCode == -100) {
                break;
            }
            needListenerChangeKey.add(keyStr);
            updateKeyNum++;
        }
        reportWrite(listCode);
        Logger.info(TAG, "writeKvNum: " + updateKeyNum);
        isUpdatingMMKV = false;
        fileLockHelper.releaseLock();
        return needListenerChangeKey;
    }

    /**
     * Maps a write outcome to 0, -100 or -1, and sets MMKV error code 4 on any failure before
     * returning.
     */
    private int setData(String key, String value) {
        int code = isWriteSuccess(key, value, false);
        if (code == 0) {
            return code;
        }
        updateMMKVError(4);
        if (code == -100) {
            return -100;
        }
        return -1;
    }

    /**
     * A failed write is retried once, and the retry's result is returned. -100 from the first
     * attempt is passed on at once.
     */
    private int isWriteSuccess(String key, String value, boolean isRetry) {
        MMKVDataWithCode dataWithCode = mMMKV.get().encodeStringWithCode(key, value);
        // Each attempt, the retry included, is recorded, with isRetry passed as the second
        // argument.
        updateWriteRecord(dataWithCode, isRetry);
        if (dataWithCode.getCode() == -100) {
            return -100;
        }
        if (!dataWithCode.isPutDataState()) {
            Logger.info(TAG, "saveToKv key:" + key + " is not success, code: " +
                    dataWithCode.getCode() + " isRetry: " + isRetry);
            if (isRetry) {
                return -1;
            }
            return isWriteSuccess(key, value, true);
        }
        return 0;
    }

    /**
     * Returns the parsed value for key. It returns null when the store is absent, the value is
     * empty, any Throwable occurs, or a file fallback has no entry for the key. Lookup order is a
     * staleness check, then the cache, then an MMKV read, then a one-time load of the whole file
     * into the cache.
     */
    public Supplier<T> getAbValue(String key) {
        if (mMMKV == null) {
            return null;
        }
        try {
            boolean needLoadLocalFile;
            // If the persisted save time differs from the last one seen, every cached value is
            // dropped and hasLoad is reset so a file fallback may load again. Example: updateTime
            // "" and stored "5000" differ, so the cache is cleared and updateTime becomes "5000";
            // later calls match and keep the cache.
            synchronized (object) {
                String lastUpdateTime = ConfigInitializer.getInstance().get(mKeyUpdateTime, "");
                boolean isNeedLoadCach = !TextUtils.equals(updateTime, lastUpdateTime);
                if (isNeedLoadCach) {
                    Logger.info(TAG, "updateTime: %s, lastUpdateTime: %s", updateTime, lastUpdateTime);
                    updateTime = lastUpdateTime;
                    mValueCacheMap.clear();
                    synchronized (hasLoad) {
                        hasLoad.set(false);
                    }
                }
            }
            Supplier<T> supplier = (Supplier<T>) SafeCalls.get(mValueCacheMap, key);
            if (supplier != null) {
                return supplier;
            }
            String decodeValue = null;
            boolean isReadFailed = false;
            // While isMMKVError() is true, MMKV is not read at all and the file is used instead.
            if (!isMMKVError()) {
                //没出过问题时，走正常逻辑。
                MMKVDataWithCode dataWithCode = mMMKV.get().decodeStringWithCode(key, null);
                // A failed read sets error code 4 and sends this lookup to the file.
                if (!dataWithCode.isPutDataState()) {
                    Logger.error(TAG, "getAbValue put read failed : " + key + " code: " + dataWithCode.getCode());
                    updateMMKVError(4);
                    isReadFailed = true;
                    needLoadLocalFile = true;
                } else {
                    updateReadRecord(true, false, false);
                    needLoadLocalFile = false;
                    decodeValue = (String) dataWithCode.getResponseData();
                }
            } else {
                needLoadLocalFile = true;
            }
            //mmkv出错或读取失败时，从本地保存的原文件读取整个文件并加载到缓存。
            if (needLoadLocalFile) {
                synchronized (hasLoad) {
                    updateReadRecord(false, hasLoad.get(), isLoadSuccess);
                }
                loadDataToCache(isReadFailed);
                return (Supplier<T>) SafeCalls.get(mValueCacheMap, key);
            }
            // An empty value is returned as null and is not cached, so the next call reads MMKV
            // again.
            if (TextUtils.isEmpty(decodeValue)) {
                return null;
            }
            // Rechecks the cache under the key's monitor, so a value already put by another thread
            // holding the same key object is returned instead of being parsed again.
            synchronized (key) {
                if (mValueCacheMap.containsKey(key)) {
                    return (Supplier<T>) SafeCalls.get(mValueCacheMap, key);
                }
                Supplier<T> load = parse(key, decodeValue);
                mValueCacheMap.put(key, load);
                return load;
            }
        } catch (Throwable throwable) {
            Logger.error(TAG, "getAbValue exception", throwable);
            return null;
        }
    }

    /**
     * Loads the file snapshot into the cache once, checking hasLoad both outside and inside its
     * monitor. hasLoad is set even when the file is empty, so a failed load is not retried until
     * getAbValue resets it after a new save. loadById is passed on to reportLoadData.
     */
    private void loadDataToCache(boolean loadById) {
        if (hasLoad.get()) {
            return;
        }
        synchronized (hasLoad) {
            if (hasLoad.get()) {
                return;
            }
            Logger.info(TAG, "loadDataToCache start load data");
            // The version is read before the file, so the background rewrite is compared against
            // the store version at the start of the load.
            long version = getVersion();
            String dataStr = loadLocalFile();
            if (TextUtils.isEmpty(dataStr)) {
                reportLoadData(false, "local data empty", loadById, true);
                hasLoad.set(true);
                setIsLoadSuccess(false);
                Logger.debug(TAG, "loadDataToCache dataStr is empty");
                return;
            }
            Logger.debug(TAG, "loadDataToCache dataStr from file");
            loadFileCache(dataStr, loadById, version);
            hasLoad.set(true);
        }
        Logger.info(TAG, "loadDataToCache end load data");
    }

    /**
     * Parses the file JSON, and an empty result marks the load as failed. Otherwise it schedules a
     * background rewrite of MMKV from this map, then fills the cache with parsed values for all
     * non-empty keys and marks the load as a success.
     */
    private void loadFileCache(String dataStr, boolean loadById, long configVersion) {
        Map<String, String> dataMap = GsonUtil.fromJson(dataStr, new TypeToken<Map<String, String>>() {
        }.getType());
        if (dataMap == null || dataMap.isEmpty()) {
            Logger.debug(TAG, "loadFileCache dataMap is empty");
            setIsLoadSuccess(false);
            reportLoadData(false, "parse local data empty", loadById, false);
            return;
        }
        asynUpdateMMKV(dataMap, configVersion);
        for (String key : dataMap.keySet()) {
            if (TextUtils.isEmpty(key)) {
                Logger.debug(TAG, "loadFileCache key is empty");
                continue;
            }
            Supplier<T> load = parse(key, (String) SafeCalls.get(dataMap, key));
            SafeCalls.put(mValueCacheMap, key, load);
        }
        setIsLoadSuccess(true);
        reportLoadData(true, "", loadById, false);
    }


    private void setIsLoadSuccess(boolean isLoadSuccess) {
        this.isLoadSuccess = isLoadSuccess;
    }

    /**
     * Runs the rewrite on the BS pool with isConfigUpdate false, so the version check applies, and
     * then compares key counts. The task does nothing if a rewrite is already running when it
     * starts.
     */
    private void asynUpdateMMKV(final Map<String, String> dataMap, final long configVersion) {
        ThreadPoolManager.getInstance().post(ThreadBiz.BS, "RemoteConfig#asynUpdateMMKV", new Runnable() {
            @Override
            public void run() {
                if (isUpdatingMMKV) {
                    Logger.debug(TAG, "asynUpdateMMKV stop");
                    return;
                }
                fullUpdateStoreMMKV(dataMap, false, configVersion);
                checkStoreStatus(dataMap, false, isAB, false, configVersion);
            }
        });
    }

    /**
     * Reads this store's LocalInfo record from the "base-support" store and builds an AES key from
     * its secretKey bytes. It then reads and decrypts the file at filePathName. A failed decrypt
     * deletes both the file and the record, so the next load finds nothing. Returns null when
     * there is no record or path; any Exception is reported with an "ab" or "exp" tag and also
     * yields null.
     */
    private String loadLocalFile() {
        try {
            Supplier<MyMMKV> mmkvSupplier = ConfigStoreKv.of(RemoteConfig.getProvider().getConfigStore("base-support", true));
            MyMMKV testMMKV = mmkvSupplier.get();
            String mmKey = isAB ? "187EF4436122D1CC2F40DC2B92F0EBA0" : "B0AB0254BD58EB87EAEE3172BA49FEFB";
            String migrateInfoStr = testMMKV.get(mmKey, "");
            LocalInfo info = GsonUtil.fromJson(migrateInfoStr, LocalInfo.class);
            if (info != null) {
                String filePath = info.filePathName;
                String uuid = info.secretKey;
                SecretKeySpec key = new SecretKeySpec(uuid.getBytes(), "AES");
                if (filePath != null) {
                    File file = new File(filePath);
                    byte[] bytes = MUtils.readFromFile(file);
                    Logger.info(TAG, "load new data size: " + bytes.length);
                    bytes = MUtils.decryptLocal(bytes, key);
                    if (bytes == null) {
                        Logger.error(TAG, "decrypt failed, delete file");
                        StorageApi.deleteFile(file, "BS");
                        testMMKV.remove(mmKey);
                        return null;
                    }
                    // Decodes with the platform default charset, the same one fullSaveFile uses to
                    // encode the JSON.
                    return new String(bytes);
                }
            }
        } catch (Exception exception) {
            MReporter.report(ErrorCode.LoadDataError.code, SafeCalls.getMessage(exception), isAB ? "ab" : "exp");
            Logger.error(TAG, "loadLocalFile exception: ", exception);
        }
        return null;
    }

    /**
     * True once a supplier exists; the store's contents are not checked.
     */
    public boolean hasMigrated() {
        return mMMKV != null;
    }

    /**
     * True only when a file path is known for this store's record and that file exists with a
     * non-zero length.
     */
    public boolean hasDataBottomFile() {
        Logger.info(TAG, "check has bottom file");
        String fileDir = LocalInfoUtil.getLocalFileName(isAB ? "187EF4436122D1CC2F40DC2B92F0EBA0" : "B0AB0254BD58EB87EAEE3172BA49FEFB");
        if (fileDir == null) {
            return false;
        }
        File file = new File(fileDir);
        return SafeCalls.exists(file) && file.length() != 0;
    }

    /**
     * Clears only the MMKV store; the parsed cache and the file snapshot are left unchanged.
     */
    public void clear() {
        mMMKV.get().clear();
    }

    /**
     * Plain read without mSaveFlagLock; synchronize on getSaveFlagLock() to read a value ordered
     * with respondMigrateHandle's changes.
     */
    public boolean getIsUpdatingStatus() {
        return mIsUpdating;
    }

    public Object getSaveFlagLock() {
        return mSaveFlagLock;
    }

    /**
     * Application-private "mango" directory; fullSaveFile deletes it after each successful file
     * save.
     */
    public File getDir() {
        return PddActivityThread.getApplication().getDir("mango", Context.MODE_PRIVATE);
    }

    /**
     * While the supplier is null, getAbValue returns null and hasMigrated returns false.
     */
    public abstract Supplier<MyMMKV> createMMKV();

    /**
     * Turns a stored string into the cached supplier; it is called for values from MMKV, from the
     * file and from each update.
     */
    public abstract Supplier<T> parse(String key, String value);

    public abstract void reportLoadData(boolean loadSuccess, String errorMsg, boolean hasReadData, boolean isLoadByCache);

    public abstract void updateWriteRecord(MMKVDataWithCode dataWithCode, boolean isConfigUpdate);

    public abstract void reportWrite(Set<String> listCode);

    public abstract void updateReadRecord(boolean hasData, boolean isLoadByCache, boolean isCacheLoadSuccess);

    /**
     * Compared with the version captured at file load; a greater value stops a background rewrite
     * of the store.
     */
    public abstract long getVersion();

    /**
     * Codes used here are 4 for failed reads or writes and 0 for a key-count mismatch. isMMKVError
     * decides whether getAbValue reads MMKV, and removeMMKVError is called when key counts match.
     */
    public abstract void updateMMKVError(int errorCode);

    public abstract boolean isMMKVError();

    public abstract void reportGetLocalDataError(String msg);

    public abstract void reportSaveFileError(String msg);

    public abstract void removeMMKVError();
}
