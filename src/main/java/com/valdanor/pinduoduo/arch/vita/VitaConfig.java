package com.valdanor.pinduoduo.arch.vita;

import android.app.Application;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.arch.vita.client.ComponentApi;
import com.valdanor.pinduoduo.arch.vita.clean.ReadyGate;
import com.valdanor.pinduoduo.arch.vita.clean.TaskGate;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.core.ComponentStoreImpl;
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
        // Off unless the AB flag is on; the flag defaults to false.
        return AbTest.isTrue("uninstall_comp_when_not_meet_app_ver", false);
    }

    default ExecutionGuard getUpdateGate()
    {
        // Each call builds a new ComponentStoreImpl, not a shared one.
        return new ComponentStoreImpl();
    }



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
        // Default download policy is AlwaysTrueCallback.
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
        // Reads the environment from the delegate in VitaContext, not from this instance, so the
        // delegate must be set first.
        ComponentApi.Environment2 environment = VitaContext.getDelegate().getEnvironment();
        String baseUrl;
        switch (environment)
        {
            // Both HTJ environments share one host; every other environment falls through to the
            // default host.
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

    VitaManager createManager(VitaConfig config);
    default void onManagerReady(VitaManager vitaManager){};
}
