/*
 * Builds metric records for AI detection, resource download, session flow and pnn coverage, and
 * hands each to the current AlmightyClient's reporter under a fixed numeric metric id. Each method
 * returns without sending when the facade yields no client or the required id is empty. Values are
 * split by kind into tag strings, free-form strings, longs and floats, matching the reportPMM
 * parameters, with null passed for a kind a metric does not carry. Each send is followed by an
 * info log of the same values.
 */
package com.valdanor.almighty.report3;

import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.client.AlmightyFacade;
import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.almighty.ai.download.AiModelManager;
import com.valdanor.almighty.util.StringUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;

public class AlmightyAiReporter {

    private static final String TAG = "Almighty.AlmightyAiReporter";

    /**
     * Mutable record that reportDownload flattens into one metric. Counters and type go out as tag
     * strings, the three cost times as floats, and errorMsg as a string field. Fields left at
     * their defaults are still sent as 0; only the names and the message are left out when null.
     */
    public static class DownloadReport {
        public String sessionId;
        public int errorCode = 0;
        public int downloadSo = 0;
        public int downloadPnn = 0;
        public int downloadComponent = 0;
        public String componentName;
        public String soName;
        public float soCostTime = 0f;
        public float pnnCostTime = 0f;
        public float componentCostTime = 0f;
        public int type = 0;
        public String errorMsg;
    }

    /**
     * Sends metric 10841 for a detection event, with GroupId derived from the id through
     * AiModelManager. The string and long maps exist only when a status is given, so without one
     * both are sent as null. The float map is created only for a positive cost time, so a cost of
     * 0 or below sends no CostTime at all.
     */
    public static void reportDetection(int event, String id, AlmightyAiStatus status, float costTime) {
        AlmightyClient client = AlmightyFacade.getAlmightyClient();
        if (client == null || StringUtils.isEmpty(id)) {
            return;
        }
        AlmightyReporter reporter = client.getReporter();

        Map<String, String> tagMap = new HashMap<>(6);
        NullSafeOps.safeMapPut(tagMap, "Id", id);
        NullSafeOps.safeMapPut(tagMap, "GroupId", AiModelManager.getSubComponentName(id));
        NullSafeOps.safeMapPut(tagMap, "Event", String.valueOf(event));
        Map<String, String> stringMap = null;
        Map<String, Long> longMap = null;
        if (status != null) {
            NullSafeOps.safeMapPut(tagMap, "ErrorCode", String.valueOf(status.code.getValue()));
            // A null sub code is sent as an empty tag rather than dropped, so SubCode is present
            // whenever ErrorCode is.
            NullSafeOps.safeMapPut(tagMap, "SubCode", status.subCode == null ? "" : status.subCode);
            stringMap = new HashMap<>(2);
            if (status.msg != null) {
                NullSafeOps.safeMapPut(stringMap, "ErrorMsg", status.msg);
            }
            longMap = new HashMap<>(2);
            // bizCode is widened to long because the long map is where it travels, as BizCode.
            NullSafeOps.safeMapPut(longMap, "BizCode", (long) status.bizCode);
        }
        Map<String, Float> floatMap = null;
        if (costTime > 0f) {
            floatMap = new HashMap<>();
            NullSafeOps.safeMapPut(floatMap, "CostTime", costTime);
        }

        // Each method uses its own metric id (10841 here, 10702 for downloads, 11011 for flow,
        // 10974 for coverage), so moving a field to another method moves it to another metric.
        reporter.reportPMM(10841L, tagMap, stringMap, longMap, floatMap);
        Logger.i(TAG, "reportDetector, tagMap:%s, stringMap:%s, longMap:%s, floatMap:%s",
                tagMap, stringMap, longMap, floatMap);
    }

    /**
     * Flattens a DownloadReport into metric 10702. An empty session id ends the call before the
     * client is looked up. All three cost times are always sent, even when 0, while the names go
     * into the tags only when non-null. The long map is passed as null because this metric carries
     * no longs.
     */
    public static void reportDownload(DownloadReport report) {
        if (StringUtils.isEmpty(report.sessionId)) {
            return;
        }
        AlmightyClient client = AlmightyFacade.getAlmightyClient();
        if (client == null) {
            return;
        }
        AlmightyReporter reporter = client.getReporter();

        Map<String, String> tagMap = new HashMap<>(16);
        NullSafeOps.safeMapPut(tagMap, "Id", report.sessionId);
        NullSafeOps.safeMapPut(tagMap, "ErrorCode", String.valueOf(report.errorCode));
        NullSafeOps.safeMapPut(tagMap, "Type", String.valueOf(report.type));
        NullSafeOps.safeMapPut(tagMap, "DownloadSo", String.valueOf(report.downloadSo));
        NullSafeOps.safeMapPut(tagMap, "DownloadPnn", String.valueOf(report.downloadPnn));
        NullSafeOps.safeMapPut(tagMap, "DownloadComponent", String.valueOf(report.downloadComponent));
        if (report.componentName != null) {
            NullSafeOps.safeMapPut(tagMap, "ComponentName", report.componentName);
        }
        if (report.soName != null) {
            NullSafeOps.safeMapPut(tagMap, "SoName", report.soName);
        }
        Map<String, Float> floatMap = new HashMap<>(6);
        NullSafeOps.safeMapPut(floatMap, "SoCostTime", report.soCostTime);
        NullSafeOps.safeMapPut(floatMap, "PnnCostTime", report.pnnCostTime);
        NullSafeOps.safeMapPut(floatMap, "ComponentCostTime", report.componentCostTime);
        Map<String, String> stringMap = new HashMap<>(2);
        if (report.errorMsg != null) {
            NullSafeOps.safeMapPut(stringMap, "ErrorMsg", report.errorMsg);
        }

        reporter.reportPMM(10702L, tagMap, stringMap, null, floatMap);
        Logger.i(TAG, "reportDownload, id:%s, errorCode:%d, downloadSo:%d, downloadPnn:%d, downloadComponent:%d, componentName:%s, " +
                        "soName:%s, soCostTime:%f, pnnCostTime:%f, componentCostTime:%f, type:%d, errorMsg:%s",
                report.sessionId, report.errorCode, report.downloadSo, report.downloadPnn, report.downloadComponent, report.componentName,
                report.soName, report.soCostTime, report.pnnCostTime, report.componentCostTime, report.type, report.errorMsg);
    }

    /**
     * Sends metric 11011 for one step of a session flow. The status code becomes the ErrorCode
     * tag, and its message becomes the ErrorMsg string when non-null. Unlike in reportDetection,
     * CostTime is sent whatever its value.
     */
    public static void reportFlow(String id, String event, AlmightyAiStatus status,
                                  int type, String name, int download, double costTime) {
        if (StringUtils.isEmpty(id)) {
            return;
        }
        AlmightyClient client = AlmightyFacade.getAlmightyClient();
        if (client == null) {
            return;
        }
        AlmightyReporter reporter = client.getReporter();

        Map<String, String> tagMap = new HashMap<>(12);
        NullSafeOps.safeMapPut(tagMap, "Id", id);
        NullSafeOps.safeMapPut(tagMap, "Event", event);
        int errorCode = status.code.getValue();
        String errorMsg = status.msg;
        NullSafeOps.safeMapPut(tagMap, "ErrorCode", String.valueOf(errorCode));
        NullSafeOps.safeMapPut(tagMap, "Type", String.valueOf(type));
        NullSafeOps.safeMapPut(tagMap, "Name", name);
        NullSafeOps.safeMapPut(tagMap, "Download", String.valueOf(download));
        Map<String, Float> floatMap = new HashMap<>(2);
        // The double cost is narrowed to float for both the float map and the log, e.g. 12.3456789
        // becomes about 12.345679.
        float costTimeFloat = (float) costTime;
        NullSafeOps.safeMapPut(floatMap, "CostTime", costTimeFloat);
        Map<String, String> stringMap = new HashMap<>(2);
        if (errorMsg != null) {
            NullSafeOps.safeMapPut(stringMap, "ErrorMsg", errorMsg);
        }

        reporter.reportPMM(11011L, tagMap, stringMap, null, floatMap);
        Logger.i(TAG, "reportFlow, id:%s, event:%s, errorCode:%d, type:%d, name:%s, download:%d, costTime:%f, errorMsg:%s",
                id, event, errorCode, type, name, download, costTimeFloat, errorMsg);
    }

    /**
     * Reports AI session coverage, tagged by event id and whether the session contains pnn.
     * @param eventId event id
     * @param hasPnn whether the session contains pnn
     */
    public static void reportPnnCoverage(int eventId, boolean hasPnn) {
        AlmightyClient client = AlmightyFacade.getAlmightyClient();
        if (client == null) {
            return;
        }
        Map<String, String> tagMap = new HashMap<>(6);
        NullSafeOps.safeMapPut(tagMap, "EventId", String.valueOf(eventId));
        NullSafeOps.safeMapPut(tagMap, "HasPnn", String.valueOf(hasPnn));
        // Background records the facade flag at send time, as "true" or "false", in the same
        // textual form as HasPnn.
        NullSafeOps.safeMapPut(tagMap, "Background", String.valueOf(AlmightyFacade.isFlagSet()));

        // Coverage is sent as tags only; the string, long and float maps are all null.
        client.getReporter().reportPMM(10974L, tagMap, null, null, null);
        Logger.i(TAG, "reportPnnAiSessionCoverage, " + tagMap);
    }

}
