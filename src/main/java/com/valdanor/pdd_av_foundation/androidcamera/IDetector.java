/*
 * Declares a detector contract: callers choose or toggle algorithm types tagged by the AlgoType
 * annotation, then pass each VideoFrame to detect to get a DetectOutput.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.DetectOutput;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;

public interface IDetector {

    // 设置算法类型
    void setAlgoType(@AlgoType int algoType);

    // 设置某种算法是否开启
    void setAlgoEnabled(@AlgoType int algoType, boolean isEnabled);

    // 检测接口
    DetectOutput detect(VideoFrame input);

    @interface AlgoType {
    }
}
