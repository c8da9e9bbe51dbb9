/*
 * Load reporter for hot patches that acts only in onLoadResult; every other callback has an empty
 * body. A result type of 0 counts as success. On success, the patch file's absolute path is
 * reported once, with the last reported path stored in prefs under "report_tinker_load" to skip
 * repeats. When the "ab_tinker_loading_52300" flag is on, the success flag and the file name,
 * empty if the file is null, are also passed to PatchLoader for both success and failure.
 */
package com.valdanor.station.appinit.tinker;

import android.text.TextUtils;

import com.melvetor.android.common.prefs.StationPrefs;
import com.melvetor.android.common.useragent.PatchLoader;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.report.ReportManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.kenit.lib.reporter.LoadReporter;

public class TinkerLoadReporter implements LoadReporter {

    private final String tag = "TinkerLoadReporter";
    private String reportKey = "report_tinker_load";

    @Override
    public void onLoadPatchListenerReceiveFail(File file, int type) {

    }

    @Override
    public void onLoadResult(File file, int type, long costTime) {
        // Only type 0 is a success; any other value is forwarded as a failure.
        boolean status = type == 0;
        if (status) {
            reportVersion(file.getAbsolutePath());
        }
        if (AbTest.isTrue("ab_tinker_loading_52300", false)) {
            String fileName = "";
            if (file != null) {
                fileName = file.getName();
            }
            PatchLoader.getInstance().reportLoadResult(status, fileName);
        }
    }

    @Override
    public void onLoadException(Throwable throwable, int type, String message) {

    }

    @Override
    public void onLoadPackageCheckFail(File file, int type) {

    }

    @Override
    public void onLoadFileNotFound(File file, int type, boolean isTry) {

    }

    @Override
    public void onLoadFileMd5Mismatch(File file, int type) {

    }

    @Override
    public void onLoadPatchInfoCorrupted(String oldVersion, String newVersion, File file) {

    }

    @Override
    public void onLoadInterpret(int type, Throwable throwable) {

    }

    @Override
    public void onLoadPatchVersionChanged(String oldVersion, String newVersion, File file, String patchName) {

    }

    @Override
    public void onLoadComplete() {

    }

    /**
     * Skips an empty path and a path equal to the one stored under reportKey, then stores it and
     * sends one custom report with id 90232, tagged with event "report_tinker_load" and carrying
     * the path as "version".
     */
    private void reportVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            return;
        }
        if (NullSafeOps.safeStringEquals(version, StationPrefs.getPrefs().getString(reportKey, ""))) {
            return;
        }
        Logger.i(tag, "report tinker load");
        // The path is saved before the report is sent, so loading the same patch on the next
        // launch sends nothing, even if this send did not get through.
        StationPrefs.getPrefs().putString(reportKey, version);
        Map<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "event", "report_tinker_load");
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
