/*
 * Signed request envelope serialized by Gson, with the signature held privately in sign.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.faceantispoofing.detect.CipherUtil;

import java.io.Serializable;

/**
 * 加密后的数据结构
 */
public class Encrypt implements Serializable {
    @SerializedName("random")
    public String random;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("envlp")
    public String envlp;

    @SerializedName("biz_content")
    public String bizContent;

    /**
     * Signs random, timestamp (as decimal text) and envlp and bizContent, concatenated in that
     * order. Call this after all four are set, or sign will not match them. Null fields contribute
     * the text "null".
     */
    public void setSign(String signKey) {
        String signStr = random + timestamp + envlp + bizContent;
        sign = CipherUtil.hmacSha256(signStr, signKey);
    }

    @SerializedName("sign")
    private String sign;

}
