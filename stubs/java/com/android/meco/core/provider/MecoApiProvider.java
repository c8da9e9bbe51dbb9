package com.android.meco.core.provider;

import android.os.Handler;
import android.os.Looper;

import com.android.meco.common.WebViewType;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;

import java.util.Map;

/**
 * Stand-in for the meco kernel SDK's host-services interface (the SDK is not served): what the
 * kernel asks of the app (threads, process and foreground state, the meco switch). The app's
 * MecoProviderImpl implements it; the kernel wrapper hands it to the core as its thread delegate.
 * The members the app does not implement have the SDK's plain defaults: no grey channel, nothing
 * to do when the core starts or the kernel switches back to the system one; the kernel's own small
 * values (meco's MMKVHelper) in the app's key-value store, space "meco" (the web pages' stores are
 * Lego's, as JSStorage builds them).
 */
public interface MecoApiProvider {
    MecoExecutor getExecutorProvider();

    void setExtraParams(Map<String, Object> params);

    boolean isAppForeground();

    void postOnWorkerThread(Runnable job, long delayTime);

    boolean isMainProcess();

    Handler createDexOptimizerHandler(Looper looper);

    boolean isMecoEnabled();

    void recordSoUuid(String soName, String largeUuid, String platformReleaseUuid);

    default String getChannel() {
        return "";
    }

    default void onCoreInitStart(WebViewType webViewType) {
    }

    default void reset() {
    }

    default String getMMKVValue(String key) {
        return new KvStoreFactory.MmkvStoreBuilder(BizModule.Lego, "meco").build().getString(key, "");
    }

    default void setMMKVValue(String key, String value) {
        new KvStoreFactory.MmkvStoreBuilder(BizModule.Lego, "meco").build().putString(key, value).apply();
    }
}
