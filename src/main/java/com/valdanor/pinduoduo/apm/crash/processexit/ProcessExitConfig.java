/*
 * Gson-mapped settings for exit reporting: description keywords that suppress an upload, AB keys
 * per numeric reason string, and regex-to-tag mappings matched against the full exit-info text.
 */
package com.valdanor.pinduoduo.apm.crash.processexit;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class ProcessExitConfig {

    @SerializedName("ignore_exit_descriptions")
    List<String> ignoreExitDescriptions;

    @SerializedName("exit_reasons_ab_keys")
    Map<String, String> exitReasonsAbKeys;

    @SerializedName("exit_info_mappings")
    List<ExitInfoMapping> exitInfoMappings;

    public static class ExitInfoMapping {
        @SerializedName("regex") String regex;
        @SerializedName("result") String result;
    }
}
