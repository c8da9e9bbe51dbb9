/*
 * Sends an error event through ITracker with the given code and message, attaching the current
 * patch version under a fixed module number. Any Throwable raised while reporting is caught and
 * logged, so callers such as the patch listener are not interrupted.
 */
package com.valdanor.pinduoduo.volantis.kenithelper.util;

import com.valdanor.core.track.ITracker;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.volantis.kenithelper.KenitHelper;
import com.valdanor.pinduoduo.volantis.kenithelper.log.SafeLogger;
import com.valdanor.pinduoduo.volantis.patch.PatchInfo;

import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.kenit.entry.ApplicationLike;

/**
 * 错误追踪工具类
 * 用于上报补丁相关的错误信息
 */
public class ErrorTracker {
    
    /**
     * 上报错误
     * 
     * @param errorCode 错误码
     * @param errorMessage 错误信息
     */
    public static void reportError(int errorCode, String errorMessage) {
        try {
            // 获取当前补丁版本信息
            PatchInfo currentPatch = getCurrentPatchInfo();
            // Falls back to "0" when no patch info is available, so the payload always carries a
            // patchVersion key.
            String patchVersion = currentPatch == null ? "0" : String.valueOf(currentPatch.getPatchVersion());
            
            // 构建扩展信息
            Map<String, String> extraMap = new HashMap<>();
            extraMap.put("patchVersion", patchVersion);
            
            // 上报
            ITracker.error()
                .errorCode(errorCode)
                .errorMsg(errorMessage)
                .payload(extraMap)
                .module(30079)
                .track();
        } catch (Throwable e) {
            SafeLogger.errorIfNotEmpty("KenitErrorTracker", NullSafeOps.safeThrowableMessage(e));
        }
    }
    
    /**
     * 获取当前补丁信息
     */
    private static PatchInfo getCurrentPatchInfo() {
        ApplicationLike applicationLike = KenitHelper.getApplicationLike();
        // PatchInfo is only read once KenitHelper holds an ApplicationLike with a non-null
        // Application. Before that, null is returned and the version becomes "0".
        if (applicationLike == null || applicationLike.getApplication() == null) {
            return null;
        }
        
        return PatchInfo.getInstance();
    }
}
