/*
 * Gson-mapped server reply carrying a ticket, reject code and texts, and an identify id and
 * result. Its int fields stay 0 when the JSON omits them.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UploadUrlResponse implements Serializable {
    @SerializedName("ticket")
    public String ticket;
    @SerializedName("reject_code")
    public int rejectCode;
    @SerializedName("identify_id")
    public String identifyId;
    @SerializedName("identify_result")
    public int identifyResult;
    @SerializedName("reject_show_text_main")
    public String rejectShowTextMain;

    @SerializedName("reject_show_text_sub")
    public String rejectShowTextSub;
}
