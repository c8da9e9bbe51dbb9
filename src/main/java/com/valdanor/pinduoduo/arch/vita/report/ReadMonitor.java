/*
 * Sends a detailed-stats record for each component file read. Tags hold the normalized component
 * id and whether a response path came back, and fields carry the requested and resolved paths.
 */
package com.valdanor.pinduoduo.arch.vita.report;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.util.HashMap;

public class ReadMonitor {


    public static void reportReadResult(String compId, String reqFilePath, String resFilePath) {
        // The config center's flow-control check gates this key; when it returns false, nothing is
        // logged or reported.
        boolean enableReportRead = VitaContext.getConfigCenter().isFlowControl("ab_vita_report_read_6220", true);
        if (!enableReportRead) {
            return;
        }

        Logger.v("Vita.ReadMonitor", "onReadResult, compId: %s, reqPath: %s, respPath: %s",
                compId, reqFilePath, resFilePath);

        // A null or empty response path is recorded as "false", which is how a read that resolved
        // to no file shows up.
        boolean respFileNonEmpty = !EmptyCheckUtils.isEmpty(resFilePath);

        HashMap<String, String> stringTags = new HashMap<>();
        // The tag uses the id as normalized by CompIdUtils, while the log line above prints the
        // raw argument.
        NullSafeOps.safeMapPut(stringTags, "compId", CompIdUtils.getCompId(compId));
        NullSafeOps.safeMapPut(stringTags, "respFileNonEmpty", String.valueOf(respFileNonEmpty));

        HashMap<String, String> stringFields = new HashMap<>();
        NullSafeOps.safeMapPut(stringFields, "reqPath", reqFilePath);
        NullSafeOps.safeMapPut(stringFields, "respPath", resFilePath);

        // The call passes null for its last two arguments.
        VitaContext.getReporter().onDetailedStats(91127L, stringTags, stringFields, null, null);
    }
}
