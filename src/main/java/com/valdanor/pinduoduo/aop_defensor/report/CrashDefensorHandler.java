/*
 * Central entry for defensive crash reports. Each report is logged, checked against
 * ReportInterceptor's blacklist, passed to a DefensorDelegate, and sent to the error tracker. In
 * builds that are not public release, it is then rethrown as a RuntimeException. The delegate is
 * created lazily by reflection from DefaultDefensorService and also answers boolean and string
 * config lookups; if it cannot be created, a no-op delegate returning defaults is used.
 */
package com.valdanor.pinduoduo.aop_defensor.report;

import android.util.Log;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.pinduoduo.aop_defensor.DefensorDelegate;
import com.valdanor.pinduoduo.defensor.DefaultDefensorService;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.LinkedHashMap;

/**
 * 实际entry
 *
 * 如果需要定制逻辑 在DefaultDefensorService里面修改
 */
public class CrashDefensorHandler {

    private static DefensorDelegate handlerInstance;

    private static Class<DefensorDelegate> handlerClass;

    static {
        initHandlerClass();
    }


    public static void reportCrash(int crashType, String crashMsg, Throwable throwable) {
        Logger.e("Aop.CrashDefensorHandler", crashMsg);
        Logger.e("Aop.CrashDefensorHandler", Log.getStackTraceString(throwable));
        try {
            boolean intercept = ReportInterceptor.getInstance().shouldIntercept(crashType, crashMsg, throwable);
            if(intercept) {
                return;
            }
        } catch (Throwable e) {
            Logger.e("Aop.CrashDefensorHandler", "catch throwable in intercept", e);
        }
        getHandler().log(crashType, crashMsg, throwable);
        LinkedHashMap<String, String> extras = new LinkedHashMap<String, String>();
        extras.put("errorStack", Log.getStackTraceString(throwable));
        extras.put("crashType", String.valueOf(crashType));
        ITracker.error().setLevel(30191).setMessage(crashMsg).setErrorType(57900).setContext(NewBaseApplication.getContext()).setExtras(extras).report();
        if(!AppBuildConfig.isPublicRelease()) {
            // So in non-public builds each unintercepted report propagates out of the guard method
            // that called reportCrash.
            throw new RuntimeException(throwable);
        }
    }

    public static boolean getFlag(String key, boolean defaultValue) {
        return getHandler().getBooleanConfig(key, defaultValue);
    }


    /**
     * The null check and assignment are not synchronized, so two threads may each create an
     * instance. When newInstance fails, nothing is cached. Every later call retries reflection,
     * sends a DummyService report and returns a new NoopDefensorService.
     */
    static DefensorDelegate getHandler() {
        if(handlerInstance != null) {
            return handlerInstance;
        }
        try {
            handlerInstance = handlerClass.newInstance();
        } catch (Exception e) {

        }
        if(handlerInstance != null) {
            return handlerInstance;
        }
        AopStackReporter.reportCall("DummyService", null);
        return new NoopDefensorService();
    }

    private static void initHandlerClass() {
        handlerClass = (Class<DefensorDelegate>) (Class) DefaultDefensorService.class;
    }


    /**
     * Under this fallback, ReportInterceptor reads an empty blacklist string and registered config
     * listeners are never called.
     */
    private static class NoopDefensorService implements DefensorDelegate {

        @Override
        public void log(int crashType, String crashMsg, Throwable throwable) {

        }

        @Override
        public boolean getBooleanConfig(String key, boolean defaultValue) {
            return defaultValue;
        }

        @Override
        public String getStringConfig(String key, String defaultValue) {
            return defaultValue;
        }

        @Override
        public void registerConfigListener(String key, DefensorDelegate.ConfigChangeListener listener) {

        }
    }
}
