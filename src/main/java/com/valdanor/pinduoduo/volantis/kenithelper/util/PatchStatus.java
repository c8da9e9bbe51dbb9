/*
 * Holds process-wide patch flow state in static fields: start times for the download and install
 * phases, and the latest error text for each. Callers mark a phase start and store error text when
 * a failure occurs. At a PatchAction event, callers read the event name, elapsed time and error
 * message, then call resetTiming to clear that phase. Load timing and load errors are not kept
 * here but are read from KenitHelper.
 */
package com.valdanor.pinduoduo.volantis.kenithelper.util;

import android.os.SystemClock;

import com.valdanor.pinduoduo.volantis2.PatchAction;
import com.valdanor.pinduoduo.volantis.kenithelper.KenitHelper;

import xmg.mobilebase.kenit.loader.shareutil.ShareLoadReport;

public class PatchStatus {

    /**
     * Zero means not started. Values come from SystemClock.uptimeMillis, which counts from boot
     * and excludes deep sleep.
     */
    private static long downloadStartTime = 0L;
    private static long installStartTime = 0L;
    
    // 错误详细信息
    private static String downloadErrorMessage = "";
    /**
     * Both error texts start as empty strings and are reset to them, so getErrorMessage returns ""
     * for a phase with no recorded failure.
     */
    private static String installErrorMessage = "";

    public static String getEventName(PatchAction action) {
        // A null action, or one without a mapping, yields an empty name rather than an exception.
        if (action == null) return "";

        switch (action) {
            case PatchClear:
                return "patch_clear";
            case DownloadBegin:
                return "download_start";
            case DownloadOk:
                return "download_success";
            case DownloadFail:
                return "download_fail";
            case InstallBegin:
                return "patch_start";
            case InstallOk:
                return "patch_success";
            case InstallFail:
                return "patch_fail";
            case LoadOk:
                return "load_success";
            case LoadFail:
                return "load_fail";
            default:
                return "";
        }
    }

    /**
     * 标记下载开始
     */
    public static void markDownloadStart() {
        downloadStartTime = SystemClock.uptimeMillis();
    }

    /**
     * 标记安装开始
     */
    public static void markInstallStart() {
        installStartTime = SystemClock.uptimeMillis();
    }

    /**
     * 获取处理耗时（毫秒）
     */
    public static long getElapsedTime(PatchAction action) {
        if (action == null) return 0L;

        long endTime, startTime;
        switch (action) {
            case DownloadOk:
            case DownloadFail:
                // For example, a download marked at uptime 10000 and reported DownloadOk at 12500
                // gives 2500 ms. If markDownloadStart was never called or was already reset,
                // startTime is 0 and the result is the whole uptime.
                endTime = SystemClock.uptimeMillis();
                startTime = downloadStartTime;
                break;
            case InstallOk:
            case InstallFail:
                endTime = SystemClock.uptimeMillis();
                startTime = installStartTime;
                break;
            case LoadOk:
            case LoadFail:
                // Load times come from KenitHelper rather than the fields here, so
                // markDownloadStart and markInstallStart do not affect them.
                endTime = KenitHelper.getLoadEndTime();
                startTime = KenitHelper.getLoadStartTime();
                break;
            default:
                return 0L;
        }
        
        return endTime - startTime;
    }

    /**
     * 获取错误名称
     */
    public static String getErrorName(int errorCode) {
        // Maps Kenit's negative status codes to report names; any other code, including 0 or
        // positive values, becomes "unknown".
        switch (errorCode) {
            case -20:
                return "patch_google_play_channel";
            case -21:
                return "patch_rom_space";
            case -22:
                return "patch_memory_limit";
            case -23:
                return "patch_crash_limit";
            case -24:
                return "patch_condition_not_satisfied";
            case -7:
                return "patch_retry_count_limit";
            case -5:
                return "patch_jit";
            case -4:
                return "patch_in_service";
            case -3:
                return "patch_running";
            case -2:
                return "patch_not_exist";
            case -1:
                return "patch_disable";
            default:
                return "unknown";
        }
    }
    
    /**
     * 设置下载错误信息
     */
    public static void setDownloadErrorMessage(String errorMessage) {
        downloadErrorMessage = errorMessage;
    }
    
    /**
     * 设置安装错误信息
     */
    public static void setInstallErrorMessage(String errorMessage) {
        installErrorMessage = errorMessage;
    }
    
    /**
     * 获取错误详细信息
     */
    public static String getErrorMessage(PatchAction action) {
        if (action == null) return "";
        
        switch (action) {
            case DownloadFail:
                return downloadErrorMessage;
            case InstallFail:
                return installErrorMessage;
            case LoadFail:
                // Load errors are derived on demand from KenitHelper's load error code via
                // ShareLoadReport, not stored by a setter.
                return ShareLoadReport.errorCodeToType(KenitHelper.getLoadErrorCode());
            default:
                return "";
        }
    }
    
    /**
     * 重置计时信息
     */
    public static void resetTiming(PatchAction action) {
        if (action == null) return;

        // Clears both the start time and the error text of the finished phase, so call it after
        // getElapsedTime and getErrorMessage for that event. Load and all other actions change
        // nothing.
        switch (action) {
            case DownloadOk:
            case DownloadFail:
                downloadStartTime = 0L;
                // 清空下载错误信息
                downloadErrorMessage = "";
                break;
            case InstallOk:
            case InstallFail:
                installStartTime = 0L;
                // 清空安装错误信息
                installErrorMessage = "";
                break;
        }
    }
}
