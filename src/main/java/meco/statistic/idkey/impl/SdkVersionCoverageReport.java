/*
 * Daily-reports the given SDK version number as the value under MecoSDKVersion.ID, without
 * checking the number.
 */
package meco.statistic.idkey.impl;

import meco.statistic.idkey.IDKeyReport;
import meco.statistic.idkey.IDKeyReportConstants;

public class SdkVersionCoverageReport {

    private static final IDKeyReport report = new IDKeyReport(IDKeyReportConstants.MecoSDKVersion.ID);

    public static void report(int sdkVersion) {
        report.reportDaily(sdkVersion);
    }
}
