/*
 * Sends config-module errors to the tracker and logs them. Every overload funnels into the
 * four-argument report, which builds an error event with the module id, application context, a
 * payload map and an optional message and detail. reportUpgradeFail sends patch failures through
 * reportDiffFail, which skips the first such failure per app version by recording a flag in the
 * key-value store from ConfigInitializer. Other upgrade errors are reported directly.
 */
package com.valdanor.pinduoduo.arch.config;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.ErrorBuilder;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.bean.UpgradeEntity;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * All reports go to the error module KIBANA_TRACKER_MODULE_ID through ITracker.
 */
public class MReporter {
    private final static int KIBANA_TRACKER_MODULE_ID = 30504;
    private final static String TAG = "Apollo.MReporter";

    private static final String KEY_IGNORE_FIRST_DIFF_FAIL = "KEY_IGNORE_FIRST_DIFF_FAIL_";

    private static void reportDiffFail(UpgradeEntity entity,
                                       String exceptionMsg) {
        String errMsg = exceptionMsg != null ? exceptionMsg : "";
        Logger.e(TAG, "Diff fail. " + errMsg);

        MyMMKV kv = ConfigInitializer.getInstance();
        final String versionName = Foundation.getInstance().getAppTools().getVersionName();
        // The key is per app version. For example, version 1.2 gives
        // KEY_IGNORE_FIRST_DIFF_FAIL_1.2, so the first diff failure after each version change is
        // only logged and sets the flag. Every later failure for that version finds a non-empty
        // value and is reported, with the entity's fields as payload. Any non-empty stored value
        // counts, not just "true".
        String previous = kv.get(KEY_IGNORE_FIRST_DIFF_FAIL + versionName, null);

        if (TextUtils.isEmpty(previous)) {
            Logger.i(TAG, "Ignore first diff fail for " + versionName);
            kv.put(KEY_IGNORE_FIRST_DIFF_FAIL + versionName, "true");
        } else {
            // entity may be null, in which case the event is sent with no payload fields.
            final Map<String, String> reportMap = entity != null ? entity.toMap() : null;
            report(
                    ErrorCode.PatchFailure.code,
                    exceptionMsg,
                    null,
                    reportMap
            );
        }
    }

    public static void reportUpgradeFail(FrozenUpgradeException exception, UpgradeEntity entity) {
        // The exception must be non-null because its fields are read directly; entity may be null.
        if (exception.errorCode == ErrorCode.PatchFailure) {
            reportDiffFail(entity, exception.errMsg);
        } else {
            report(
                    exception.errorCode.code,
                    exception.errMsg,
                    null,
                    entity != null ? entity.toMap() : null
            );
        }
    }

    public static void reportMMKVVersionError(String greyKey, String version,
                                              String backupVersion) {
        // Payload records which grey key failed, along with the new and backup versions; the event
        // is sent without a detail string.
        HashMap hashMap = new HashMap();
        SafeCalls.put(hashMap, "eventType", greyKey);
        SafeCalls.put(hashMap, "newVersion", version);
        SafeCalls.put(hashMap, "oldVersion", backupVersion);
        report(ErrorCode.MMKVStoreVerErr.code, greyKey + " save mmkv version error",
                hashMap);
    }

    public static void report(int errorCode, String errorMsg) {
        report(errorCode, errorMsg, null, null);
    }

    public static void report(int errorCode, String errorMsg, String detail) {
        report(errorCode, errorMsg, detail, null);
    }

    public static void report(int errorCode, String errorMsg, Map<String, String> more) {
        report(errorCode, errorMsg, null, more);
    }

    /**
     * errorMsg is logged as an empty string when null, but it is attached to the event only when
     * non-empty. detail is likewise attached only when non-empty.
     */
    public static void report(int errorCode, String errorMsg, String detail,
                              Map<String, String> more) {
        String loggedMsg = errorMsg != null ? errorMsg : "";
        Logger.e(TAG, "ErrorCode: %s; errorMsg %s", errorCode, loggedMsg);
        ErrorBuilder errorReporter = ITracker.error().module(KIBANA_TRACKER_MODULE_ID).errorCode(errorCode)
                .context(PddActivityThread.getApplication());
        // A null payload is replaced by an empty map so that payload always receives a map.
        if (more == null) {
            more = Collections.emptyMap();
        }
        errorReporter.payload(more);
        if (!TextUtils.isEmpty(errorMsg)) {
            errorReporter.errorMsg(errorMsg);
        }
        if (!TextUtils.isEmpty(detail)) {
            errorReporter.detail(detail);
        }
        errorReporter.track();
    }
}
