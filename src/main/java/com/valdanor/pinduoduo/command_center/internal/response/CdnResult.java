/*
 * Carries a CDN upload outcome as four strings (link, error code, error message and result) under
 * Gson keys, all set at once by the constructor.
 */
package com.valdanor.pinduoduo.command_center.internal.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CdnResult implements Serializable {

    /**
     * cdn链接
     */
    @SerializedName("cdn_url")
    public String cdnUrl;

    /**
     * 错误码
     */
    @SerializedName("error_code")
    public String errorCode;

    /**
     * 错误信息
     */
    @SerializedName("error_msg")
    public String errorMsg;

    /**
     * 返回的结果
     */
    @SerializedName("result")
    public String result;

    /**
     * Arguments are stored as given, and any of them may be null.
     */
    public CdnResult(String cdnUrl, String errorCode, String errorMsg, String result) {
        this.cdnUrl = cdnUrl;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.result = result;
    }
}
