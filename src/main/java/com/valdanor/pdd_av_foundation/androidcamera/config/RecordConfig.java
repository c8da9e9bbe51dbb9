/*
 * Looks up a recording bitrate from two parallel JSON lists, where configKey.get(i) names the
 * encoder setup for bitrate.get(i).
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.ArrayList;
import java.util.List;

public class RecordConfig {
    @SerializedName("configKey")
    private List<String> configKey = new ArrayList<>();

    @SerializedName("bitrate")
    private List<Integer> bitrate = new ArrayList<>();

    /**
     * Builds the key from three flags in the order encoder_resolution_codec; for example false,
     * true, false gives "hw_1080p_h264". If configKey holds that key at index 2, the value at
     * bitrate index 2 is returned. The result is 0 when either list is null or empty, when their
     * sizes differ, or when the key is absent. With duplicate keys, indexOf picks the first match.
     */
    public int getBitrate(boolean isSoftEncoder,boolean isHighBitrate,boolean isH265) {

        if (configKey == null || NullSafeOps.safeListSize(configKey) == 0) {
            return 0;
        }
        if (bitrate == null || NullSafeOps.safeListSize(bitrate) == 0) {
            return 0;
        }

        if (NullSafeOps.safeListSize(configKey) != NullSafeOps.safeListSize(bitrate)) {
            return 0;
        }
        StringBuilder stringBuilder = new StringBuilder();
        if(isSoftEncoder){
            stringBuilder.append("soft_");
        }else {
            stringBuilder.append("hw_");
        }
        if(isHighBitrate){
            stringBuilder.append("1080p_");
        }else {
            stringBuilder.append("720p_");
        }
        if(isH265){
            stringBuilder.append("h265");
        }else {
            stringBuilder.append("h264");
        }
        String queryKey = stringBuilder.toString();
        int index = configKey.indexOf(queryKey);

        if (index < 0 || index >= NullSafeOps.safeListSize(configKey)) {
            return  0;
        }
        return UnboxGuard.unboxInteger(NullSafeOps.safeListGet(bitrate, index));
    }
}
