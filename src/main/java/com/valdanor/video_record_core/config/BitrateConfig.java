/*
 * Bitrate table parsed by Gson from two parallel JSON lists, where the key at index i names the
 * bitrate at the same index; getBitrate builds a key from the codec choices and looks it up.
 */
package com.valdanor.video_record_core.config;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.ArrayList;
import java.util.List;

public class BitrateConfig {
    @SerializedName("configKey")
    private List<String> configKeys = new ArrayList<>();

    @SerializedName("bitrate")
    private List<Integer> bitrates = new ArrayList<>();


    public int getBitrate(boolean isCodecSoft, boolean is1080, boolean isHevc) {

        // A null, empty or mismatched pair of lists yields 0, which EncodeParamResolver treats as
        // "no configured bitrate"; equal sizes make every configKeys index valid in bitrates.
        if (configKeys == null || NullSafeOps.size(configKeys) == 0 || bitrates == null || NullSafeOps.size(bitrates) == 0
                || NullSafeOps.size(configKeys) != NullSafeOps.size(bitrates)) {
            return 0;
        }
        // The key has the form codec_resolution_standard; for example, software, not 1080p, HEVC
        // gives "soft_720p_h265".
        StringBuilder key = new StringBuilder();
        if (isCodecSoft) {
            key.append("soft_");
        } else {
            key.append("hw_");
        }

        if (is1080) {
            key.append("1080p_");
        } else {
            key.append("720p_");
        }

        if (isHevc) {
            key.append("h265");
        } else {
            key.append("h264");
        }

        // indexOf returns the first match, so with duplicate keys the first bitrate wins; an
        // absent key gives -1 and falls through to 0.
        int index = configKeys.indexOf(key.toString());
        if (index >= 0 && index < NullSafeOps.size(configKeys)) {
            return UnboxGuard.unboxInt(NullSafeOps.getAt(bitrates, index));
        }
        return 0;
    }
}
