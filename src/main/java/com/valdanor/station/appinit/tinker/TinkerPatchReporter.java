/*
 * Patch reporter counterpart to the load reporter: only onPatchResult acts, and the other
 * callbacks have empty bodies. A successful patch reports the patch file's absolute path once.
 * Repeats are skipped by storing the last reported path in prefs under "report_tinker_patch". The
 * report uses the same id, 90232, as the load reporter and is told apart by its
 * "report_tinker_patch" event tag.
 */
package com.valdanor.station.appinit.tinker;

import android.content.Intent;
import android.text.TextUtils;

import com.melvetor.android.common.prefs.StationPrefs;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.report.ReportManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.kenit.lib.reporter.PatchReporter;
import xmg.mobilebase.kenit.loader.shareutil.SharePatchInfo;

public class TinkerPatchReporter implements PatchReporter {

    private final String tag = "TinkerPatchReporter";
    private String reportKey = "report_tinker_patch";

    @Override
    public void onPatchServiceStart(Intent intent) {

    }

    @Override
    public void onPatchException(File file, Throwable throwable) {

    }

    @Override
    public void onPatchInfoCorrupted(File file, String oldVersion, String newVersion) {

    }

    @Override
    public void onPatchPackageCheckFail(File file, int type) {

    }

    /**
     * Failed patch results are ignored; only isSuccess true leads to a report.
     */
    @Override
    public void onPatchResult(File file, boolean isSuccess, long time) {
        if (isSuccess) {
            reportVersion(file.getAbsolutePath());
        }
    }

    @Override
    public void onPatchTypeExtractFail(File file, File extractTo, String fileName, int type) {

    }

    @Override
    public void onPatchVersionCheckFail(File file, SharePatchInfo sharePatchInfo, String patchVersion) {

    }

    /**
     * Returns early for an empty path or one equal to the stored value, so each distinct patch
     * path is reported at most once per stored preference.
     */
    private void reportVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            return;
        }
        if (NullSafeOps.safeStringEquals(version, StationPrefs.getPrefs().getString(reportKey, ""))) {
            return;
        }
        Logger.i(tag, "report tinker patch");
        // The path is written before the report is sent, so a later success with the same path is
        // not reported again.
        StationPrefs.getPrefs().putString(reportKey, version);
        Map<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "event", "report_tinker_patch");
        Map<String, String> extras = new HashMap<>();
        NullSafeOps.safeMapPut(extras, "version", version);
        CustomReport report = new CustomReport.CustomReportBuilder()
                .setExtras(extras)
                .setTags(tags)
                .setReportId(90232L)
                .build();
        ReportManager.getInstance().report(report);
    }
}
