/*
 * Contract for a frame detector: detect maps a VideoFrame to a DetectOutput, and the algorithm
 * type can be set or configured with an enable flag.
 */
package com.valdanor.pdd_av_foundation.androidcamera.detector;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.DetectOutput;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;

public interface IDetector {
    DetectOutput detect(VideoFrame videoFrame);

    @interface AlgoType {
    }

    void configure(int algoType, boolean enable);

    void setAlgoType(int algoType);
}
