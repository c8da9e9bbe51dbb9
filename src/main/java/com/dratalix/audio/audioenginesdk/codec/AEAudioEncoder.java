/*
 * Abstract audio encoder with a static factory. Callers pick an EncoderType and get an encoder
 * back. They call create with rate, channels, bitrate and a listener, feed PCM frames through
 * encode, and finish with releaseEncoder.
 */
package com.dratalix.audio.audioenginesdk.codec;

import com.dratalix.audio.audioenginesdk.base.FrameBuffer;
import com.valdanor.core.log.Logger;
import com.valdanor.fdkaac.FdkAAC;

public abstract class AEAudioEncoder {
    private static final String TAG = "audio_engine_aeEn";

    public enum EncoderType {
        ENCODER_TYPE_Fdk_Aac, ENCODER_TYPE_Media_Codec,
    }

    public abstract int create(int samplerate, int channels, int bitrate, AVEncodedFrameListener frameListener);

    public abstract int encode(FrameBuffer buffer);

    public abstract int releaseEncoder();

    public abstract boolean isReady();

    /**
     * Any type other than ENCODER_TYPE_Fdk_Aac falls through to the MediaCodec encoder, and a null
     * type throws NullPointerException at the switch.
     */
    public static AEAudioEncoder createEncoder(EncoderType encoderType) {
        AEAudioEncoder audioEncoder = null;
        switch (encoderType) {
            case ENCODER_TYPE_Fdk_Aac:
                audioEncoder = new AudioFdkAACEncoder();
                break;
            case ENCODER_TYPE_Media_Codec:
            default:
                audioEncoder = new AEEncoderMediaCodec();
                break;
        }
        Logger.i(TAG, "type:" + encoderType);
        return audioEncoder;
    }

    public static void triggerFdkAacSoDownLoad() {
        FdkAAC.triggerDownloadLib();
        Logger.i(TAG, "triggerDownloadLib");
    }
}
