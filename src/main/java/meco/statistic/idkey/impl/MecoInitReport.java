/*
 * Traces the Meco init path under MecoInitLink.ID as key-value events, one method per stage: ROM
 * filter, init begin, blacklist, component verify and load finished. Every method builds the same
 * three tags: type for the stage, result as "true" or "false" from enable, and msg as given. It
 * then calls reportKv with no long values.
 */
package meco.statistic.idkey.impl;

import java.util.HashMap;
import java.util.Map;

import meco.statistic.idkey.IDKeyReport;
import meco.statistic.idkey.IDKeyReportConstants;

public class MecoInitReport {

    private static final IDKeyReport report = new IDKeyReport(IDKeyReportConstants.MecoInitLink.ID);

    /**
     * e.g. trackRomFilter(false, "m") sends tags {type=rom_filter, result=false, msg=m} under
     * 11038.
     */
    public static void trackRomFilter(boolean enable, String msg) {
        Map<String, String> tags = new HashMap<>();
        tags.put("type", "rom_filter");
        tags.put("result", String.valueOf(enable));
        tags.put("msg", msg);
        report.reportKv(tags, null);
    }

    public static void trackMecoInitBegin(boolean enable, String msg) {
        Map<String, String> tags = new HashMap<>();
        tags.put("type", "meco_init_begin");
        tags.put("result", String.valueOf(enable));
        tags.put("msg", msg);
        report.reportKv(tags, null);
    }

    public static void trackBlackList(boolean enable, String msg) {
        Map<String, String> tags = new HashMap<>();
        tags.put("type", "black_list");
        tags.put("result", String.valueOf(enable));
        tags.put("msg", msg);
        report.reportKv(tags, null);
    }

    public static void trackCompVerify(boolean enable, String msg) {
        Map<String, String> tags = new HashMap<>();
        tags.put("type", "comp_verify");
        tags.put("result", String.valueOf(enable));
        tags.put("msg", msg);
        report.reportKv(tags, null);
    }

    public static void trackMecoLoadFinished(boolean enable, String msg) {
        Map<String, String> tags = new HashMap<>();
        tags.put("type", "meco_load");
        tags.put("result", String.valueOf(enable));
        tags.put("msg", msg);
        report.reportKv(tags, null);
    }
}
