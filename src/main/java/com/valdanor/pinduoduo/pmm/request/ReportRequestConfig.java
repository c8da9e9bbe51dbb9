/*
 * Holds the remotely configured reporting settings, filled by Gson from the JSON keys named in the
 * annotations. A field whose key is absent stays zero or null, and the manager's getters treat
 * that as unset and use built-in defaults.
 */
package com.valdanor.pinduoduo.pmm.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReportRequestConfig {
    @SerializedName("origin_host")
    String originHost;
    @SerializedName("report_scheme")
    String reportScheme;
    @SerializedName("pmm_backup_host")
    String pmmBackupHost;
    @SerializedName("cmt_backup_host")
    String cmtBackupHost;
    @SerializedName("retry_count")
    int retryCount;
    @SerializedName("retry_interval")
    int retryInterval;
    @SerializedName("host_ban_threshold")
    int hostBanThreshold;
    @SerializedName("host_recover_interval")
    int hostRecoverInterval;
    @SerializedName("downgrade_code_list")
    List<Integer> downgradeCodeList;
    @SerializedName("ignore_code_list")
    List<Integer> ignoreCodeList;
}
