/*
 * Answers Minos score requests. readMetrics takes the score map from DeviceJudge, logs a report of
 * the call tagged with the cached SoC details from SoCInfoManager, and returns the map to the
 * caller unchanged.
 */
package com.valdanor.pinduoduo.minos;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.minos.v2.Minos;
import com.valdanor.pinduoduo.minos.v2.TriState;

import java.util.HashMap;
import java.util.Map;

public class DeviceScoresProvider implements Minos.MetricReader {
    private static final String TAG = "Minos.SoCInfo";

    private void reportCall(String bizType, String apiType, TriState result) {
        Minos.Provider provider = Minos.getProvider();
        if (provider != null) {
            Map<String, String> reportTag = new HashMap<>();
            Map<String, String> reportExtraTag = new HashMap<>();
            Map<String, Float> reportMetric = new HashMap<>();
            Map<String, Long> reportLong = new HashMap<>();
            // The first getInstance call here builds the manager, which reads its store and may
            // schedule a refresh. The copied SoC entries become the base tags, and the three
            // entries put next override any keys with the same names.
            SoCInfoManager.getInstance().fillReportMaps(reportTag, reportExtraTag, reportMetric, reportLong);
            NullSafeOps.safeMapPut(reportTag, "bizType", bizType);
            NullSafeOps.safeMapPut(reportTag, "API", apiType);
            NullSafeOps.safeMapPut(reportTag, "result", String.valueOf(result));
            provider.getReporter().report(
                    91846L,
                    reportTag,
                    new HashMap<>(),
                    new HashMap<>(),
                    new HashMap<>()
            );
            Logger.i(TAG, "MinosSoCInfo onReport, tagMap: %s, floatMap: %s", reportTag, reportMetric);
        }
    }

    @Override
    public Map<String, Long> readMetrics(String bizType) {
        Map<String, Long> res = DeviceJudge.getInstance().getScores();
        // The result tag is always Unknown, because this path only reads scores and makes no
        // decision.
        reportCall(bizType, "getDeviceScoresMap", TriState.Unknown);
        Logger.i(TAG, "bizType: %s, getDeviceScoresMap: %s", bizType, res);
        return res;
    }

}
