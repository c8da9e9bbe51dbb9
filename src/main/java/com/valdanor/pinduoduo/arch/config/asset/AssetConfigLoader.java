/*
 * Loads an encrypted backup configuration bundled in the app's assets into the in-memory config
 * facade, and reports its sub-version from a separate metadata asset. init delegates to
 * loadFromAsset, which reads the asset chosen by whether the environment is prod, decrypts it with
 * an AES key fetched from the remote config provider, and passes the result to ConfigFacade.load.
 * When loading completes, the listener receives ReadyToUpdate. The time taken by each stage is
 * logged as a startup cost, and the metadata is parsed only when first requested.
 */
package com.valdanor.pinduoduo.arch.config.asset;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.ErrorReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.facade.ConfigFacade;
import com.valdanor.pinduoduo.arch.config.internal.StartupCostUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil2;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;

import java.io.IOException;
import java.io.Serializable;

import javax.crypto.spec.SecretKeySpec;

/**
 * asset 环境配置
 *
 */
public class AssetConfigLoader {
    private final ConfigFacade memoryProvider = ConfigFacade.getInstance();
    /**
     * Wrapped in Lazies.memoize so the metadata asset is read only when getConfigVersion first
     * needs it, with the parsed result reused afterwards.
     */
    private final Supplier<BackupConfigMeta> backupMeta = Lazies.memoize(new Supplier<BackupConfigMeta>() {
        @Override
        public BackupConfigMeta get() {
            // The prod check picks between two asset paths, the same way readBackupBytes picks the
            // config file, so metadata and config come from the same environment.
            String metaFileName = Foundation.getInstance().getEnvironment().isProd() ? "A94/CDA" : "3BB/CDA";
            try {
                byte[] metaBytes = ConfigUtils.readAssetBytes(metaFileName);
                if (metaBytes != null) {
                    BackupConfigMeta meta = GsonUtil2.fromJsonClass(new String(metaBytes), BackupConfigMeta.class);
                    if (meta != null) {
                        Logger.i("PinRC.ConfigInitializerV2", "BackupConfigMeta: " + meta.toString());
                        return meta;
                    } else {
                        // A null parse result falls back to an empty meta, whose string fields
                        // stay null, so getConfigVersion returns null.
                        return BackupConfigMeta.empty();
                    }
                } else {
                    Logger.e("PinRC.ConfigInitializerV2", "read empty backupMeta info");
                    return BackupConfigMeta.empty();
                }
            } catch (IOException ioe) {
                Logger.e("PinRC.ConfigInitializerV2", "read backupMeta fail.", ioe);
                return BackupConfigMeta.empty();
            }
        }
    });

    AssetConfigLoader() {
    }

    enum InitState {
        Start,
        ReadyToUpdate
    }

    interface InitListener {
        void onStateChanged(InitState state);
    }

    /**
     * Throws if reading or decryption yields no bytes, and in that case the listener never
     * receives ReadyToUpdate.
     */
    private void loadFromAsset(final InitListener listener) throws Exception {
        // init backup config
        long start = SystemClock.elapsedRealtime();
        byte[] bytes = readBackupBytes();
        StartupCostUtil.logStartupCost("read_asset_config", start);

        // An IOException during the read surfaces here as an empty array, because readBackupBytes
        // catches it and returns its initial empty content.
        if (bytes == null || bytes.length <= 0) {
            throw new IOException("readAssetConfig fails");
        }

        final long step1 = SystemClock.elapsedRealtime();
        byte[] decrypted = decryptConfig(bytes);
        StartupCostUtil.logStartupCost("decrypt_local_config", step1);


        if (decrypted == null || decrypted.length <= 0) {
            throw new Exception("decrypt backupConfig fails.");
        }

        final long step2 = SystemClock.elapsedRealtime();
        // The listener is notified from the load callback, so the cost logged below covers only
        // the time until load returns.
        memoryProvider.load(decrypted, new ConfigCallback() {
            @Override
            public void onComplete() {
                Logger.i("PinRC.ConfigInitializerV2", "configInMemoryProvider onInit");
                listener.onStateChanged(InitState.ReadyToUpdate);
            }
        });
        StartupCostUtil.logStartupCost("config_in_memory_provider_init", step2);
    }

    private byte[] readBackupBytes() {
        String backupFileName = Foundation.getInstance().getEnvironment().isProd() ? "A94/A25" : "3BB/A25";
        // Starts as an empty array so a failed read returns no bytes instead of null, which
        // loadFromAsset treats as failure.
        byte[] content = new byte[0];
        try {
            content = ConfigUtils.readAssetBytes(backupFileName);
        } catch (IOException ioe) {
            Logger.e("PinRC.ConfigInitializerV2", "process Backup fail", ioe);
        }
        return content;
    }

    private byte[] decryptConfig(byte[] content) {
        // An empty key is reported and turned into an empty result, which loadFromAsset then
        // raises as an exception.
        String key = RemoteConfig.getProvider().getSetting(2);
        if (TextUtils.isEmpty(key)) {
            ErrorReporter.reportCode(FailureType.GetSecretKeyFail.code, "get assets secret key empty");
            Logger.e("PinRC.ConfigInitializerV2", "get secret key empty");
            return new byte[0];
        } else {
            // The key string's bytes become the AES key directly, so their length must be a valid
            // AES key size of 16, 24 or 32 bytes.
            return ConfigUtils.decryptAesPkcs5(content, new SecretKeySpec(key.getBytes(), "AES"));
        }
    }

    public String getConfigVersion() {
        return backupMeta.get().subVersion;
    }

    void init(final InitListener listener) throws Exception {
        // init based on local config
        loadFromAsset(listener);
    }

    /**
     * Gson fills these fields from the short JSON names given in SerializedName, and a meta built
     * by empty() leaves them null or false.
     */
    private static class BackupConfigMeta implements Serializable {
        @SerializedName("cv")
        public String version;
        @SerializedName("cvv")
        public String subVersion;
        @SerializedName("isPartBackup")
        public boolean partBackup;

        public static BackupConfigMeta empty() {
            return new BackupConfigMeta();
        }

        @Override
        public String toString() {
            return "BackupConfigMeta{" +
                    "cv='" + version + '\'' +
                    ", cvv='" + subVersion + '\'' +
                    ", isPartBackup='" + partBackup + '\'' +
                    '}';
        }
    }
}
