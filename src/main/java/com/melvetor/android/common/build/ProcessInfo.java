package com.melvetor.android.common.build;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.pinduoduo.basekit.util.StringUtil;

/**
 * Process-wide timing and identity values. They are static and set by callers.
 */
public class ProcessInfo
{

    public static long appCreateTime;
    public static long attachTime;
    public static String currentProcessName = "";
    public static long firstActivityTime;
    public static long launchTime;
    public static long readyTime;
    /**
     * elapsedRealtime when the startup reached its complete (1), idle (2) and user-idle (3) stages;
     * 0 until the stage is reached.
     */
    public static long stage1ElapsedTs;
    public static long stage2ElapsedTs;
    public static long stage3ElapsedTs;
    private static String processNameCache;
    private static int processType;
    private static volatile boolean initialized = false;

    public ProcessInfo()
    {
    }

    /**
     * Uses elapsedRealtime, which keeps counting during deep sleep. If launchTime is still 0, this
     * returns the time since boot.
     */
    public static long getElapsedSinceLaunch()
    {
        return SystemClock.elapsedRealtime() - launchTime;
    }

    /**
     * Compares against AppBuildConfig.packageName, which class init sets to "com.valdanor.station".
     * A process with a ":suffix" is never treated as main.
     */
    public static boolean isMainProcess()
    {
        return TextUtils.equals(currentProcessName, AppBuildConfig.packageName);
    }

    public static boolean isTitanProcess()
    {
        return TextUtils.equals(currentProcessName, (new StringBuilder()).append(AppBuildConfig.packageName).append(":titan").toString());
    }

    public static String getProcessName()
    {
        // Read on first use from ProcessUtils, the source the app's start also sets
        // currentProcessName from.
        if (processNameCache == null)
        {
            processNameCache = ProcessUtils.currentProcessName();
        }
        return StringUtil.getNonNullString(processNameCache);
    }

    public static boolean isMainProcessType()
    {
        // Type 0 means main. processType also defaults to 0 before it is assigned.
        return processType == 0;
    }

}
