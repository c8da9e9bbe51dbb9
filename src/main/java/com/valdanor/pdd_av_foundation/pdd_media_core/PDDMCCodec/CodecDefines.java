package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCCodec;

/**
 * Constants shared with the native muxer and codecs.
 */
public class CodecDefines {

    /**
     * PCM sample layouts, in the order of FFmpeg's AVSampleFormat, so ordinal() is the value the
     * native side expects (AV_SAMPLE_FMT_S16 is 1).
     */
    public enum SampleFormat {
        AV_SAMPLE_FMT_U8,
        AV_SAMPLE_FMT_S16,
        AV_SAMPLE_FMT_S32,
        AV_SAMPLE_FMT_FLT,
        AV_SAMPLE_FMT_DBL,
        AV_SAMPLE_FMT_U8P,
        AV_SAMPLE_FMT_S16P,
        AV_SAMPLE_FMT_S32P,
        AV_SAMPLE_FMT_FLTP,
        AV_SAMPLE_FMT_DBLP,
        AV_SAMPLE_FMT_S64,
        AV_SAMPLE_FMT_S64P
    }
}
