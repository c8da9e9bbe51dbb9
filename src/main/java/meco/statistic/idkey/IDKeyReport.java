/*
 * Binds one report id and forwards each call, after logging it, to the reporter ReportMgr holds at
 * that moment. The reporter is looked up on every call, so a later ReportMgr.init also affects
 * instances created before it.
 */
package meco.statistic.idkey;

import com.android.meco.common.util.FaceRecorder;

import java.util.Map;

import meco.logger.MLog;
import meco.statistic.ReportMgr;

public class IDKeyReport {

    private static final String TAG = "Meco.IDKeyReport";

    private int id;

    public IDKeyReport(int id) {
        this.id = id;
    }

    public void report(int key) {
        MLog.i(TAG, "report: id %d, value %d", id, key);
        // key is passed as the reporter's count argument; e.g. new IDKeyReport(90638).report(2)
        // calls report(90638, 2).
        ReportMgr.getInstance().getReporter().report(id, key);
    }

    public void reportDaily(int key) {
        MLog.i(TAG, "reportDaily: id %d, value %d", id, key);
        ReportMgr.getInstance().getReporter().reportDaily(id, key);
    }

    /**
     * Passes null in the reporter's second string-map slot, so only the tags and long values are
     * sent.
     */
    public void reportKv(Map<String, String> stringMap, Map<String, Long> valueMap) {
        MLog.i(TAG, "reportKV: id %d, tags %s, long %s", id, FaceRecorder.format(stringMap), FaceRecorder.format(valueMap));
        ReportMgr.getInstance().getReporter().reportKV(id, stringMap, null, valueMap);
    }

    public void reportPMM(Map<String, String> tags, Map<String, String> fields, Map<String, Long> values) {
        MLog.i(TAG, "reportKV: id %d, tags %s, stings %s, long %s", id, FaceRecorder.format(tags), FaceRecorder.format(fields), FaceRecorder.format(values));
        ReportMgr.getInstance().getReporter().reportPMM(id, tags, fields, values);
    }
}
