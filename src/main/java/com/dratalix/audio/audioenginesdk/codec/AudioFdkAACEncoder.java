/*
 * Encodes PCM to AAC through native FDK AAC calls. isReady fetches a library handle once, and
 * create builds a per-stream encoder handle from it and stores the listener. encode passes frames
 * to native code, and encodedData hands encoded bytes to the listener through one reused direct
 * buffer.
 */
package com.dratalix.audio.audioenginesdk.codec;

import com.dratalix.audio.audioenginesdk.base.FrameBuffer;
import com.valdanor.core.log.Logger;
import com.valdanor.fdkaac.FdkAAC;

import java.nio.ByteBuffer;

public class AudioFdkAACEncoder extends AEAudioEncoder {
    private static final String TAG = "audio_engine_fdkaac";

    /**
     * Library-level handle from FdkAAC, cached once non-zero and passed to every JNICreate.
     */
    private long encoderStructHandler;
    /**
     * Per-stream encoder handle; zero means none exists.
     */
    private long encoderHandler;

    private native long JNICreate(int audioSampleRate, int channelCount, int bitRate, long encoderHandler);

    private native int JNIReleaseEncoder(long encoderHandler);

    private native int JNIEncoderData(long encoderHandler, ByteBuffer data, int dataLen, long pts);

    private AVEncodedFrameListener frameListener = null;

    private FrameBuffer callbackBuffer = null;
    /**
     * Starts at 2048 and only ever grows.
     */
    private int callbackBufferSize = 2048;

    /**
     * Drops the data when no listener is set. The same buffer is reused, so the listener must copy
     * before returning. A 3000-byte packet replaces the 2048-byte buffer with a 3000-byte one,
     * which smaller later packets reuse. pts is set on callbackBuffer.pts, and metainfo is left
     * unset.
     */
    public void encodedData(byte[] data, int len, boolean isConfig, long pts) {
        if (frameListener != null) {
            if (callbackBuffer == null) {
                callbackBuffer = new FrameBuffer();
                callbackBuffer.type = 3;
                callbackBuffer.data = ByteBuffer.allocateDirect(callbackBufferSize);
            }
            if (len > callbackBufferSize) {
                callbackBufferSize = len;
                callbackBuffer.data = ByteBuffer.allocateDirect(len);
                Logger.i(TAG, "length > callbackBufferSize:" + len);
            }
            callbackBuffer.data.clear();
            callbackBuffer.data.put(data, 0, len);
            callbackBuffer.data_size = len;
            callbackBuffer.pts = pts;
            frameListener.onData(callbackBuffer, isConfig);
        }
    }

    /**
     * Returns -1 if the library handle cannot be obtained or JNICreate returns 0. An existing
     * encoder is released first, so repeat calls replace it, and the listener is stored even when
     * creation fails.
     */
    @Override
    public int create(int samplerate, int channels, int bitrate, AVEncodedFrameListener frameListener) {
        Logger.i(TAG, "this:" + this);
        if (!isReady()) {
            return -1;
        }

        if (encoderHandler != 0) {
            JNIReleaseEncoder(encoderHandler);
        }

        encoderHandler = JNICreate(samplerate, channels, bitrate, encoderStructHandler);
        this.frameListener = frameListener;
        Logger.i(TAG, "sm:" + samplerate + ",ch:" + channels + ",bt:" + bitrate + ",handler:" + encoderHandler +
                ",listener:" + frameListener);
        if (encoderHandler == 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Passes buffer.pts rather than metainfo.pts and returns the native result unchanged, with no
     * checks on the buffer.
     */
    @Override
    public int encode(FrameBuffer buffer) {
        int ret = JNIEncoderData(encoderHandler, buffer.data, buffer.data_size, buffer.pts);
        return ret;
    }

    /**
     * A zero handle is not cached, so each call retries FdkAAC.getEncoderHandle until it gets one.
     */
    @Override
    public boolean isReady() {
        if (encoderStructHandler != 0) {
            return true;
        }
        encoderStructHandler = FdkAAC.getEncoderHandle(1);
        Logger.i(TAG, "encoderStructHandler:" + encoderStructHandler);
        if (encoderStructHandler == 0) {
            return false;
        }
        return true;
    }

    /**
     * Calls the native release even when no encoder exists, and always returns 0.
     */
    @Override
    public int releaseEncoder() {
        JNIReleaseEncoder(encoderHandler);
        encoderHandler = 0;
        Logger.i(TAG, "release");
        return 0;
    }
}
