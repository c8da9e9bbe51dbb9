/*
 * Parses SEI payload bytes as JSON into this object and exposes the parsed fields. Both static
 * parsers decode the bytes with the platform default charset, log the text at debug level and
 * return null for null or empty input. parseSeiBizMsg then reduces the result to the JSON text of
 * the business message object.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.JSONFormatUtilsShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.List;

public class SeiData {

    private static final String TAG = "SeiData";
    private long bitrate;

    /**
     * Under Gson naming this field takes the JSON key businessMessage, and messageList below takes
     * the key message.
     */
    @SerializedName("businessMessage")
    private JsonObject bizMsg;

    @SerializedName("message")
    private List<JsonObject> messageList;
    private long ntpTime;
    private long sendDelay;
    private String source;
    private int netStatus = -1;

    public static String parseSeiBizMsg(byte[] sei) {
        if (sei != null) {
            String json = new String(sei);
            if (!TextUtils.isEmpty(json)) {
                PlayerLogger.d(TAG, "", "sei_data is " + json);
                SeiData seiData = JSONFormatUtilsShell.getInstance().fromJson(json, SeiData.class);
                // Null when parsing yields nothing or the payload has no business message object;
                // otherwise the object is turned back into a JSON string.
                if (seiData != null && seiData.bizMsg != null) {
                    return seiData.bizMsg.toString();
                }
            }
        }
        return null;
    }

    public static SeiData parseSeiData(byte[] sei) {
        if (sei != null) {
            String json = new String(sei);
            if (!TextUtils.isEmpty(json)) {
                PlayerLogger.d(TAG, "", "sei_data is " + json);
                return JSONFormatUtilsShell.getInstance().fromJson(json, SeiData.class);
            }
        }
        return null;
    }

    public long getBitrate() {
        return bitrate;
    }

    public JsonObject getBizMsg() {
        return bizMsg;
    }

    public long getLocalLastSendDelay() {
        return sendDelay;
    }

    public List<JsonObject> getMessageList() {
        return messageList;
    }

    public int getNetStatus() {
        return netStatus;
    }

    public long getServerTime() {
        return ntpTime;
    }

    public String getSource() {
        return source;
    }

    /**
     * True only when the message list exists and holds at least one entry.
     */
    public boolean hasSeiMessage() {
        return messageList != null && NullSafeOps.safeListSize(messageList) > 0;
    }

    /**
     * These two setters write sendDelay and ntpTime, the fields behind getLocalLastSendDelay and
     * getServerTime.
     */
    public void setLocalLastSendDelay(long delay) {
        sendDelay = delay;
    }

    public void setServerTime(long ntp) {
        ntpTime = ntp;
    }
}
