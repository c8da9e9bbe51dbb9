/*
 * Reports the outcome of a component file read as a detailed stat, but only when the config
 * center's flow-control switch allows it. The component id is passed through Md5Utils.md5Of and
 * placed in one map together with a flag for a non-empty response path. The raw request and
 * response paths go in a second map.
 */
package com.valdanor.pinduoduo.arch.vita.monitor;

import android.text.TextUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.vita.patch.util.Md5Utils;

import java.util.HashMap;
import java.util.Map;

public class ReadMonitor {

    private static final String TAG = "Vita.ReadMonitor";

    public static void onReadResult(String compId, String reqPath, String respPath) {
        // The second argument, true, is the default the config center is given for this switch.
        if (!VitaContext.getConfigCenter().isFlowControl("ab_vita_report_read_6220", true)) {
            return;
        }

        Logger.debug(TAG, "onReadResult, compId: %s, reqPath: %s, respPath: %s",
                compId, reqPath, respPath);

        Map<String, String> ap = new HashMap<>();
        SafeCalls.put(ap, "compId", Md5Utils.md5Of(compId));
        // The flag is stored as the string "true" or "false", so a null or empty respPath reports
        // "false".
        SafeCalls.put(ap, "respFileNonEmpty", String.valueOf(!TextUtils.isEmpty(respPath)));

        Map<String, String> op = new HashMap<>();
        SafeCalls.put(op, "reqPath", reqPath);
        SafeCalls.put(op, "respPath", respPath);

        VitaContext.getReporter().onDetailedStats(91127L, ap, op, null, null);
    }
}
