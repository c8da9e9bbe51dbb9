/*
 * Groups integer ids for codec and encoder types and string keys for video and audio encoder
 * settings, plus a width and height holder. The inner constant classes are non-static, but their
 * static constants are read without any instance, as AVCodecUtils.AVCodeType.AAC.
 */
package com.dratalix.audio.audioenginesdk.base;

public class AVCodecUtils {

    /**
     * Static, so it can be created without an AVCodecUtils instance.
     */
    public static class Resolution {
        public int width;
        public int height;
    }

    /**
     * Sequential codec ids, with 0 for none.
     */
    public class AVCodeType {
        public static final int NONE = 0;
        public static final int AAC = 1;
        public static final int AVC = 2;
        public static final int HEVC = 3;
    }

    public class AVEncoderType {
        public static final int MediaCodec = 0;
        public static final int FdkAAC = 1;
        public static final int X264 = 2;
    }

    /**
     * Key names used to label video encoder settings.
     */
    public class VideoEncoderKey {
        public static final String Width = "kKeyResolutionWidth";
        public static final String Height = "kKeyResolutionHeight";
        public static final String Fps = "kKeyVideoEncodeFPS";
        public static final String Bitrate = "kKeyVideoEncodeBitrate";
        public static final String Gop = "kKeyVideoEncodeGop";
        // 是否使用软编码
        public static final String UseSW = "kKeyVideoEncodeUseSW";
        public static final String EnableBFrame = "kKeyEnableBFrame";
        public static final String LinkMode = "kKeyVideoEncodeLinkMode";
        public static final String CodecType = "kKeyVideoCodecType";
        public static final String Profile = "kKeyVideoProfile";
        public static final String DtsOffset = "kKeyVideoDTSOffset";
    }

    /**
     * Key names used to label audio encoder settings.
     */
    public class AudioEncodeKey {
        public static final String CodecType = "kKeyAudioEncodeCodecType";
        public static final String EncoderType = "kKeyAudioEncoderType";
        public static final String SampleRate = "kKeyAudioOutputSampleRate";
        public static final String Channels = "kKeyAudioOutputNumberOfChannels";
        public static final String Bitrate = "kKeyAudioEncoderBitrate";
    }
}
