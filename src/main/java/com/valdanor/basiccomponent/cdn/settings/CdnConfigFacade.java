/*
 * Exposes CDN settings through static getters, each of which forwards to the CdnSettings of a
 * provider created on first use. The provider class comes from CdnImplRegistry.implClass; it is
 * instantiated by reflection and cached in the singleton. When no class is registered or
 * instantiation fails, DefaultCdnConfig supplies the values.
 */
package com.valdanor.basiccomponent.cdn.settings;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.reflect.Reflector;

/**
 * 对配置文件进行全局管理
 */
public class CdnConfigFacade {

    private CdnSettingsProvider cachedImpl;

    private CdnConfigFacade() {
    }

    private static class Instance {
        static CdnConfigFacade instance = new CdnConfigFacade();
    }

    static CdnConfigFacade getInstance() {
        return Instance.instance;
    }



    /**
     * ABKey
     **/
    public static String getMonitorAbKey() {
        return getImpl().getSettings().getMonitorAbKey();
    }

    public static String getMarmotAbKey() {
        return getImpl().getSettings().getMarmotAbKey();
    }

    public static long getStrategyId() {
        return getImpl().getSettings().getStrategyId();
    }

    public static int getPollingInterval() {
        return getImpl().getSettings().getPollingInterval();
    }

    public static String getRecoveryStrategy() {
        return getImpl().getSettings().getRecoveryStrategy();
    }

    public static String getErrorCodes() {
        return getImpl().getSettings().getErrorCodes();
    }

    public static String getSessionId(){
         return getImpl().getSettings().getSessionId();
    }

    public static String getTraceId(){
        return getImpl().getSettings().getTraceId();
    }


    public static String resolve(String key, String defaultVal) {
        return getImpl().getSettings().resolve(key, defaultVal);
    }

    /**
     * A null result from loadImpl is not cached, so each call tries loading again and builds a new
     * DefaultCdnConfig until a class is registered; registering later therefore still takes
     * effect.
     */
    private static CdnSettingsProvider getImpl() {
        CdnSettingsProvider local = CdnConfigFacade.getInstance().cachedImpl;
        if (local == null) {
            local = loadImpl();
            CdnConfigFacade.getInstance().cachedImpl = local;
        }
        // 没有注册实现时使用默认配置
        return local == null ? new DefaultCdnConfig() : local;
    }

    private static CdnSettingsProvider loadImpl() {
        Class<? extends CdnSettingsProvider> implCls = CdnImplRegistry.implClass;
        if (implCls != null) {
            try {
                // loadImpl writes cachedImpl itself; on failure it logs the error and returns the
                // previous cached value, which is null when called from getImpl.
                Reflector reflector = Reflector.ofSubclass(implCls, CdnSettingsProvider.class, "cdn");
                CdnConfigFacade.getInstance().cachedImpl = (CdnSettingsProvider) reflector.newInstance();
            } catch (Exception e) {
                Logger.e("Cdn.CdnDecoupling", "implCls:%s, newInstance occur e:%s", implCls.toString(), e.toString());
            }
            return CdnConfigFacade.getInstance().cachedImpl;
        }
        return null;
    }
}
