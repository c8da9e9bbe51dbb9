/*
 * Reports a single patch-load tracking event for a PatchAction. It gathers string dimensions
 * (event name, commit, architecture, versions, process, device, foreground state, interrupt and
 * dex2oat flags, optional error type) plus an optional cost_time value. It sends them under 91107
 * and then clears the action's timing in PatchStatus, so a later report does not reuse the same
 * elapsed time.
 */
package com.valdanor.pinduoduo.volantis.report2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.pinduoduo.patch.data.PatchCommitProvider;
import com.valdanor.pinduoduo.volantis2.PatchAction;
import com.valdanor.pinduoduo.upgrade.util.ApkArchUtil;
import com.valdanor.pinduoduo.upgrade.util.TrackerReporter;
import com.valdanor.pinduoduo.volantis.kenithelper.KenitHelper;
import com.valdanor.pinduoduo.volantis.kenithelper.util.PatchStatus;

import java.util.HashMap;

import xmg.mobilebase.kenit.loader.shareutil.ShareKenitInternals;

public class LoadEventReporter {

    public static void reportPatchLoad(Context context, PatchAction patchAction, long patchVersionCode, boolean isForeground, boolean hasInterrupt) {
        String patchEvenName = PatchStatus.getEventName(patchAction);

        // An early return also skips resetTiming, so the timing for this action is left as it was.
        if (context == null || TextUtils.isEmpty(patchEvenName) || patchVersionCode <= 0) {
            return;
        }

        HashMap<String, String> info = new HashMap<>();
        NullSafeOps.safeMapPut(info, "event", patchEvenName);
        NullSafeOps.safeMapPut(info, "commit_id", PatchCommitProvider.getInstance(context).getCommitId());
        NullSafeOps.safeMapPut(info, "apk_arch", ApkArchUtil.getApkArch());
        NullSafeOps.safeMapPut(info, "patch_version", String.valueOf(patchVersionCode));
        NullSafeOps.safeMapPut(info, "download_patch_version",
                String.valueOf(ShareKenitInternals.getDownloadPatchVersion(context)));
        int seq = ShareKenitInternals.getPatchSeqWithSharedPreferences(context);

        // A sequence of 0 or below is omitted rather than sent.
        if (seq > 0) {
            NullSafeOps.safeMapPut(info, "patch_seq", String.valueOf(seq));
        }

        NullSafeOps.safeMapPut(info, "process_name", ProcessUtils.getProcessName(context));
        NullSafeOps.safeMapPut(info, "os_version", String.valueOf(Build.VERSION.SDK_INT));
        NullSafeOps.safeMapPut(info, "manufacturer", Build.MANUFACTURER);
        // The dimension is the inverse of the argument: isForeground true is sent as "false".
        NullSafeOps.safeMapPut(info, "background", String.valueOf(!isForeground));
        NullSafeOps.safeMapPut(info, "internal_no", String.valueOf(Foundation.getInstance().getAppTools().getInternalNo()));
        NullSafeOps.safeMapPut(info, "has_interrupt", String.valueOf(hasInterrupt));
        NullSafeOps.safeMapPut(info, "has_dex2oat", String.valueOf(KenitHelper.hasDex2oat()));
        // An error type is attached only when PatchStatus yields a non-empty message for this
        // action.
        String errType = PatchStatus.getErrorMessage(patchAction);

        if (!TextUtils.isEmpty(errType)) {
            NullSafeOps.safeMapPut(info, "error_type", errType);
        }

        HashMap<String, Long> values = new HashMap<>();
        long costTime = PatchStatus.getElapsedTime(patchAction);

        // A non-positive elapsed time, e.g. 0 when no timing was recorded, leaves the values map
        // empty instead of reporting 0.
        if (costTime > 0) {
            NullSafeOps.safeMapPut(values, "cost_time", costTime);
        }

        TrackerReporter.report(91107L, info, null, values, null);
        // Reset only after the report is sent.
        PatchStatus.resetTiming(patchAction);
    }
}
