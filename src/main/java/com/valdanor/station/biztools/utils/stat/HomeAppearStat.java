/*
 * Turns a HomeAppearData into one report with id 92280 through PmmReportUtil.reportPmmAll. Flags
 * and success become "1"/"0" tags next to the error code, the error message becomes a string
 * field, and the six counters become long fields. A null argument sends nothing. Any exception
 * while building or sending is logged with its stack trace and swallowed.
 */
package com.valdanor.station.biztools.utils.stat;

import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;
import java.util.Map;

public class HomeAppearStat {
    public static void reportHomeAppear(HomeAppearData data) {
        if(data == null) { return; }
        try {
            final Map<String, String> tagMap = new HashMap<>();
            tagMap.put("event", "home_appear");
            tagMap.put("has_real_data_item", data.hasRealDataItem ? "1" : "0");
            tagMap.put("has_real_op_item", data.hasRealOpItem ? "1" : "0");
            tagMap.put("has_real_wait_op_item", data.hasRealWaitOpItem ? "1" : "0");
            // errorCode and errorMsg may be null, and HashMap stores null values as given.
            tagMap.put("error_code", data.errorCode);
            tagMap.put("success", data.success ? "1" : "0");

            Map<String, String> stringMap = new HashMap<>();
            stringMap.put("error_msg", data.errorMsg);

            Map<String, Long> longMap = new HashMap<>();
            longMap.put("data_item_cnt", data.dataItemCount);
            longMap.put("real_data_item_cnt", data.realDataItemCount);
            longMap.put("op_item_cnt", data.opItemCount);
            longMap.put("real_op_item_cnt", data.realOpItemCount);
            longMap.put("wait_op_item", data.waitOpItemCount);
            longMap.put("real_wait_op_item", data.realWaitOpItemCount);

            PmmReportUtil.reportPmmAll(92280, tagMap, stringMap, longMap, null);
        } catch (Exception e) {
            PLog.e("HomeAppearStatUtil", Log.getStackTraceString(e));
        }
    }
}
