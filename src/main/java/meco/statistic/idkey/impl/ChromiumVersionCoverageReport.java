/*
 * Daily-reports a Chromium version string under id 90636, the same number as
 * MecoChromiumVersion.ID.
 */
package meco.statistic.idkey.impl;

import android.text.TextUtils;

import meco.logger.MLog;
import meco.statistic.idkey.IDKeyReport;

public class ChromiumVersionCoverageReport {

    private static final String TAG = "Meco.ChromiumVersionCoverageReport";

    private static final IDKeyReport report = new IDKeyReport(90636);

    public static void report(String version) {
        // A null or empty version is logged and skipped; otherwise the string's hashCode is sent
        // as the value, so equal strings always give the same key.
        if (TextUtils.isEmpty(version)) {
            MLog.w(TAG, "report: version is empty");
            return;
        }
        report.reportDaily(version.hashCode());
    }
}
