/*
 * Gson model holding two domain lists under the JSON keys shown; the getters return the lists as
 * parsed, and null when a key is absent.
 */
package com.valdanor.pinduoduo.glide.config.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DomainConfig {
    @SerializedName("support_pdic_domains")
    List<String> supportPdicDomains;

    @SerializedName("tencent_cloud_domains")
    List<String> tencentCloudDomains;

    public List<String> getTencentCloudDomains() {
        return tencentCloudDomains;
    }

    public List<String> getSupportPdicDomains() {
        return supportPdicDomains;
    }
}
