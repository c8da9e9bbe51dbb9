/*
 * Forwards command reports to a MonitorDelegate built from monitorClass. Nothing is reported for
 * empty input or when monitorClass is null.
 */
package com.valdanor.pinduoduo.exec.control;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;

public class ControlMonitor {


    private static Class<MonitorDelegate> monitorClass;

    public static void report(String methodName,String caller, String command) {
        if (TextUtils.isEmpty(command)) {
            return;
        }
        if (monitorClass != null) {
            try {
                // A new delegate is created for every report. Any Throwable, including a failure
                // to instantiate, is logged instead of reaching the caller.
                MonitorDelegate delegate = monitorClass.newInstance();
                delegate.report(methodName, caller, command);
            } catch (Throwable throwable) {
                Logger.e("ControlMonitor", throwable);
            }
        }
    }

    public static void reportEach(String methodName, String caller, String[] commands, String param) {
        if (commands == null || commands.length <= 0) {
            return;
        }
        if (monitorClass != null) {
            try {
                // The one delegate instance is reused for every element of the array. If one
                // report throws, the remaining elements are not reported.
                MonitorDelegate delegate = monitorClass.newInstance();
                for (String command : commands) {
                    // Each element and param are joined with one space. With commands {"sh","-c"}
                    // and param "", the delegate receives "sh " and then "-c ".
                    delegate.report(methodName, caller, command + " " + param);
                }
            } catch (Throwable ignored) {
                Logger.e("ControlMonitor", ignored);
            }
        }
    }

}
