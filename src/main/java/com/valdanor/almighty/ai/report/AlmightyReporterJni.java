/*
 * Passes a reporter to native code at most once successfully. The synchronized method checks a
 * static flag, so calls after a true result do nothing, while a false result or a thrown error
 * leaves the flag false and lets the next call try again.
 */
package com.valdanor.almighty.ai.report;

import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.core.log.Logger;

public class AlmightyReporterJni {

    private static boolean initialized;

    public static synchronized void injectReporter(AlmightyReporter reporter) {
        if (!initialized) {
            try {
                initialized = onInit(reporter);
            } catch (Throwable e) {
                Logger.error("Almighty.AlmightyReporterJni", "init", e);
            }
            Logger.info("Almighty.AlmightyReporterJni", "inject %b", initialized);
        }
    }

    private static native boolean onInit(AlmightyReporter reporter);

}
