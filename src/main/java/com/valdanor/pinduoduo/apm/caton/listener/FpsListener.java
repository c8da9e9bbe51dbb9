package com.valdanor.pinduoduo.apm.caton.listener;

import com.valdanor.pinduoduo.apm.caton.FpsAndDropFrameInfo;

import java.util.Map;

/**
 * Hears of each frame-rate and dropped-frame sample, and adds its own data to the frame report.
 */
public interface FpsListener {

    void onFpsAndDropFrame(FpsAndDropFrameInfo info);

    /** Data added to the frame report; null adds nothing. */
    default Map<String, String> getOtherData() {
        return null;
    }
}
