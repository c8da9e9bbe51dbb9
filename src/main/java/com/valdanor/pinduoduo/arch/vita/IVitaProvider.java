package com.valdanor.pinduoduo.arch.vita;

import android.app.Application;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.client.ComponentApi;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyForeground;
import com.valdanor.pinduoduo.arch.vita.http.AppInfoProvider;
import com.valdanor.pinduoduo.arch.vita.module.LowPower;
import com.valdanor.pinduoduo.arch.vita.reporter.ErrorReporter;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import android.text.TextUtils;
import com.melvetor.android.common.build.BuildUtil;

import java.util.Map;

/**
 * <p>IVitaProvider class, provide support to build {@link VitaManager}.</p>
 *
 */
public interface IVitaProvider {

    /**
     * Provide application.
     *
     * @return application instance.
     */
    Application getApplication();

    /**
     * Provide app start time.
     *
     * @return app start time.
     */
    long appStartTime();

    /**
     * Provide header data to compose a request header.
     *
     * @return header data.
     */
    Map<String, String> assembleRequestHeader();

    /**
     * API host.
     *
     * @return host.
     */
    String provideV3ComponentDownloadHost();

    /**
     * Host env.
     *
     * @return Env.
     */
    default VitaClient.Env vitaClientEnv() {
        // Production is the default; providerHost uses this value to pick its host.
        return VitaClient.Env.ONLINE_PROD;
    }

    /**
     * Provide building instance to init {@link VitaManager}.
     *
     * @param iVitaProvider provider
     * @return VitaManager
     */
    VitaManager provideVitaManager(IVitaProvider iVitaProvider);

    /**
     * whether debug
     *
     * @return if is debug
     */
    default boolean isDebug() {
        return false;
    }

    /**
     * vita packageName and appInfo provider.
     *
     * @return appInfoProvider.
     */
    AppInfoProvider provideAppInfoProvider();

    /**
     * vita provider mmkv.
     *
     * @return IVitaMMKV instance
     */
    IVitaMMKV provideMmkv(String name, boolean multiProcess, String path);

    /**
     * Fallback foreground tracker when the host app supplies none.
     */
    default IForeground provideForeground() {
        return new DummyForeground();
    }

    /**
     * These defaults return null, so callers must check for null before use.
     */
    default IConfigCenter provideConfigCenter() {
        return null;
    }

    default VitaManager.StatsReporter provideVitaReporter() {
        return null;
    }

    default IVitaSecurity provideVitaSecurity() {
        return null;
    }

    default LowPower provideLowPower() {
        return null;
    }

    default ErrorReporter provideErrorReporter() {
        return null;
    }

    default void onVitaLaunch(VitaManager vitaManager) {
    }

    /**
     * Use to control whether remove vita comps from foundation package
     *
     * @return whether remove vita comps from foundation package
     */
    default boolean removeFoundation() {
        // True when the experiment value is exactly "true" or when the build is a debug build.
        boolean reportFoundation = TextUtils.equals(AbTest.instance().getExpValue("vita_remove_foundation_6510", "false"), "true");
        return reportFoundation || BuildUtil.isDebug;
    }

    default boolean optBackupComp() {
        return true;
    }

    default boolean isProcessStartByUser() {
        return true;
    }

    /**
     * @return host
     */
    default String providerHost() {
        // Reads the env from the provider registered in VitaContext, not from this instance, so an
        // override of vitaClientEnv on another object has no effect here. Both HTJ envs map to the
        // test host and every other env maps to the production host.
        ComponentApi.Environment2 env = VitaContext.getDelegate().getEnvironment();
        switch (env) {
            case HTJ_PROD:
            case HTJ_TEST:
                return "http://apiv2.test-host.example";
            default:
                return "https://meta.app-host.example";
        }
    }

    default String manualFetchApi() {
        return "/api/app/v1/component/manual/query";
    }

    default String provideWebCompId() {
        return "com.valdanor.pinduoduo.web";
    }
}
