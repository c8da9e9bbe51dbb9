/*
 * Sends config errors to the tracker. Every public method funnels into report, which logs the code
 * and message, then builds an error event with a fixed level, the application context and optional
 * message, detail and extras. The helpers differ only in whether they fill detail or extras.
 * reportOnce adds a process-wide set of codes so that, through it, each code is sent at most once.
 * reportWithContext turns a ConfigException and an optional upgrade entity into a report.
 */
package com.valdanor.pinduoduo.arch.config;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.ErrorBuilder;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.exception.ConfigException;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.model.UpgradeEntity;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ErrorReporter {
    private static final String TAG = "PinRC.MReporter";
    private static final Set<Integer> reportedCodes = new HashSet<>();
    public static void reportWithContext(ConfigException exception, UpgradeEntity entry) {
        // Sends the exception's failure-type code and message. A null entry sends no extras, which
        // report then replaces with an empty map.
        report(exception.type.code,
                exception.message,
                null,
                entry != null ? entry.toMap() : null
        );
    }
    public static void reportVersionError(
            String baseVersion,
            String newVersion,
            String currentVersion
    ) {
        final Map<String, String> extras = new HashMap<>();
        NullSafeOps.safeMapPut(extras, "eventType", baseVersion);
        NullSafeOps.safeMapPut(extras, "newVersion", newVersion);
        NullSafeOps.safeMapPut(extras, "oldVersion", currentVersion);
        reportCodeWithMap(
                FailureType.MMKVStoreVerErr.code,
                baseVersion + " save mmkv version error",
                extras);
    }

    public static synchronized void reportOnce(int code, String msg, String detail) {
        // The method is synchronized, so the check and the add run together. The code is added
        // only after reporting returns, so a report that throws leaves the code unrecorded and
        // free to be tried again.
        if (reportedCodes.contains(code)) {
            return;
        }
        reportCodeWithMsg(code, msg, detail);
        reportedCodes.add(code);
    }

    public static void reportCode(int code, String msg) {
        report(code, msg, null, null);
    }

    public static void reportCodeWithMsg(int code, String msg, String detail) {
        report(code, msg, detail, null);
    }

    public static void reportCodeWithMap(int code, String msg, Map<String, String> extra) {
        report(code, msg, null, extra);
    }

    public static void report(int code, String msg, String detail, Map<String, String> extra) {
        Logger.e(TAG, "ErrorCode: %s; errorMsg %s", code, msg != null ? msg : "");
        // A null extra map becomes an empty map, so setExtras never receives null.
        ErrorBuilder builder = ITracker.error().setLevel(30504).setErrorType(code).
            setContext(PddActivityThread.getApplication()).setExtras(extra == null ? Collections.emptyMap() : extra);
        // Null or empty message and detail are left unset instead of being sent as blanks.
        if (!TextUtils.isEmpty(msg)) {
            builder.setMessage(msg);
        }
        if (!TextUtils.isEmpty(detail)) {
            builder.setDetail(detail);
        }
        builder.report();
    }
}
