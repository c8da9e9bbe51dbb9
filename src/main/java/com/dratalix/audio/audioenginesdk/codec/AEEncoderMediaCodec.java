/*
 * Adapts AEAudioMediaCodecEncoder to the AEAudioEncoder API, and does nothing on Android versions
 * before JELLY_BEAN.
 */
package com.dratalix.audio.audioenginesdk.codec;

import android.os.Build;

import com.dratalix.audio.audioenginesdk.base.FrameBuffer;
import com.valdanor.core.log.Logger;

public class AEEncoderMediaCodec extends AEAudioEncoder {
    private AEAudioMediaCodecEncoder mediaCodecEncoder;

    private static final String TAG = "audio_engine_aEEM";


    public AEEncoderMediaCodec() {

    }

    /**
     * Builds, configures and starts the wrapper in one call, returning 0 even if start fails. On
     * older versions it returns -1 and the wrapper stays null, so encode and releaseEncoder then
     * return -1.
     */
    @Override
    public int create(int samplerate, int channels, int bitrate, AVEncodedFrameListener frameListener) {
        int ret = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mediaCodecEncoder = new AEAudioMediaCodecEncoder();
            mediaCodecEncoder.create(samplerate, channels, bitrate);
            mediaCodecEncoder.setEncoderListener(frameListener);
            mediaCodecEncoder.start();
            ret = 0;
        } else {
            Logger.e(TAG, "Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN");
        }
        return ret;
    }

    /**
     * Returns 0 whenever the wrapper exists, ignoring the wrapper's own -1 for empty frames.
     */
    @Override
    public int encode(FrameBuffer buffer) {
        if (mediaCodecEncoder == null) {
            Logger.i(TAG, "mediaCodecEncoder is null");
            return -1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mediaCodecEncoder.encode(buffer);
        }
        return 0;

    }

    /**
     * Always true; no readiness check is made.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Keeps the wrapper reference after release; a later create replaces it.
     */
    @Override
    public int releaseEncoder() {
        if (mediaCodecEncoder == null) {
            Logger.i(TAG, "mediaCodecEncoder is null");
            return -1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mediaCodecEncoder.stop();
            mediaCodecEncoder.releaseEncoder();
        }
        return 0;
    }
}
