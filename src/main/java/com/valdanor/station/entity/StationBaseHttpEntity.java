/*
 * Base class for station responses: error code, success flag, error message and an optional toast.
 * Every other response class here extends it and adds its own payload.
 */
package com.valdanor.station.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.common.SuccessToast;

/**
 * 站点相关的统一实体类
 */

public class StationBaseHttpEntity {

    /**
     * 错误码
     */
    @SerializedName(value = "error_code", alternate = {"errorCode"})
    public int errorCode;

    /**
     * success reads false when absent; errorCode accepts error_code or errorCode, and errorMsg
     * accepts any of three key spellings.
     */
    @SerializedName("success")
    public boolean success;



    /**
     * 错误信息
     */
    @SerializedName(value = "error_message", alternate = {"errorMsg", "error_msg"})
    public String errorMsg;


    /**
     * No SerializedName, so Gson reads it from the key "toast"; it stays null when not sent.
     */
    public SuccessToast toast;

    /**
     * Prints errorMsg, errorCode and success only; toast and subclass fields are left out.
     */
    @Override
    public String toString() {
        return "StationBaseHttpEntity{" +
                "errorMsg='" + errorMsg + '\'' +
                ", errorCode=" + errorCode +
                ", success=" + success +
                '}';
    }
}
