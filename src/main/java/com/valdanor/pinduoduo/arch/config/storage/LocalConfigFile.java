/*
 * Keeps the full config payload as an encrypted file and records its cv/version pair as JSON in a
 * key-value store; it is the file-backed ILocalConfigProvider. saveData takes a file lock,
 * encrypts, rejects a cv that is not newer than the stored one, rewrites the file through
 * LocalInfoUtil and then writes the version. The lock is released on the failure paths it checks
 * and at the end. loadData reads the file path and AES key back from a key-value entry and
 * decrypts. getLocalVersion prefers ConfigCacheVer's cached version when that cache is on;
 * otherwise it parses the stored JSON and memoizes it in cacheVer.
 */
package com.valdanor.pinduoduo.arch.config.storage;

import com.valdanor.pinduoduo.arch.config.internal.ConfigStoreKv;

import android.app.PddActivityThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.LocalConfigVer;
import com.valdanor.pinduoduo.arch.config.dispatch.Dispatcher;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.cache.ConfigCacheVer;
import com.valdanor.pinduoduo.arch.config.internal.local.LocalInfo;
import com.valdanor.pinduoduo.arch.config.internal.local.LocalInfoUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.util.CvParser;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.sensitive_api.storage.StorageApi;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.SecretKeySpec;

/**
 * 本地Lite KV 文件实现存取
 */
public class LocalConfigFile implements ILocalConfigProvider {
    private static final String TAG = "Apollo.LocalConfigFile";

    private static volatile LocalConfigFile INSTANCE = null;

    /**
     * Parsed versions keyed by the raw stored JSON string, so each distinct string is parsed once;
     * a changed string simply adds a new entry.
     */
    private Map<String, LocalConfigVer> cacheVer = new ConcurrentHashMap<>();
    private FileLockHelper fileLockHelper;
    private ConfigCacheVer configCacheVer;

    private LocalConfigFile() {
        // saveData takes this lock before any work and releases it before each return or throw it
        // handles.
        fileLockHelper = new FileLockHelper("save_config_lock_file");
        configCacheVer = ConfigCacheVer.getInstance();
    }

    /**
     * Double-checked lazy singleton; INSTANCE is volatile so other threads see a fully constructed
     * object.
     */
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

    private File getDir() {
        return PddActivityThread.getApplication().getDir("mango", 0);
    }

    /**
     * Fills cacheVer for the current stored JSON. JSON that fails to parse or gives an invalid
     * version is not cached, so getLocalVersion then falls back to LocalConfigVer.empty().
     */
    private synchronized void readLocalVer() {
        String kv = ConfigInitializer.getInstance().get("mango.local_config_version", "");

        if (kv == null) {
            ConfigInitializer.getInstance().remove("mango.local_config_version");
        } else {
            // Re-checked under the lock because getLocalVersion's own containsKey check runs
            // unsynchronized, so two threads can both miss.
            if (cacheVer.containsKey(kv)) {
                return;
            }
            LocalConfigVer ver = GsonUtil.fromJson(kv, LocalConfigVer.class);
            if (ver != null && ver.isValid()) {
                Logger.info(TAG, "Init LocalConfigVer: " + ver.toString());
                SafeCalls.put(cacheVer, kv, ver);
            }
        }
    }

    @Override
    public byte[] loadData(boolean decrypt) {
        try {
            MyMMKV kv = (MyMMKV) ConfigStoreKv.of(RemoteConfig.getProvider().getConfigStore("base-support", true)).get();
            LocalInfo localInfo = GsonUtil.fromJson(kv.get("2245023265AE4CF87D02C8B6BA991139", ""), LocalInfo.class);
            if (localInfo != null) {
                String filePathName = localInfo.filePathName;
                String secretKey = localInfo.secretKey;
                // The stored secret's bytes in the platform default charset become the AES key.
                SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getBytes(), "AES");
                if (filePathName != null) {
                    File file = new File(filePathName);
                    byte[] data = MUtils.readFromFile(file);
                    Logger.info(TAG, "load new data size: " + data.length);
                    // With decrypt false the raw encrypted file bytes are returned unchanged.
                    return decrypt ? MUtils.decryptLocal(data, secretKeySpec) : data;
                }
            }

        } catch (Exception e) {
            MReporter.report(ErrorCode.LoadDataError.code, SafeCalls.getMessage(e), "config");
            Logger.error(TAG, "load local config data fail", e);
        }
        return new byte[0];
    }

    private static final String SAVE_CONFIG_FILE_PROCESS_LOCK_FLAG = "save_config_file_process_lock_flag";

    @Override
    public synchronized void saveData(byte[] data, boolean decrypt, String cv, String version) throws IOException {

        Logger.info(TAG, "saveData support mutil process");
        // Locked before encryption so every later failure branch can release it.
        fileLockHelper.createProcessLock();

        long start = SystemClock.elapsedRealtime();
        // 加密
        byte[] encryptData;
        try {
            // decrypt true means the caller's data is already encrypted, so it is stored as is.
            encryptData = decrypt ? data : MUtils.encryptLocalConfig(data);
        } catch (Exception e) {
            fileLockHelper.releaseLock();
            throw e;
        }

        // 不能写入空文件, 用户判断本地是否有配置
        if (encryptData == null || encryptData.length <= 0) {
            boolean result = fileLockHelper.releaseLock();
            Logger.info(TAG, "saveData fail, fileLockHelper releaseLock result: %s ", result);
            throw new IOException("[saveData] Not allowed to write empty config to local file");
        }

        // 验证cv
        if (!validateCv(cv)) {
            // An invalid or not-newer cv drops the save silently with no error; the existing file
            // and version stay in place.
            fileLockHelper.releaseLock();
            Logger.info(TAG, "[saveData] Cv is not valid");
            return;
        }

        try {
            // The payload is rewritten and the private directory force-cleared. If either throws,
            // the lock is released and the exception rethrown before any version is written.
            LocalInfoUtil.upgradeData("2245023265AE4CF87D02C8B6BA991139", data, cv);

            StorageApi.forceClearDir(getDir(), "BS");
        } catch (Exception e) {
            fileLockHelper.releaseLock();
            throw e;
        }

        LocalInfoUtil.delUselessFiles();

        Logger.info(TAG, "use new file");

        // save version
        if (!saveLocalVersion(cv, version)) {
            // The file is already replaced at this point, so a version failure surfaces as an
            // IOException even though the new data is on disk.
            ConfigInitializer.getInstance().putBoolean(SAVE_CONFIG_FILE_PROCESS_LOCK_FLAG, false);
            fileLockHelper.releaseLock();
            throw new IOException("[saveData] Fail to upgrade localVersion");
        }

        Logger.info(TAG, "save localFile success");
        Util.printStartupCost("save_to_local_file_version", start);

        // 执行完毕, 唤起等待线程
        ConfigInitializer.getInstance().putBoolean(SAVE_CONFIG_FILE_PROCESS_LOCK_FLAG, false);
        boolean result = fileLockHelper.releaseLock();
        Logger.info(TAG, "saveData isSuccess: " + result);

    }

    /**
     * True only when a file path is recorded, the file exists and its length is non-zero; this is
     * why saveData refuses to write empty data.
     */
    public boolean hasDataBottomFile() {
        Logger.info(TAG, "check has bottom file");
        String localFP = LocalInfoUtil.getLocalFileName("2245023265AE4CF87D02C8B6BA991139");

        if (localFP == null) {
            return false;
        }

        File file = new File(localFP);

        return SafeCalls.exists(file) && file.length() != 0;
    }

    @Override
    public boolean clear() {
        Logger.info(TAG, "delete LocalConfigVersion");

        // 删除version记录
        ConfigInitializer.getInstance().clear();

        // 告诉监听器 版本号变成0
        Dispatcher.get().onConfigVerChange("0");
        String localFP = LocalInfoUtil.getLocalFileName("2245023265AE4CF87D02C8B6BA991139");

        if (localFP == null) {
            return true;
        }

        File docFile = new File(localFP);
        StorageApi.deleteFile(docFile, "BS");
        return true;
    }

    /**
     * Example: both cvs share app version 060100, the stored config version is 00000011 and the
     * new one is 00000012; compare gives 12 > 11, so the new cv is accepted, while an equal cv is
     * rejected. With no stored cv, or one not valid for this app version, any well-formed cv
     * passes.
     */
    private boolean validateCv(String cv) {
        CvParser parser = new CvParser(cv);
        if (!parser.isValid()) {
            return false;
        }

        String localVersion = getLocalVersion().cv;
        if (TextUtils.isEmpty(localVersion) || !CvParser.isValidCv(localVersion, true)) {
            return true;
        }

        return parser.compare(new CvParser(localVersion));
    }

    @Override
    public LocalConfigVer getLocalVersion() {
        // When the cache is on, a valid cached version short-circuits the key-value store
        // entirely.
        if (configCacheVer.isOpenCache()) {
            LocalConfigVer cacheVer = configCacheVer.getCacheVer();
            if (cacheVer != null && cacheVer.isValid()) {
                Logger.info(TAG, "config use cache version: %s", cacheVer);
                return cacheVer;
            }
        }
        // A null default here, unlike readLocalVer's empty default, makes an absent key return an
        // empty version immediately.
        String kv = ConfigInitializer.getInstance().get("mango.local_config_version", null);
        if (kv == null) {
            return LocalConfigVer.empty();
        }

        if (!cacheVer.containsKey(kv)) {
            readLocalVer();
        }

        // Can still be null when the stored JSON did not parse into a valid version; that case
        // becomes empty().
        LocalConfigVer ver = (LocalConfigVer) SafeCalls.get(cacheVer, kv);

        if (ver == null) {
            ver = LocalConfigVer.empty();
        }

        return ver;
    }

    /**
     * An invalid cv/pv pair is never written and yields false, which makes saveData throw.
     */
    synchronized private boolean saveLocalVersion(String cv, String pv) {
        LocalConfigVer ver = new LocalConfigVer(cv, pv);
        boolean isOk = false;
        if (ver.isValid()) {
            isOk = ConfigInitializer.getInstance().put("mango.local_config_version", GsonUtil.toJson(ver));
            // report if local version error
            verifyVersion(ver);
            Logger.info(TAG, "local version updated to %s", ver.toString());
        }
        return isOk;
    }

    /**
     * With the cache on, it just updates the cached version. Otherwise it reads the version back
     * through getLocalVersion. If that differs from what was just written, it turns the cache on
     * with the new value and reports the mismatch, so later getLocalVersion calls return the cache
     * instead of the store.
     */
    private void verifyVersion(LocalConfigVer ver) {
        if (configCacheVer.isOpenCache()) {
            configCacheVer.setCacheVer(ver);
        } else {
            LocalConfigVer localVersion = getLocalVersion();
            if (localVersion.equals(ver)) {
                return;
            }
            // open cache
            configCacheVer.setOpenCache(true);
            configCacheVer.setCacheVer(ver);
            //kv版本异常上报
            MReporter.reportMMKVVersionError("configVerError", ver.toString(), localVersion.toString());
        }
    }
}
