/*
 * Supplies the settings and collaborators a vita manager is built from: the app, environment, host
 * and path, switches, reporters and gates, with defaults for most so a provider overrides only
 * what it needs. Several defaults read experiments or VitaContext's registered delegate, so they
 * return live values rather than constants. Implementers must still give the application, common
 * params, channel, create time, the preferences factory and createManager, which getInstance calls
 * with the config itself.
 */
package com.valdanor.pinduoduo.arch.vita;

import android.app.Application;
import android.text.TextUtils;

import com.melvetor.android.common.build.BuildUtil;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.arch.vita.client.ComponentApi;
import com.valdanor.pinduoduo.arch.vita.clean.ReadyGate;
import com.valdanor.pinduoduo.arch.vita.clean.TaskGate;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.core.ComponentStoreImpl;
import com.valdanor.pinduoduo.arch.vita.http.AppInfoProvider;
import com.valdanor.pinduoduo.arch.vita.reporter.ErrorReporter;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;

import java.util.Map;

public interface VitaConfig
{
    Application getApplication();

    /**
     * 获取当前环境
     */
    default ComponentApi.Environment2 getEnvironment(){return ComponentApi.Environment2.ONLINE_PROD;};

    Map<String, String> getCommonParams();

    default boolean isDebugMode(){return false;}

    default boolean isPreloadEnabled(){return true;}

    default boolean isBackgroundAllowed(){return false;};
    default boolean isGcEnabled(){return false;};

    /**
     * 是否在业务版本不匹配时卸载组件
     */
    default boolean shouldUninstallOnVersionMismatch()
    {
        // Off unless the experiment is on; read again on each call.
        return AbTest.isTrue("uninstall_comp_when_not_meet_app_ver", false);
    }

    default ExecutionGuard getUpdateGate()
    {
        // A new store object on each call, so callers that need the same gate must keep the one
        // they got.
        return new ComponentStoreImpl();
    }



    /**
     * Null means no config provider; the stats, load, codec and cache hooks below likewise default
     * to null.
     */
    default ConfigProvider getConfigProvider(){return null;}

    default VitaManager.StatsReporter getStatsListener()
    {
        return null;
    }

    default ReadyGate getLoadListener()
    {
        return null;
    }

    default TaskGate getDownloadPolicy()
    {
        // Also a new object on each call.
        return new AlwaysTrueCallback();
    };

    default ByteCodec getCodec()
    {
        return null;
    }
    ExtendedPreferences createFetcher(String name, boolean b, String tag);

    String getChannel();
    long getCreateTime();

    default boolean isMigrationEnabled(){return false;}

    default ErrorReporter getCacheProvider(){ return null;}

    default String getQueryPath()
    {
        return "/api/app/v1/component/manual/query";
    }

    default String getBaseUrl()
    {
        // Reads the environment from VitaContext's delegate, not from this object, so it follows
        // whichever config the manager registered. Both HTJ environments map to one host; every
        // other environment, including the default ONLINE_PROD, maps to the other.
        ComponentApi.Environment2 environment = VitaContext.getDelegate().getEnvironment();
        String baseUrl;
        switch (environment)
        {
            case HTJ_TEST:
            case HTJ_PROD:
                baseUrl = "https://apiv2.hutaojie.com";
                break;
            default:
                baseUrl = "https://meta.selveren.com";
                break;
        }
        return baseUrl;
    }

    /**
     * The app's identity sent with vita's requests; this default knows none of it.
     */
    default AppInfoProvider provideAppInfoProvider()
    {
        // Every field is empty or zero except channel, which comes from this config's getChannel.
        return new AppInfoProvider()
        {
            @Override
            public String buildNo()
            {
                return "";
            }

            @Override
            public String appVersion()
            {
                return "";
            }

            @Override
            public long internalNo()
            {
                return 0;
            }

            @Override
            public String operator()
            {
                return "";
            }

            @Override
            public String network()
            {
                return "";
            }

            @Override
            public String channel()
            {
                return getChannel();
            }

            @Override
            public String deviceId()
            {
                return "";
            }
        };
    }

    /**
     * Whether request bodies are built by vita itself rather than by Foundation: when the
     * experiment value is exactly "true" or the build is a debug build.
     */
    default boolean removeFoundation()
    {
        // An unset experiment reads "false", so by default only debug builds turn this on.
        boolean reportFoundation = TextUtils.equals(AbTest.instance().getExpValue("vita_remove_foundation_6510", "false"), "true");
        return reportFoundation || BuildUtil.isDebug;
    }

    /**
     * Whether the files to keep are read only after checking the installed component's dir and
     * version; off unless a provider turns it on.
     */
    default boolean shouldVerifyComp()
    {
        return false;
    }

    /**
     * getInstance passes the config itself here; VitaConfigAdapter fixes the result to a
     * VitaManagerImpl.
     */
    VitaManager createManager(VitaConfig config);
    /**
     * Called after background tasks start and before startup; does nothing by default.
     */
    default void onManagerReady(VitaManager vitaManager){};
}
