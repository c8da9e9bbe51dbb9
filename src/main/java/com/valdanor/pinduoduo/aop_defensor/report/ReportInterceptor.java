/*
 * Lazily created singleton holding the report blacklist. The list is loaded from the
 * aop_defensor.report_black_list string config as a JSON list of AopCrashEntity, and reloaded
 * whenever the delegate signals a change to that key.
 */
package com.valdanor.pinduoduo.aop_defensor.report;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * CrashDefensorHandler 的拦截 用于拦截一些上报
 * 拦截实际是根据 AopCrashEntity 这个类来匹配是否命中黑名单
 */
public class ReportInterceptor {

    private static volatile ReportInterceptor instance = null;

    /**
     * Reloads replace the whole list reference rather than mutating it, so a shouldIntercept loop
     * already running keeps iterating the old list.
     */
    private List<AopCrashEntity> blackList = new ArrayList<>();

    private ReportInterceptor() {
        loadBlackList();
        CrashDefensorHandler.getHandler().registerConfigListener("aop_defensor.report_black_list", (key, newValue) -> onConfigChanged(key, newValue));
    }

    private static final String TAG = "Aop.ReportInterceptor";

    /**
     * Double-checked locking; it relies on the volatile field so that other threads do not see a
     * partly constructed instance.
     */
    public static ReportInterceptor getInstance() {
        if(instance == null) {
            synchronized(ReportInterceptor.class) {
                if(instance == null) {
                    instance = new ReportInterceptor();
                }
            }
        }
        return instance;
    }

    private void loadBlackList() {
        String value = CrashDefensorHandler.getHandler().getStringConfig("aop_defensor.report_black_list", "");
        blackList = JSONFormatUtils.fromJson2List(value, AopCrashEntity.class);
    }

    private void onConfigChanged(String key, String newValue) {
        loadBlackList();
    }

    /**
     * The first matching rule wins; an empty list intercepts nothing.
     */
    public boolean shouldIntercept(int crashType, String errorMessage, Throwable throwable) {
        for (AopCrashEntity blackItem : blackList) {
            if(blackItem.isMatch(crashType, errorMessage, throwable)) {
                Logger.i(TAG, "crashType %s, errorMessage %s is intercept report", crashType, errorMessage);
                return true;
            }
        }
        return false;
    }
}
