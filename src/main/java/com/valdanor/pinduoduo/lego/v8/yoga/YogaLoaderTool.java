/*
 * Loads the native yoga library through PddSoLoader and reports whether it is available. A success
 * is remembered in a volatile flag, so later calls return at once. A failure leaves the flag
 * false, so the next call tries again.
 */
package com.valdanor.pinduoduo.lego.v8.yoga;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoCrashReporter;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.station.base.AppContextProvider;

import java.util.Arrays;

public final class YogaLoaderTool {
    private static volatile boolean loaded = false;
    private static boolean reportErrors = true;

    public static boolean load() {
        if (loaded) {
            return true;
        }

        try {
            // PddSoLoader throws when the library is missing (SoLoaderUtil.loadSo only logs it).
            PddSoLoader.loadLibrary(AppContextProvider.getContext(), "yoga");
            loaded = true;
        } catch (Throwable throwable) {
            LegoLog.error("YogaLoaderTool", "lego System.loadLibrary exception in construct: " + NullSafeOps.safeThrowableMessage(throwable) + ": " + Arrays.toString(throwable.getStackTrace()));
            loaded = false;
            // The flag is cleared before reporting, so only the first failure goes to LegoUtils
            // and LegoCrashReporter; later failures are only logged.
            if (reportErrors) {
                reportErrors = false;
                LegoUtils.reportError(151001, "yoga so load error: " + NullSafeOps.safeThrowableMessage(throwable));
                LegoCrashReporter.reportError(throwable);
            }
        } finally {
            // Runs on both paths and logs the final value of loaded.
            LegoLog.info("YogaLoaderTool", "lego System.loadLibrary success=" + loaded);
        }
        return loaded;
    }
}
