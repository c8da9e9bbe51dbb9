/*
 * Supplies the three multi-process key-value stores that the prefs classes share: encrypted app
 * info, plain app info and startup data. Each store lives in its own nested holder class. It is
 * built on the first call to its getter and only once, because the JVM's class initialization
 * serializes concurrent first accesses.
 */
package com.melvetor.android.common.prefs;

import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;
import com.valdanor.pinduoduo.secure.SecureNative;

class PrefsHolder {

    // 加密的 appinfo 存储，多进程
    static KvStore getEncryptedAppInfo() {
        return EncryptedAppInfoHolder.instance;
    }

    static class EncryptedAppInfoHolder {
        /**
         * Differs from the plain app-info store only by its name and the crypt key from
         * SecureNative.s(1).
         */
        static final KvStore instance = new KvStoreFactory.MmkvStoreBuilder(BizModule.Startup, "station_appinfo_enc")
                .setProcessMode(KvStoreFactory.ProcessMode.multiProcess)
                .setCryptKey(SecureNative.s(1)).build();
    }

    // appinfo 存储，多进程
    static KvStore getAppInfo() {
        return AppInfoHolder.instance;
    }

    static class AppInfoHolder {
        static final KvStore instance = new KvStoreFactory.MmkvStoreBuilder(BizModule.Startup, "station_appinfo")
                .setProcessMode(KvStoreFactory.ProcessMode.multiProcess)
                .build();
    }

    // 启动相关信息存储，多进程
    static KvStore getStartupPrefs() {
        return StartupHolder.instance;
    }

    static class StartupHolder {
        static final KvStore instance = new KvStoreFactory.MmkvStoreBuilder(BizModule.Startup, "station_startup")
                .setProcessMode(KvStoreFactory.ProcessMode.multiProcess)
                .build();
    }

}
