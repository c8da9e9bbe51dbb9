/*
 * Loads the bundled backup configuration from app assets at startup and hands it to
 * ConfigInMemoryProvider. It picks production or testing asset paths from the environment, reads
 * the encrypted bytes and decrypts them with an AES key from RemoteConfig's provider settings. A
 * JSON meta asset, parsed by backupMetaSupplier, supplies cv, cvv and isPartBackup. These decide
 * whether the encrypted bytes are also persisted to LocalConfigFile, and they answer getBackupCvv.
 * init throws when reading or decrypting yields nothing; otherwise it reports ReadyToUpdate
 * through OnInitListener from the provider's callback.
 */
package com.valdanor.pinduoduo.arch.config.newstartup;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.provider.ConfigInMemoryProvider;
import com.valdanor.pinduoduo.arch.config.storage.LocalConfigFile;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.io.IOException;
import java.io.Serializable;

import javax.crypto.spec.SecretKeySpec;

public class ConfigInitializerV2 {
    private static final String TAG = "Apollo.ConfigInitializerV2";

    /**
     * The environment picks the asset paths: the PATH_BACKUP pair in production and the
     * PATH_TESTING pair otherwise; each pair holds the encrypted config and its JSON meta.
     */
    private static final String PATH_BACKUP_CONFIG = "A94/A25";
    private static final String PATH_BACKUP_CONFIG_META = "A94/CDA";
    //测试环境备份配置
    private static final String PATH_TESTING_BACKUP_CONFIG = "3BB/A25";
    private static final String PATH_TESTING_BACKUP_CONFIG_META = "3BB/CDA";

    /**
     * Stage reported to OnInitListener; ConfigManagerImplV2 starts at Start and skips clear,
     * explicit updates and incoming versions until ReadyToUpdate.
     */
    enum InitCode {
        Start,
        ReadyToUpdate,
    }

    private final ConfigInMemoryProvider configInMemoryProvider = ConfigInMemoryProvider.get();

    /**
     * Every failure path (an IOException, null bytes or a null Gson result) falls back to
     * BackupConfigMeta.empty(), so this body never returns null, but callers must expect null cv
     * and cvv with isPartBackup false.
     */
    private final Supplier<BackupConfigMeta> backupMetaSupplier = Functions.cache(new Supplier<BackupConfigMeta>() {
        @Override
        public BackupConfigMeta get() {
            String isProd = Foundation.getInstance().getEnvironment().isProd() ? PATH_BACKUP_CONFIG_META : PATH_TESTING_BACKUP_CONFIG_META;
            try {
                byte[] backupMetaInfo = MUtils.readFromAsset(isProd);
                if (backupMetaInfo != null) {
                    BackupConfigMeta metaObj = GsonUtil.fromJson(new String(backupMetaInfo), BackupConfigMeta.class);
                    if (metaObj != null) {
                        Logger.info(TAG, "BackupConfigMeta: " + metaObj.toString());
                        return metaObj;
                    } else {
                        return BackupConfigMeta.empty();
                    }
                } else {
                    Logger.error(TAG, "read empty backupMeta info");
                    return BackupConfigMeta.empty();
                }
            } catch (IOException e) {
                Logger.error(TAG, "read backupMeta fail.", e);
                return BackupConfigMeta.empty();
            }
        }
    });

    ConfigInitializerV2() {
    }

    public String getBackupCvv() {
        return backupMetaSupplier.get().cvv;
    }

    void init(OnInitListener listener) throws Exception {
        useBackup(listener);
    }

    /**
     * Each stage is timed with Util.printStartupCost; an empty read or an empty decrypt result
     * throws before ConfigInMemoryProvider is touched.
     */
    private void useBackup(OnInitListener listener) throws Exception {
        long start = SystemClock.elapsedRealtime();
        byte[] encrypted = readAssetConfig();
        Util.printStartupCost("read_asset_config", start);
        if (encrypted == null || encrypted.length <= 0) {
            throw new IOException("readAssetConfig fails");
        }
        start = SystemClock.elapsedRealtime();
        byte[] config = decrypt(encrypted);
        Util.printStartupCost("decrypt_local_config", start);
        if (config == null || config.length <= 0) {
            throw new Exception("decrypt backupConfig fails.");
        }
        start = SystemClock.elapsedRealtime();
        // Only a full backup (isPartBackup false) is persisted in the callback, and
        // LocalConfigFile receives the still-encrypted bytes together with cv and cvv.
        configInMemoryProvider.init(config, backupMetaSupplier.get().isPartBackup, new OnConfigInitListener() {
            @Override
            public void onInit() {
                try {
                    if (!backupMetaSupplier.get().isPartBackup) {
                        LocalConfigFile.get().saveData(encrypted, true, backupMetaSupplier.get().cv, backupMetaSupplier.get().cvv);
                    } else {
                        Logger.info(TAG, "useBackup is part backup");
                    }
                } catch (Throwable e) {
                    Logger.error(TAG, "Save backup Error: " + SafeCalls.getMessage(e));
                } finally {
                    // Runs in finally, so the listener hears ReadyToUpdate even if saving the
                    // backup throws.
                    listener.onInit(InitCode.ReadyToUpdate);
                }
            }
        });
        Util.printStartupCost("config_in_memory_provider_init", start);
    }

    /**
     * An IOException is logged and leaves the empty array, which useBackup treats as a read
     * failure.
     */
    private byte[] readAssetConfig() {
        String path = Foundation.getInstance().getEnvironment().isProd() ? PATH_BACKUP_CONFIG : PATH_TESTING_BACKUP_CONFIG;
        byte[] asset = new byte[0];
        try {
            asset = MUtils.readFromAsset(path);
        } catch (IOException e) {
            Logger.error(TAG, "process Backup fail", e);
        }
        return asset;
    }

    /**
     * A blank key is reported and yields an empty array, making useBackup throw; otherwise the key
     * string's bytes form the AES key.
     */
    private byte[] decrypt(byte[] encryptedBytes) {
        String secretKey = RemoteConfig.getProvider().getSetting(2);
        if (TextUtils.isEmpty(secretKey)) {
            MReporter.report(ErrorCode.GetSecretKeyFail.code, "get assets secret key empty");
            Logger.error(TAG, "get secret key empty");
            return new byte[0];
        }
        return MUtils.decryptLocal(encryptedBytes,
                new SecretKeySpec(secretKey.getBytes(), "AES"));
    }

    interface OnInitListener {
        void onInit(InitCode code);
    }

    /**
     * Gson maps these fields by the SerializedName keys, which must match the meta asset's JSON.
     */
    private static class BackupConfigMeta implements Serializable {
        @SerializedName("cv")
        public String cv;
        @SerializedName("cvv")
        public String cvv;
        @SerializedName("isPartBackup")
        public boolean isPartBackup;

        @Override
        public String toString() {
            return "BackupConfigMeta{" +
                    "cv='" + cv + '\'' +
                    ", cvv='" + cvv + '\'' +
                    ", isPartBackup='" + isPartBackup + '\'' +
                    '}';
        }

        public static BackupConfigMeta empty() {
            return new BackupConfigMeta();
        }
    }
}
