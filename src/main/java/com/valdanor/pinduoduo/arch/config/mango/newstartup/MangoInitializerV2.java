/*
 * Loads the encrypted preset configuration bundled in the app assets, decrypts it and hands the
 * plaintext to ConfigInMemoryProvider. The production or test asset folders are chosen by the
 * environment. A cached meta object is read from a sibling JSON asset and supplies cv, cvv and the
 * isPartPreset flag. That flag is used both by the in-memory init and by the later save step. Once
 * the provider calls back, a full preset is written to LocalConfigFile in its still-encrypted
 * form, and the caller's listener is told ReadyToUpdate. Failures to read or decrypt the preset
 * surface as exceptions from init.
 */
package com.valdanor.pinduoduo.arch.config.mango.newstartup;

import android.os.SystemClock;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.mango.provider.ConfigInMemoryProvider;
import com.valdanor.pinduoduo.arch.config.mango.storage.LocalConfigFile;
import com.valdanor.pinduoduo.arch.config.mango.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.io.IOException;
import java.io.Serializable;

public class MangoInitializerV2 {
    private static final String TAG = "RemoteConfig.MangoInitializer2";

    private final ConfigInMemoryProvider configInMemoryProvider;

    private final Supplier<PresetConfigMeta> presetMetaSupplier;

    private static final String PATH_PRESET_CONFIG = "mango_preset_config/mango_config.json";
    private static final String PATH_PRESET_CONFIG_META = "mango_preset_config/mango_config_meta.json";
    private static final String PATH_TESTING_PRESET_CONFIG = "mango_preset_config_test/mango_config.json";
    private static final String PATH_TESTING_PRESET_CONFIG_META = "mango_preset_config_test/mango_config_meta.json";

    MangoInitializerV2() {
        configInMemoryProvider = ConfigInMemoryProvider.get();
        // The supplier is wrapped by Functions.cache, and getPresetCvv, usePreset and the save
        // callback all call get() on it. Each failure path below therefore returns an empty meta
        // (cv and cvv null, isPartPreset false) rather than null, so callers can read its fields
        // directly.
        presetMetaSupplier = Functions.cache(new Supplier<PresetConfigMeta>() {
            @Override
            public PresetConfigMeta get() {
                String path = Foundation.instance().environment().isProd() ? PATH_PRESET_CONFIG_META : PATH_TESTING_PRESET_CONFIG_META;
                try {
                    byte[] bytes = MUtils.readFromAsset(path);
                    if (bytes != null) {
                        // If parsing yields null, the empty meta is returned instead of null.
                        PresetConfigMeta presetConfigMeta = GsonUtil.fromJson(new String(bytes), PresetConfigMeta.class);
                        if (presetConfigMeta != null) {
                            b_2.c(TAG, "PresetConfigMeta: " + presetConfigMeta.toString());
                            return presetConfigMeta;
                        } else {
                            return PresetConfigMeta.empty();
                        }
                    } else {
                        b_2.e(TAG, "read empty presetMeta info");
                        return PresetConfigMeta.empty();
                    }
                } catch (IOException e) {
                    b_2.e(TAG, "read presetMeta fail.", e);
                }
                return PresetConfigMeta.empty();
            }
        });
    }

    interface OnMangoInitListener {
        void onInit(InitCode code);
    }

    enum InitCode {
        Start,
        ReadyToUpdate
    }

    /**
     * Gson fills these fields from the keys cv, cvv and isPartPreset. A missing key leaves the
     * Java default, so an absent isPartPreset reads as false and the preset is treated as full.
     */
    private static class PresetConfigMeta implements Serializable {
        @SerializedName("cv")
        public String cv;
        @SerializedName("cvv")
        public String cvv;
        @SerializedName("isPartPreset")
        public boolean isPartPreset;

        @Override
        public String toString() {
            return "PresetConfigMeta{" +
                    "cv='" + cv + '\'' +
                    ", cvv='" + cvv + '\'' +
                    ", isPartPreset='" + isPartPreset + '\'' +
                    '}';
        }

        public static PresetConfigMeta empty() {
            return new PresetConfigMeta();
        }
    }

    public String getPresetCvv() {
        return presetMetaSupplier.get().cvv;
    }

    /**
     * Runs on the calling thread and rethrows read or decrypt failures. The listener is invoked
     * from the provider's callback, and only when the process condition checked in that callback
     * holds.
     */
    void init(final OnMangoInitListener listener) throws Exception {
        usePreset(listener);
    }

    private void usePreset(final OnMangoInitListener listener) throws Exception {
        long start = SystemClock.elapsedRealtime();
        // Passing false keeps the raw encrypted bytes: they are decrypted here for the provider,
        // but saved to LocalConfigFile unchanged.
        final byte[] encrypted = readAssetConfig(false);
        Util.printStartupCost("read_asset_config", start);
        byte[] config = encrypted;// decrypt bytes
        if (encrypted != null && encrypted.length > 0) {
            start = SystemClock.elapsedRealtime();
            config = MUtils.decryptPresetConfig(encrypted);
            Util.printStartupCost("decrypt_local_config", start);
            // A null or empty decryption result counts as failure, as does a null or zero-length
            // asset read in the else branch. Either exception propagates out of init.
            if (config == null || config.length <= 0)
                throw new Exception("decrypt presetConfig fails.");
        } else {
            throw new IOException("readAssetConfig fails");
        }
        final byte[] finalConfig = config;
        start = SystemClock.elapsedRealtime();
        // isPartPreset decides both how the provider loads the data and whether the callback saves
        // it. For example, with isPartPreset=true the save is skipped, but ReadyToUpdate is still
        // signalled.
        configInMemoryProvider.init(finalConfig, presetMetaSupplier.get().isPartPreset, new OnConfigInitListener() {
            @Override
            public void onInit() {
                // Only the main process, or any process when the titan update switch is on, saves the preset
                if (ControlCenterHelper.getControlCenter().openTitanUpdateConfigSwitch() || MUtils.isMainProcess()) {
                    // Reached only when the condition above holds; otherwise the listener is not
                    // called at all and the caller's init code stays Start.
                    try {
                        // The full preset is saved with true as the second argument and the cached
                        // cv and cvv, which are both null when the meta is empty.
                        if (!presetMetaSupplier.get().isPartPreset) {
                            // Save the full preset to the local config file.
                            LocalConfigFile.get().saveData(encrypted, true, presetMetaSupplier.get().cv, presetMetaSupplier.get().cvv);
                        } else {
                            b_2.c(TAG, "usePreset is part preset");
                        }
                    } catch (Throwable throwable) {
                        b_2.e(TAG, "Save preset Error: " + SafeCalls.getStackTraceString(throwable));
                    } finally {
                        // The finally block reports ReadyToUpdate even when saving throws, so a
                        // failed save does not keep updates disabled.
                        listener.onInit(InitCode.ReadyToUpdate);
                    }
                }
            }
        });
        Util.printStartupCost("config_in_memory_provider_init", start);
    }

    /**
     * The one call shown passes false, so this returns the asset bytes as read. On IOException it
     * returns the zero-length array set up front, which usePreset rejects as a read failure.
     */
    private byte[] readAssetConfig(boolean decrypt) {
        // Picks the environment the same way as the meta supplier, so the data and its cv/cvv come
        // from matching folders.
        String path = Foundation.instance().environment().isProd() ? PATH_PRESET_CONFIG : PATH_TESTING_PRESET_CONFIG;
        byte[] bytes = new byte[0];
        try {
            bytes = MUtils.readFromAsset(path);
            if (decrypt)
                return MUtils.decryptPresetConfig(bytes);
        } catch (IOException e) {
            b_2.e(TAG, "process Preset fail", e);
        }
        return bytes;
    }

}
