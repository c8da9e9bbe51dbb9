/*
 * Root object that Gson builds from the "pmm.pmm-metric-sampling" configuration string. Each field
 * holds the model config for one report-type code, named by its serialized key.
 * PMMSamplingManager.getModelConfig maps type strings onto these getters. A key absent from the
 * JSON leaves its field null, and the manager then keeps reports of that type with ratio 1.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import com.google.gson.annotations.SerializedName;

public class PMMSamplingConfig {

    @SerializedName("400")
    private SamplingRateConfig definedConfig; // 自定义事件采样配置

    @SerializedName("500")
    private SamplingRateConfig apiErrorConfig; // 接口错误采样配置

    /**
     * This is the only type backed by CustomErrorSamplingConfig, whose ids carry a
     * "type#errorCode" pair.
     */
    @SerializedName("502")
    private CustomErrorSamplingConfig customErrorConfig; // 自定义错误采样配置

    @SerializedName("501")
    private SamplingRateConfig resourceErrorConfig; // 资源错误采样配置

    @SerializedName("100")
    private SamplingRateConfig apiConfig; // api请求事件采样配置

    @SerializedName("200")
    private SamplingRateConfig appPageConfig; // App页面访问采样配置

    @SerializedName("201")
    private SamplingRateConfig webPageConfig; // Web页面访问采样配置

    /**
     * Resource types 300 to 302 use ResourceSamplingConfig, whose keys are substrings or regexes
     * tried against the id rather than exact ids.
     */
    @SerializedName("300")
    private ResourceSamplingConfig picResConfig; // 图片资源采样配置

    @SerializedName("301")
    private ResourceSamplingConfig fileResConfig; // 文件资源采样配置

    @SerializedName("302")
    private ResourceSamplingConfig videoResConfig; // 视频资源采样配置

    @SerializedName("600")
    private SamplingRateConfig frontLogConfig; // 前端日志采样配置

    /**
     * The one non-numeric key. getModelConfig must use the same string "CONN_ACCESS" to reach it.
     */
    @SerializedName("CONN_ACCESS")
    private SamplingRateConfig connAccessConfig; // 接入采样配置

    public SamplingRateConfig getDefinedConfig() {
        return definedConfig;
    }

    public SamplingRateConfig getApiErrorConfig() {
        return apiErrorConfig;
    }

    public CustomErrorSamplingConfig getCustomErrorConfig() {
        return customErrorConfig;
    }

    public SamplingRateConfig getResourceErrorConfig() {
        return resourceErrorConfig;
    }

    public SamplingRateConfig getApiConfig() {
        return apiConfig;
    }

    public SamplingRateConfig getAppPageConfig() {
        return appPageConfig;
    }

    public SamplingRateConfig getWebPageConfig() {
        return webPageConfig;
    }

    public ResourceSamplingConfig getPicResConfig() {
        return picResConfig;
    }

    public ResourceSamplingConfig getFileResConfig() {
        return fileResConfig;
    }

    public ResourceSamplingConfig getVideoResConfig() {
        return videoResConfig;
    }

    public SamplingRateConfig getFrontLogConfig() {
        return frontLogConfig;
    }

    public SamplingRateConfig getConnAccessConfig() {
        return connAccessConfig;
    }
}
