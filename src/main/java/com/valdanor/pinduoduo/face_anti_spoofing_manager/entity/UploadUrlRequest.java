/*
 * Carries the fields of a face verification upload request, named for JSON through Gson, and
 * implements Serializable.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UploadUrlRequest implements Serializable {

    @SerializedName("face_app_id")
    public String faceAppId;

    @SerializedName("meta_id")
    public String metaId;

    @SerializedName("extra_info_json")
    public String extraInfoJson;

    @SerializedName("image_url")
    public String imageUrl;

    @SerializedName("video_url")
    public String videoUrl;

    /**
     * A boxed Integer, so it can stay null when unset, which Gson by default omits from the
     * output.
     */
    @SerializedName("identify_result")
    public Integer identifyResult;

    @SerializedName("image_info_json")
    public String imageInfoJson;

    @SerializedName("liveness_action_type")
    public int lastActionType;

    @SerializedName("ticket")
    public String ticket;

    @SerializedName("liveness_version")
    public String livenessVersion;

}
