/*
 * Reports the three dex2oat outcomes under MecoDex2oat.ID as PMM events tagged with type
 * dex2oat_start, dex2oat_success or dex2oat_fail.
 */
package meco.statistic.idkey.impl;

import java.util.HashMap;
import java.util.Map;

import meco.statistic.idkey.IDKeyReport;
import meco.statistic.idkey.IDKeyReportConstants;

public class MecoDex2oatReport {

    private static final IDKeyReport report = new IDKeyReport(IDKeyReportConstants.MecoDex2oat.ID);

    public static void trackMecoDex2oatStart() {
        Map<String, String> tags = new HashMap<>();
        tags.put("type", "dex2oat_start");
        report.reportPMM(tags, null, null);
    }

    public static void trackMecoDex2oatSuccess() {
        Map<String, String> tags = new HashMap<>();
        tags.put("type", "dex2oat_success");
        report.reportPMM(tags, null, null);
    }

    /**
     * Only the failure carries a field map, with the error message under errorMsg; start and
     * success pass null fields and values.
     */
    public static void trackMecoDex2oatFail(String errorMsg) {
        Map<String, String> tags = new HashMap<>();
        Map<String, String> fields = new HashMap<>();
        tags.put("type", "dex2oat_fail");
        fields.put("errorMsg", errorMsg);
        report.reportPMM(tags, fields, null);
    }
}
