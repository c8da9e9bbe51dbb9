/*
 * Sends statistics and hook outcomes to the NovaReporter delegate returned by NovaAdapter,
 * dropping them when no delegate is set. reportHookResult merges the library type and error code
 * with the payload maps into fresh maps. When the code is nonzero it also reports a separate
 * failure event, and then it sends the merged maps as type 0 stats through reportEvent.
 */
package com.valdanor.basiccomponent.nova_adaptor.base;

import com.valdanor.basiccomponent.nova_adaptor.NovaAdapter;
import com.valdanor.basiccomponent.nova_adaptor.NovaReporter;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;

public class NovaAdaptorReportUtils {

    private static final String TAG = "NovaAdaptorReportUtils";

    /**
     * The delegate is fetched on every call, so a report made before one is set is lost, not
     * queued.
     */
    public static void reportEvent(int type, HashMap<String, String> tags,
                                   HashMap<String, String> fields,
                                   HashMap<String, Long> values) {
        Logger.d(TAG, "type:%d, tags:%s, fields:%s, values:%s", type, tags, fields, values);
        NovaReporter delegate = NovaAdapter.getDelegate();
        if (delegate != null) {
            delegate.reportStats(type, tags, fields, values);
        }
    }

    public static void reportHookResult(String libType, int errcode,
                                        HashMap<String, String> payloadTags,
                                        HashMap<String, String> payloadFields,
                                        HashMap<String, Long> payloadValues) {
        Logger.i(TAG, "libType:%s, errcode:%d, payloadTags:%s, payloadFields:%s, payloadValues:%s",
                libType, errcode, payloadTags, payloadFields, payloadValues);
        NovaReporter delegate = NovaAdapter.getDelegate();
        if (delegate == null) {
            Logger.e(TAG, "delegate null");
            return;
        }
        HashMap<String, String> tags = new HashMap<>();
        HashMap<String, String> fields = new HashMap<>();
        HashMap<String, Long> values = new HashMap<>();

        NullSafeOps.safeHashMapPut(tags, "lib_type", libType);
        NullSafeOps.safeHashMapPut(tags, "hook_errcode", String.valueOf(errcode));

        // Payload entries are copied after the two fixed tags, so a payload tag named lib_type or
        // hook_errcode replaces the fixed value.
        if (payloadTags != null && !payloadTags.isEmpty()) {
            tags.putAll(payloadTags);
        }
        if (payloadFields != null && !payloadFields.isEmpty()) {
            fields.putAll(payloadFields);
        }
        if (payloadValues != null && !payloadValues.isEmpty()) {
            values.putAll(payloadValues);
        }
        // For example, errcode 3 sends a failure event carrying hook_errcode "3" and then the type
        // 0 stats, while errcode 0 sends only the stats; both calls receive the same map objects.
        if (errcode != 0) {
            delegate.reportEvent(-1, "dnshook fail", tags, fields, values);
        }

        reportEvent(0, tags, fields, values);
    }
}
