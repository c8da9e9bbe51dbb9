/*
 * Tracks the core-update flow under MecoCoreUpdate.ID as key-value events. Each method builds a
 * fresh tag map whose type names the step. Most also add is_fake as "true" or "false", and some
 * add a msg. The map is then sent through reportKv.
 */
package meco.statistic.idkey.impl;

import java.util.HashMap;
import java.util.Map;

import meco.statistic.idkey.IDKeyReport;
import meco.statistic.idkey.IDKeyReportConstants;

public class MecoCompUpdateReport {

    private static final IDKeyReport report = new IDKeyReport(IDKeyReportConstants.MecoCoreUpdate.ID);

    public static void trackMecoUpdateSuccess(boolean isFake) {
        Map<String, String> tags = new HashMap<>();
        tags.put("type", "meco_core_update_success");
        tags.put("is_fake", String.valueOf(isFake));
        report.reportKv(tags, null);
    }

    public static void trackMecoUpdateFailed(boolean isFake, String msg) {
        Map<String, String> tags = new HashMap<>();
        tags.put("type", "meco_core_update_failed");
        tags.put("is_fake", String.valueOf(isFake));
        // msg is stored as given, so a null msg becomes a null map value.
        tags.put("msg", msg);
        report.reportKv(tags, null);
    }

    /**
     * The only method with a long value. The caller's type goes into the tags unchanged and
     * timeCost into time_cost, e.g. (1200, "x") sends {type=x} and {time_cost=1200}. The other
     * methods pass null values.
     */
    public static void tackMecoUpdateTimeCost(long timeCost, String type) {
        Map<String, String> tags = new HashMap<>();
        Map<String, Long> value = new HashMap<>();

        tags.put("type", type);
        value.put("time_cost", timeCost);
        report.reportKv(tags, value);
    }

    public static void tackMecoUpdateMoveComp(boolean isFake, String msg) {
        Map<String, String> tags = new HashMap<>();
        tags.put("type", "meco_core_update_move");
        tags.put("is_fake", String.valueOf(isFake));
        tags.put("msg", msg);
        report.reportKv(tags, null);
    }

    public static void trackMecoRCVDUpdate(boolean isFake) {
        Map<String, String> tags = new HashMap<>();
        tags.put("is_fake", String.valueOf(isFake));
        tags.put("type", "meco_rcvd_update");
        report.reportKv(tags, null);
    }

}
