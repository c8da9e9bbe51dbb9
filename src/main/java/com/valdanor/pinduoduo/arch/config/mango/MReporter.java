/*
 * Sends config error events to the tracker under one fixed module id, each with an error code, an
 * optional message and tag, and a string payload; every public method ends in the four-argument
 * report. Upgrade failures are routed by error code. Patch failures pass through a per-app-version
 * flag in the mango key-value store, which skips reporting the first one for a given version name
 * and reports later ones.
 */
package com.valdanor.pinduoduo.arch.config.mango;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.c.b_2;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.ErrorBuilder;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.mango.bean.UpgradeEntity;
import com.valdanor.pinduoduo.arch.config.mango.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MReporter {

    private static final String TAG = "RemoteConfig.MReporter";

    /**
     * The current version name is appended to this prefix, so each app version gets its own flag.
     */
    private static final String KEY_IGNORE_FIRST_DIFF_FAIL = "KEY_IGNORE_FIRST_DIFF_FAIL_";

    private static final int KIBANA_TRACKER_MODULE_ID = 30504;

    private static void reportDiffFail(UpgradeEntity upgradeEntity, String errMsg) {
        b_2.e(TAG, "Diff fail. " + (errMsg != null ? errMsg : ""));
        IMangoMmkv mangoMmkv = Initializer.getMangoKv();
        String curVer = Foundation.instance().appTools().versionName();
        // The first diff failure for a version finds no flag, writes "true" and returns without
        // reporting; later failures for the same version find the flag and are reported.
        if (TextUtils.isEmpty(mangoMmkv.get(KEY_IGNORE_FIRST_DIFF_FAIL + curVer, null))) { // 当前版本首次diff失败不上报，只记录标记
            b_2.c(TAG, "Ignore first diff fail for " + curVer);
            mangoMmkv.put(KEY_IGNORE_FIRST_DIFF_FAIL + curVer, "true");
            return;
        }
        MReporter.report(ErrorCode.PatchFailure.code, errMsg, null, upgradeEntity.toMap());
    }

    public static void reportUpgradeFail(FrozenUpgradeException upgradeException, UpgradeEntity upgradeEntity) {
        if (upgradeException.errorCode == ErrorCode.PatchFailure) {
            reportDiffFail(upgradeEntity, upgradeException.errMsg);
        } else {
            // All non-patch errors are reported directly; a null entity gives a null payload,
            // which report replaces with an empty map.
            MReporter.report(upgradeException.errorCode.code, upgradeException.errMsg, null, upgradeEntity != null ? upgradeEntity.toMap() : null);
        }
    }

    public static void reportMMKVVersionError(String eventType, String newVersion, String oldVersion) {
        Map<String, String> map = new HashMap<>();
        SafeCalls.put(map, "eventType", eventType);
        SafeCalls.put(map, "newVersion", newVersion);
        SafeCalls.put(map, "oldVersion", oldVersion);
        // The payload holds eventType, newVersion and oldVersion, and the message begins with the
        // event type.
        report(ErrorCode.MMKVStoreVerErr.code, eventType + " save mmkv version error", map);
    }

    public static void report(int errorCode, String errMsg) {
        report(errorCode, errMsg, null, null);

    }

    public static void report(int errorCode, String errMsg, String opName) {
        report(errorCode, errMsg, opName, null);
    }

    public static void report(int errorCode, String errorMsg, Map<String, String> params) {
        report(errorCode, errorMsg, null, params);
    }

    public static void report(int errCode, String errMsg, String opName, Map<String, String> params) {
        b_2.e(TAG, "ErrorCode: %s; errorMsg %s", errCode, errMsg != null ? errMsg : "");

        // A null params map is replaced by an empty map, so the builder always receives a payload.
        ErrorBuilder builder = ITracker.error().module(KIBANA_TRACKER_MODULE_ID).errorCode(errCode).context(PddActivityThread.getApplication()).payload(params != null ? params : Collections.<String, String>emptyMap());
        // Null or empty message and tag are left unset on the builder rather than sent as empty
        // strings.
        if (!TextUtils.isEmpty(errMsg)) {
            builder.msg(errMsg);
        }
        if (!TextUtils.isEmpty(opName)) {
            builder.setTag(opName);
        }
        builder.track();
    }

}
