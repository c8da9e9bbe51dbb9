/*
 * Holds sampling configuration parsed by Gson, with each field bound to its JSON key through
 * @SerializedName. It gathers global default rates, several string lists of users or modules, and
 * one nested config object per reporting area. Any field whose key is missing from the JSON stays
 * null, so callers must check each getter's result before use. Rates are kept as strings exactly
 * as sent, and parsing them is left to the reader.
 */
package com.melvetor.android.common.cmt.sampling;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Only globalSamplingRate has a setter, so it is the one value code can replace after parsing;
 * everything else is read-only once deserialized.
 */
public class CMTSamplingConfig {
    //全局默认打点频率
    @SerializedName("global_sampling_rate")
    private String globalSamplingRate;
    //Zeus全局默认打点频率
    @SerializedName("zeus_global_sampling_rate")
    private String zeusGlobalSamplingRate;
    //前端全局默认打点频率
    @SerializedName("h5_global_sampling_rate")
    private String h5globalSamplingRate;
    //白名单用户
    @SerializedName("user_ignore_sampling")
    private List<String> userIgnoreSamplingList;
    //Zeus白名单用户
    @SerializedName("zeus_ignore_sampling_change")
    private List<String> zeusIgnoreSamplingChangeList;
    //Zeus黑名单模块
    @SerializedName("zeus_ignore_sampling")
    private List<String> zeusIgnoreSamplingList;
    //KV黑名单模块
    @SerializedName("kv_ignore_sampling")
    private List<String> kvIgnoreSamplingList;
    //APP_COMMAND黑名单模块
    @SerializedName("app_command_ignore_sampling")
    private List<String> appCommandIgnoreSamplingList;
    //Native-页面报错相关配置
    @SerializedName("app_page_config")
    private AppPageConfig appPageConfig;
    //Native-命令执行相关配置
    @SerializedName("app_command_config")
    private AppCommandConfig appCommandConfig;
    //KV相关配置
    @SerializedName("kv_config")
    private KVConfig kvConfig;
    //图片相关配置
    @SerializedName("picture_config")
    private PictureConfig pictureConfig;
    //CDN相关配置
    @SerializedName("cdn_config")
    private CDNConfig cdnConfig;
    //H5相关配置
    @SerializedName("kv_h5_config")
    private KvH5Config kvH5Config;
    //H5页面打开性能相关配置
    @SerializedName("web_page_config")
    private WebPageConfig webPageConfig;
    //H5-Ua相关配置
    @SerializedName("ua_page_config")
    private UaPageConfig uaPageConfig;
    //Zeus相关配置
    @SerializedName("cmt_zeus_config")
    private CmtZeusConfig cmtZeusConfig;
    //Zeus-H5相关配置
    @SerializedName("cmt_zeus_h5_config")
    private CmtZeusH5Config cmtZeusH5Config;

    /**
     * Returns the raw string as parsed, or null if global_sampling_rate was absent or was cleared
     * through the setter.
     */
    public String getGlobalSamplingRate() {
        return globalSamplingRate;
    }

    /**
     * Overwrites the parsed global rate in place; the Zeus and H5 rates are separate fields and do
     * not change with it.
     */
    public void setGlobalSamplingRate(String globalSamplingRate) {
        this.globalSamplingRate = globalSamplingRate;
    }

    /**
     * Read from zeus_global_sampling_rate; this class does not fall back to the global rate when
     * it is null.
     */
    public String getZeusGlobalSamplingRate() {
        return zeusGlobalSamplingRate;
    }

    public CmtZeusConfig getCmtZeusConfig() {
        return cmtZeusConfig;
    }

    public AppPageConfig getAppPageConfig() {
        return appPageConfig;
    }

    public AppCommandConfig getAppCommandConfig() {
        return appCommandConfig;
    }

    public KVConfig getKvConfig() {
        return kvConfig;
    }

    public PictureConfig getPictureConfig() {
        return pictureConfig;
    }

    public CDNConfig getCdnConfig() {
        return cdnConfig;
    }

    /**
     * Returns the field itself rather than a copy, so changes made to the returned list alter this
     * config object.
     */
    public List<String> getUserIgnoreSamplingList() {
        return userIgnoreSamplingList;
    }

    /**
     * Reads zeus_ignore_sampling_change, a different key from the zeus_ignore_sampling list
     * returned by getZeusIgnoreSamplingList, so keep the two apart when editing.
     */
    public List<String> getZeusIgnoreSamplingChangeList() {
        return zeusIgnoreSamplingChangeList;
    }

    public List<String> getZeusIgnoreSamplingList() {
        return zeusIgnoreSamplingList;
    }

    public List<String> getKvIgnoreSamplingList() {
        return kvIgnoreSamplingList;
    }

    public List<String> getAppCommandIgnoreSamplingList() {
        return appCommandIgnoreSamplingList;
    }

    public KvH5Config getKvH5Config() {
        return kvH5Config;
    }

    /**
     * Read from h5_global_sampling_rate and independent of the global and Zeus rates.
     */
    public String getH5globalSamplingRate() {
        return h5globalSamplingRate;
    }

    public WebPageConfig getWebPageConfig() {
        return webPageConfig;
    }

    public UaPageConfig getUaPageConfig() {
        return uaPageConfig;
    }

    public CmtZeusH5Config getCmtZeusH5Config() {
        return cmtZeusH5Config;
    }
}
