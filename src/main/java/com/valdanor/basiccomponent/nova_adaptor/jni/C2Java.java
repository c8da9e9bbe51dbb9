/*
 * Takes reports as static methods with Java maps as arguments and passes them to
 * NovaAdaptorReportUtils, dropping a report whole when a required argument is null.
 */
package com.valdanor.basiccomponent.nova_adaptor.jni;

import com.valdanor.basiccomponent.nova_adaptor.base.NovaAdaptorReportUtils;

import java.util.HashMap;

public class C2Java {
    public static void ReportDnsResolveResult(HashMap<String, String> tags,
                                              HashMap<String, String> fields,
                                              HashMap<String, Long> values) {
        if (tags == null || fields == null || values == null) {
            return;
        }
        // Resolve results go out as stats type 1, while hook results end up as type 0 through
        // reportHookResult.
        NovaAdaptorReportUtils.reportEvent(1, tags,
                fields, values);
    }

    public static void ReportHookResult(String libType, int errcode,
                                        HashMap<String, String> payloadTags,
                                        HashMap<String, String> payloadFields,
                                        HashMap<String, Long> payloadValues) {
        // Only libType is required here; null payload maps are skipped later during the merge.
        if (libType == null) {
            return;
        }
        NovaAdaptorReportUtils.reportHookResult(libType, errcode, payloadTags, payloadFields, payloadValues);
    }
}
