/*
 * Fallback MecoReporter that ReportMgr holds until init supplies another one. Count and daily
 * reports are only written to the log as warnings, while key-value and PMM reports are dropped.
 */
package meco.statistic.idkey;

import com.android.meco.core.track.MecoReporter;

import java.util.Map;

import meco.logger.MLog;

public class DummyReporter implements MecoReporter {

    private static final String TAG = "Meco.DummyReporter";

    @Override
    public void report(int key, int count) {
        MLog.w(TAG, "report: id %d, value %d", key, count);
    }

    @Override
    public void reportDaily(int key, int count) {
        MLog.w(TAG, "reportDaily: id %d, value %d", key, count);
    }

    /**
     * All three maps are ignored, and nothing is logged either.
     */
    @Override
    public void reportKV(int id, Map<String, String> stringMap, Map<String, String> longMap, Map<String, Long> valueMap) {

    }

    @Override
    public void reportPMM(int id, Map<String, String> tags, Map<String, String> fields, Map<String, Long> values) {

    }

}
