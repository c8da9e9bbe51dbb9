/*
 * Holds SampleInfo, which carries the MediaCodec.BufferInfo that muxer writes read.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

import android.media.MediaCodec;

/**
 * 每路码流的数据和对应的流信息
 */

public interface MuxerSamples {
    class SampleInfo {
        public MediaCodec.BufferInfo info;
    }
}
