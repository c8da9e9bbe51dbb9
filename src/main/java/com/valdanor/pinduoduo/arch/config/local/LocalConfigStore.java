/*
 * Persists and reads the local config data file and its version record. saveData holds a
 * cross-process file lock while it checks that the new version is valid and newer, writes the data
 * through LocalInfoUtil, and then records the version, which also updates an in-memory holder.
 * getLocalVersion prefers that holder once it is marked changed, and otherwise parses the stored
 * JSON record, caching parsed results by their raw string. loadData reads the data file named in a
 * stored file-info record and can decrypt it with AES, returning an empty array on failure.
 */
package com.valdanor.pinduoduo.arch.config.local;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.ErrorReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.StartupCostUtil;
import com.valdanor.pinduoduo.arch.config.internal.holder.ConfigValue;
import com.valdanor.pinduoduo.arch.config.internal.local.LocalInfo;
import com.valdanor.pinduoduo.arch.config.internal.localfile.LocalInfoUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil2;
import com.valdanor.pinduoduo.arch.config.model.LocalConfigVer;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.security.CvParser;
import com.valdanor.pinduoduo.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.SecretKeySpec;

public class LocalConfigStore {

    private static volatile LocalConfigStore instance = null;
    /**
     * Parsed version records keyed by their raw JSON string, so an unchanged stored string is
     * parsed only once; only records that have config are added.
     */
    private final Map<String, LocalConfigVer> localVersions = new ConcurrentHashMap<>();
    /**
     * In-memory version that getLocalVersion returns instead of the stored record once it is
     * marked changed.
     */
    private final ConfigValue versionHolder;
    /**
     * Lock file shared across processes and held for the whole of saveData.
     */
    private final FileLockHelper saveLock = new FileLockHelper("save_config_lock_file");

    public static LocalConfigStore getInstance() {
        if (instance == null) {
            synchronized (LocalConfigStore.class) {
                if (instance == null) {
                    instance = new LocalConfigStore();
                }
            }
        }
        return instance;
    }

    private LocalConfigStore() {
        versionHolder = ConfigValue.getDefault();
    }

    private File getDataDir() {
        return PddActivityThread.getApplication().getDir("mango", Context.MODE_PRIVATE);
    }

    /**
     * Parses the stored version JSON into the cache. A null value removes the key, and an already
     * cached string or a record without config adds nothing; synchronized serializes concurrent
     * loads.
     */
    private synchronized void loadLocalVersion() {
        String localVerKey = "mango.local_config_version";
        String localVerStr = ConfigInitializer.getInstance().getString(localVerKey, "");
        if (localVerStr == null) {
            ConfigInitializer.getInstance().remove(localVerKey);
            return;
        }
        if (localVersions.containsKey(localVerStr)) {
            return;
        }
        LocalConfigVer localConfigVer = GsonUtil2.fromJsonClass(localVerStr, LocalConfigVer.class);
        if (localConfigVer != null && localConfigVer.hasConfig()) {
            Logger.i("PinRC.LocalConfigFile", "[readLocalVer] Init LocalConfigVer: %s", localConfigVer.toString());
            NullSafeOps.safeMapPut(localVersions, localVerStr, localConfigVer);
        }
    }

    private boolean isCvValid(String newVersion) {
        // A new version must first pass CvParser's own validity check.
        if (!new CvParser(newVersion).checkValid())
            return false;

        // With no stored version, or one not valid for this app, any valid new version is
        // accepted; otherwise isNewerThan must hold against the stored one.
        String oldVersion = getLocalVersion().localVersion;
        if (TextUtils.isEmpty(oldVersion) || !CvParser.isValidCvForApp(oldVersion, true))
            return true;

        return new CvParser(newVersion).isNewerThan(new CvParser(oldVersion));
    }

    /**
     * Writes the record as JSON and updates the in-memory holder. The holder is updated even when
     * the write fails, the write result is returned, and a record without config returns false.
     */
    private synchronized boolean saveLocalVersion(String newVersion, String sessionId) {
        final String localVerKey = "mango.local_config_version";
        LocalConfigVer newLocalConfigVer = new LocalConfigVer(newVersion, sessionId);
        if (newLocalConfigVer.hasConfig()) {
            boolean result = ConfigInitializer.getInstance().putString(localVerKey, GsonUtil2.toJson(newLocalConfigVer));
            cacheVersion(newLocalConfigVer);
            Logger.i("PinRC.LocalConfigFile", "[saveLocalVersion] local version updated to %s", newLocalConfigVer.toString());
            return result;
        }
        return false;
    }

    /**
     * Once the holder is marked changed it takes each new value. On the first version that differs
     * it is marked changed and the mismatch is reported with new and old values; an equal version
     * leaves the holder untouched.
     */
    private void cacheVersion(LocalConfigVer ver) {
        if (versionHolder.isChanged()) {
            versionHolder.setValue(ver);
            return;
        }

        LocalConfigVer oldVer = getLocalVersion();
        if (oldVer.equals(ver))
            return;

        versionHolder.setChanged(true);
        versionHolder.setValue(ver);
        ErrorReporter.reportVersionError("configVerError", ver.toString(), oldVer.toString());
    }

    public byte[] loadData(boolean needDecrypt) {
        try {
            // The file-info record gives the data file path and the AES key string.
            String fileInfoStr = RemoteConfig.getProvider().getConfigStore("base-support", true).get().getString("", "");
            LocalInfo fileInfo = GsonUtil2.fromJsonClass(fileInfoStr, LocalInfo.class);
            if (fileInfo != null) {
                String encryptedFileName = fileInfo.filePathName;
                String aesKey = fileInfo.secretKey;
                // Key bytes use the platform default charset. A null key string throws here and
                // ends in the catch below, which yields an empty array.
                SecretKeySpec key = new SecretKeySpec(aesKey.getBytes(), "AES");
                if (encryptedFileName != null) {
                    File file = new File(encryptedFileName);
                    byte[] fileContent = ConfigUtils.readFileBytes(file);
                    Logger.i("PinRC.LocalConfigFile", "[loadData] load new data size: %s", fileContent.length);
                    // When needDecrypt is false the stored bytes are returned exactly as read.
                    return needDecrypt ? ConfigUtils.decryptAesWithIv(fileContent, key) : fileContent;
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportCodeWithMsg(FailureType.LoadDataError.code, NullSafeOps.safeExceptionMessage(e), "config");
            Logger.e("PinRC.LocalConfigFile", "[loadData] load local config data fail", e);
        }
        // An empty array signals missing file info, a missing path or any caught failure.
        return new byte[0];
    }

    public void saveData(byte[] data, boolean encrypt, String newVer, String sessionId) throws IOException {
        Logger.i("PinRC.LocalConfigFile", "[saveData] support mutil process");

        // The invalid-version return, the rethrow and both later exits each release this lock
        // explicitly.
        saveLock.createProcessLock();
        long startTime = SystemClock.elapsedRealtime();
        // A rejected version returns silently and changes neither data nor version.
        if (!isCvValid(newVer)) {
            saveLock.releaseLock();
            Logger.i("PinRC.LocalConfigFile", "[saveData] Cv is not valid");
            return;
        }

        try {
            // Writes the new data, then deletes the old file from the private data dir; a failure
            // releases the lock and propagates to the caller.
            LocalInfoUtil.upgradeData("", data, newVer);

            Storage.deleteFile(getDataDir(), "");
        } catch (Exception e) {
            saveLock.releaseLock();
            throw e;
        }
        LocalInfoUtil.deleteUselessFiles();
        Logger.i("PinRC.LocalConfigFile", "[saveData] use new file");

        // The version is recorded only after the data is written; if recording fails, the process
        // flag is cleared and IOException is thrown.
        if (!saveLocalVersion(newVer, sessionId)) {
            ConfigInitializer.getInstance().putBoolean("save_config_file_process_lock_flag", false);
            saveLock.releaseLock();
            throw new IOException("[saveData] Fail to upgrade localVersion");
        }

        Logger.i("PinRC.LocalConfigFile", "[saveData] save localFile success");

        StartupCostUtil.logStartupCost("save_to_local_file_version", startTime);
        // Clears the stored process flag before the lock is released, and the release result is
        // logged.
        ConfigInitializer.getInstance().putBoolean("save_config_file_process_lock_flag", false);
        Logger.i("PinRC.LocalConfigFile", "[saveData] isSuccess: %s", saveLock.releaseLock());
    }

    public boolean hasDataFile() {
        // True only when a local file path exists and the file is present and non-empty.
        String filePath = LocalInfoUtil.getLocalFileName("");
        if (filePath == null)
            return false;

        File file = new File(filePath);
        boolean hasData = NullSafeOps.safeFileExists(file) && file.length() != 0;
        Logger.i("PinRC.LocalConfigFile", "[hasDataFile] check has date file: %s", hasData);
        return hasData;
    }

    public LocalConfigVer getLocalVersion() {
        // A changed holder value wins when it carries config; otherwise the stored record is used.
        if (versionHolder.isChanged()) {
            LocalConfigVer cv = versionHolder.getValue();
            if (cv != null && cv.hasConfig()) {
                Logger.i("PinRC.LocalConfigFile", "[getLocalVersion] config use cache version: %s", cv);
                return cv;
            }
        }

        // A missing stored record gives LocalConfigVer.empty().
        String newVerStr = ConfigInitializer.getInstance().getString("mango.local_config_version", null);
        if (newVerStr == null)
            return LocalConfigVer.empty();

        if (!localVersions.containsKey(newVerStr)) {
            // Parses and caches on a miss; if the record fails to parse or has no config, nothing
            // is cached and the lookup below falls back to empty.
            loadLocalVersion();
        }
        LocalConfigVer localConfigVer = (LocalConfigVer) NullSafeOps.safeMapGet(localVersions, newVerStr);
        return localConfigVer == null ? LocalConfigVer.empty() : localConfigVer;
    }
}
