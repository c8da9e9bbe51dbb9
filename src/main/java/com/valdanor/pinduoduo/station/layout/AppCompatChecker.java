/*
 * Checks whether a Context's theme defines colorPrimary, which is taken as the sign of an
 * AppCompat theme. If the attribute is missing, a flag read once decides whether to report an
 * error with the caller's stack or to throw.
 */
package com.valdanor.pinduoduo.station.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.startup2.StartupAbHelper;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.station.R;

class AppCompatChecker {
    /**
     * Null until the first failed check, then reused for the rest of the process.
     */
    private static Boolean appCompatChecked = null;
    private static final int[] THEME_ATTRS = new int[]{R.attr.colorPrimary};

    static void checkAppCompatTheme(Context context) {
        final TypedArray a = context.obtainStyledAttributes(THEME_ATTRS);
        // Index 0 is the single entry of THEME_ATTRS. Recycling before branching releases the
        // TypedArray even when the exception below is thrown.
        final boolean failed = !a.hasValue(0);
        a.recycle();

        if (failed) {
            if (appCompatChecked == null) {
                appCompatChecked = StartupAbHelper.getAb("ab_base_ui_update_appcompat_check_6530", false);
            }
            if (UnboxGuard.unboxBoolean(appCompatChecked)) {
                // A fresh Throwable captures the current stack, so the report shows who called the
                // check.
                ErrorReport report = new ErrorReport.ErrorReportBuilder()
                        .withErrorCode(65300)
                        .withModule(30003)
                        .withErrorMsg(Log.getStackTraceString(new Throwable()))
                        .build();
                ITracker.PMMReport().errorReport(report);
            } else {
                // This is the default path: with the flag off, a non-AppCompat theme is a hard
                // failure.
                throw new IllegalArgumentException("You need to use a Theme.AppCompat theme "
                        + "(or descendant) with the design library.");
            }

        }
    }
}
