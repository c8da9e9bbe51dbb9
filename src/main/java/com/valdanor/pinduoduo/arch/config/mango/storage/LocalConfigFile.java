/*
 * Persists the config blob to a file in the app's private "mango" directory and records its
 * version as JSON in the Mango key-value store under "mango.local_config_version". saveData
 * encrypts data not flagged as compressed and throws on empty output. It drops versions that
 * CvParser rejects against the stored one, then writes the file and only afterwards the version.
 * It releases the file lock before each of its returns and throws. getLocalVersion prefers a valid
 * version held in ConfigCacheVer when that cache is on; otherwise it parses the stored JSON once
 * and memoizes it in cacheVer. When a version read back after saving differs from the one written,
 * the cache is switched on so later reads use the in-memory copy.
 */
package com.valdanor.pinduoduo.arch.config.mango.storage;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.cache.ConfigCacheVer;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.mango.MReporter;
import com.valdanor.pinduoduo.arch.config.mango.bean.LocalConfigVer;
import com.valdanor.pinduoduo.arch.config.mango.dispatch.Dispatcher;
import com.valdanor.pinduoduo.arch.config.mango.util.CvParser;
import com.valdanor.pinduoduo.arch.config.mango.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.station.biztools.utils.i;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalConfigFile implements ILocalConfigProvider {

    private static final String TAG = "RemoteConfig.LocalConfigFile";
    private static final String LOCAL_DIR = "mango";
    private static final String RAW_CONFIG_DATA = "raw_config_data.json";
    private static volatile LocalConfigFile INSTANCE = null;
    private final File localConfigDir;
    private final File localConfigFile;
    /**
     * Keyed by the raw JSON string, so a changed stored string is a cache miss and gets parsed
     * afresh. Old entries are never removed.
     */
    private Map<String, LocalConfigVer> cacheVer = new ConcurrentHashMap<>();
    private FileLockHelper fileLockHelper = new FileLockHelper("save_config_lock_file");
    private ConfigCacheVer configCacheVer = ConfigCacheVer.getInstance();

    private LocalConfigFile() {
        localConfigDir = Foundation.instance().app().getDir(LOCAL_DIR, Context.MODE_PRIVATE);
        localConfigFile = new File(localConfigDir, RAW_CONFIG_DATA);
    }

    public static LocalConfigFile get() {
        if (INSTANCE == null) {
            synchronized (LocalConfigFile.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LocalConfigFile();
                }
            }
        }
        return INSTANCE;
    }

    @SuppressWarnings("all")
    private synchronized void readLocalVer() {
        String lVerJson = Initializer.getMangoKv().get("mango.local_config_version", "");
        // A null despite the "" default is treated as a broken entry, and the key is deleted.
        if (lVerJson == null) {
            Initializer.getMangoKv().remove("mango.local_config_version");
            return;
        }
        if (cacheVer.containsKey(lVerJson)) {
            return;
        }
        LocalConfigVer localConfigVer = GsonUtil.fromJson(lVerJson, LocalConfigVer.class);
        // Only valid versions are cached. An invalid stored JSON therefore stays uncached, is
        // parsed again on each lookup, and getLocalVersion returns the empty version.
        if (localConfigVer != null && localConfigVer.isValid()) {
            b_2.c(TAG, "Init LocalConfigVer: " + localConfigVer.toString());
            cacheVer.put(lVerJson, localConfigVer);
        }
    }

    @Override
    public byte[] loadData(boolean dec) {
        byte[] bs;
        try {
            bs = MUtils.readFromFile(localConfigFile);
            // On IOException an empty array is returned instead of throwing, so callers must check
            // the length.
            return dec ? MUtils.decryptLocalConfig(bs) : bs;
        } catch (IOException e) {
            b_2.e(TAG, "load local config data fail", e);
            return new byte[0];
        }
    }

    @Override
    public synchronized void saveData(byte[] rawData, boolean compress, String version, String servedTime) throws IOException {
        // The cross-process lock is taken only when this switch is on; every later exit path still
        // calls releaseLock.
        if (ControlCenterHelper.getControlCenter().openTitanUpdateConfigSwitch()) {
            b_2.c(TAG, "saveData support mutil process");
            fileLockHelper.createProcessLock();
        }

        // 写入本地文件
        long costFile = SystemClock.elapsedRealtime();
        // Data flagged as compressed is written as given; anything else is encrypted first, and
        // the emptiness check runs on that result.
        if (!compress) {
            rawData = MUtils.encryptLocalConfig(rawData);
        }
        // The lock is released before throwing because the throw skips the release at the end of
        // the method.
        if (rawData == null || rawData.length <= 0) {
            boolean res2 = fileLockHelper.releaseLock();
            b_2.c(TAG, "saveData encrypted empty isSuccess: " + res2);
            throw new IOException("[saveData] Not allowed to write empty config to local file");
        }

        // An unacceptable version returns quietly without writing, so the existing file and
        // version stay as they were.
        if (!validateCv(version)) {
            fileLockHelper.releaseLock();
            b_2.c(TAG, "[saveData] Cv is not valid");
            return;
        }

        // Leftover files whose names start with "raw_config_data.json.temp-" are removed before
        // the new write.
        if (ControlCenterHelper.getControlCenter().deleteUselessTempFile()) {
            b_2.c(TAG, "delete useless temp file result: " + MUtils.delTempFile(localConfigDir.getAbsolutePath(), RAW_CONFIG_DATA + ".temp-"));
        }
        try {
            // A write failure is rethrown after releasing the lock, and the version record is left
            // untouched so it still describes the old file.
            MUtils.safelyWriteToFile(rawData, localConfigDir.getAbsolutePath(), localConfigFile.getName());
        } catch (IOException e) {
            fileLockHelper.releaseLock();
            throw e;
        }

        // 如果没有抛出 IOException, 说明文件写入成功了才会来更新 localVer
        if (!saveLocalVersion(version, servedTime)) {
            // The process-lock flag in Mango KV is reset on both the failure path here and the
            // success path below.
            Initializer.getMangoKv().putBoolean("save_config_file_process_lock_flag", false);
            fileLockHelper.releaseLock();
            throw new IOException("[saveData] Fail to upgrade localVersion");
        }
        b_2.c(TAG, "save localFile success");

        Util.printStartupCost("save_to_local_file_version", costFile);
        Initializer.getMangoKv().putBoolean("save_config_file_process_lock_flag", false);
        boolean isSuccess = fileLockHelper.releaseLock();
        b_2.c(TAG, "saveData isSuccess: " + isSuccess);
    }

    public boolean hasDataBottomFile() {
        return localConfigFile != null && SafeCalls.exists(localConfigFile) && localConfigFile.length() != 0;
    }

    @Override
    public boolean clear() {
        b_2.c(TAG, "delete LocalConfigVersion");
        // This wipes the whole Mango KV store, not just the version key, and tells the Dispatcher
        // the version is now "0". It returns true when no file exists; otherwise it returns i.a's
        // result for the file.
        Initializer.getMangoKv().clear();
        Dispatcher.get().onConfigVerChange("0");
        if (!SafeCalls.exists(localConfigFile)) {
            return true;
        }
        b_2.c(TAG, "delete LocalConfigFile");
        return i.a(localConfigFile);
    }

    private boolean validateCv(String version) {
        // A malformed new version is rejected. If no usable local version exists (empty, or
        // failing isValidCv with true), any valid new one is accepted. Otherwise the result of
        // newCv.compare against the stored version decides.
        CvParser newCv = new CvParser(version);
        if (!newCv.isValid()) {
            return false;
        }

        String localCv = getLocalVersion().cv;
        if (TextUtils.isEmpty(localCv) || !CvParser.isValidCv(localCv, true)) {
            return true;
        }

        return newCv.compare(new CvParser(localCv));
    }

    @Override
    @SuppressWarnings("all")
    public LocalConfigVer getLocalVersion() {
        // While the cache is on, a valid cached version wins over Mango KV.
        if (configCacheVer.isOpenCache()) {
            LocalConfigVer cache = configCacheVer.getCacheVer();
            if (cache != null && cache.isValid()) {
                b_2.c(TAG, "config use cache version: %s", cache);
                return cache;
            }
        }

        // Unlike readLocalVer, the default here is null, so a missing key returns the empty
        // version at once.
        String verJson = Initializer.getMangoKv().get("mango.local_config_version", null);
        if (verJson == null) {
            return LocalConfigVer.empty();
        }
        if (!cacheVer.containsKey(verJson)) {
            readLocalVer();
        }

        // A failed parse leaves the map without this key, which yields the empty version.
        LocalConfigVer ver = cacheVer.get(verJson);
        return ver == null ? LocalConfigVer.empty() : ver;
    }

    private synchronized boolean saveLocalVersion(String version, String servedTime) {
        LocalConfigVer localConfigVer = new LocalConfigVer(version, servedTime);
        boolean isSuccess = false;
        // An invalid version is never stored and returns false, which makes saveData throw.
        if (localConfigVer.isValid()) {
            isSuccess = Initializer.getMangoKv().put("mango.local_config_version", GsonUtil.toJson(localConfigVer));
            // The check runs whether or not the put reported success.
            verifyVersion(localConfigVer);
            b_2.c(TAG, "local version updated to %s", localConfigVer.toString());
        }
        return isSuccess;
    }

    private void verifyVersion(LocalConfigVer storedLocalVersion) {
        // With the cache already on, only its value is replaced and no read-back happens.
        if (configCacheVer.isOpenCache()) {
            configCacheVer.setCacheVer(storedLocalVersion);
            return;
        }

        // With the cache off, this reads the version straight back from Mango KV and compares it
        // using LocalConfigVer.equals.
        LocalConfigVer cur = getLocalVersion();
        if (cur.equals(storedLocalVersion)) {
            return;
        }
        configCacheVer.setOpenCache(true);
        configCacheVer.setCacheVer(storedLocalVersion);

        // 读回的版本与刚写入的不一致：改用内存缓存版本并上报
        MReporter.reportMMKVVersionError("configVerError", storedLocalVersion.toString(), cur.toString());
    }
}
