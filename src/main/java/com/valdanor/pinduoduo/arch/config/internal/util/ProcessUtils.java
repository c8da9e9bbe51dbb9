/*
 * Identifies the current Android process. A static block runs once at class load and compares the
 * process name with the package name to set the main-process and titan-process flags, which the
 * two boolean getters return. getProcessName resolves the name by trying the platform API, then
 * reflection on ActivityThread, then the foundation's app tools, and caches the first non-empty
 * result.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.app.Application;
import android.app.PddActivityThread;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.reflect.Reflector;

public class ProcessUtils {

    /**
     * Both flags stay false for any other process, e.g. "com.example:push".
     */
    private static boolean isMainProcessFlag;
    private static boolean isTitanProcessFlag;
    /**
     * Filled only by getProcessName. The local variable of the same name in the static block does
     * not populate this cache.
     */
    private static String processName;

    static {
        String processName = PddActivityThread.currentProcessName();
        String packageName = PddActivityThread.currentPackageName();

        Logger.i("PinRC.ProcessUtils","processName: " + processName + " packageName: " + packageName);
        // Example: with package "com.example", the process "com.example" is the main process and
        // "com.example:titan" is the titan process.
        if (TextUtils.equals(processName, packageName)) {
            isMainProcessFlag = true;
        } else if (TextUtils.equals(processName, packageName + ":titan")) {
            isTitanProcessFlag = true;
        }
    }

    public static String getProcessName() {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        // Each fallback runs only when the previous source yields null or empty. The last result
        // is stored even if it is empty, and an empty cache is not trusted, so a later call
        // retries every source.
        processName = getSystemProcessName();
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        processName = getProcessNameByActivityThread();
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        processName = Foundation.getInstance().getAppTools().getProcessName();
        return processName;
    }

    public static String getSystemProcessName() {
        // Application.getProcessName exists only from API 28 (P); older devices get null here and
        // fall through to reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return null;
    }

    /**
     *     @Pattern: ActivityThread#currentProcessName
     */
    public static String getProcessNameByActivityThread() {
        String processName = null;
        try {
            // Calls the static ActivityThread.currentProcessName through reflection, which is why
            // invoke receives null as the target. Any Throwable is logged, so the method returns
            // null instead of failing.
            Reflector clazz = Reflector.forName("android.app.ActivityThread", false, Application.class.getClassLoader(),"RemoteConfig#getProcessName");
            Object object = clazz.getMethod("currentProcessName").invoke(null);
            if (object instanceof String) {
                processName = (String) object;
            }

        } catch (Throwable e) {
            Logger.e("PinRC.ProcessUtils","getCurrentProcessNameByActivityThread exception", e);
        }
        return processName;
    }

    public static boolean isMainProcess() {
        return isMainProcessFlag;
    }

    public static boolean isTitanProcess() {
        return isTitanProcessFlag;
    }
}
