/*
 * Reports an earlier process exit as an "exit_crash" exception when the system recorded it as
 * REASON_OTHER with a description containing "Can't deliver broadcast". handleProcessExit is the
 * entry point: it ignores a null record, reads a config switch and only then runs the check. The
 * check itself runs only on API 34 (UPSIDE_DOWN_CAKE) and above.
 */
package com.valdanor.pinduoduo.apm.crash.processexit;

import android.app.ApplicationExitInfo;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;

public class ExceptionExitReasonProcessor {

    private static volatile ExceptionExitReasonProcessor instance;

    private ExceptionExitReasonProcessor() {

    }

    /**
     * Double-checked lazy singleton; the volatile field keeps other threads from seeing a partly
     * built instance.
     */
    public static ExceptionExitReasonProcessor getInstance() {
        if (instance == null) {
            synchronized (ExceptionExitReasonProcessor.class) {
                if (instance == null) {
                    instance = new ExceptionExitReasonProcessor();
                }
            }
        }

        return instance;
    }

    /**
     * Each guard returns early, so a report happens only when all three conditions hold: API
     * level, REASON_OTHER and a non-empty description containing the phrase. The reported
     * Throwable is created here, so its stack is the current thread's, not that of the process
     * that exited.
     */
    private void checkBroadcastDeliveryError(ApplicationExitInfo exitInfo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return;
        }
        if (exitInfo.getReason() != ApplicationExitInfo.REASON_OTHER) {
            return;
        }
        String description = exitInfo.getDescription();
        if (TextUtils.isEmpty(description)) {
            return;
        }
        if (description.contains("Can't deliver broadcast")) {
            Log2.verbose("Papm.ExceptionExitReasonProcessor", "last process exit because broadcast deliver error!");
            CrashPlugin.getInstance().reportException(new Throwable(), "exit_crash", null);
        }
    }

    public void handleProcessExit(ApplicationExitInfo exitInfo) {
        if (exitInfo == null) {
            return;
        }
        CrashPlugin crashPlugin = CrashPlugin.getInstance();
        // The switch is read on every call, so a config change applies from the next handled exit.
        boolean switchCheckBroadcastDeliverError = crashPlugin.getConfig().isCheckBroadcastDeliverErrorEnabled();
        if (switchCheckBroadcastDeliverError) {
            checkBroadcastDeliveryError(exitInfo);
        }
    }

}
