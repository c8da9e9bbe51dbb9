/*
 * Plain data holders and integer constant sets for passing audio and video frames and mixing
 * settings, with no behavior beyond two constructors. Video frames carry pixels in a byte array, a
 * block of ByteBuffers or a texture id, and audio frames in a ByteBuffer or a byte array. Each
 * carries a timestamp and format ints. INativeFrameListener is the callback shape that receives
 * one audio or one video frame per call. All fields are public and mutable, so callers share and
 * change the objects directly.
 */
package com.dratalix.audio.audioenginesdk.stream;

import android.opengl.EGLContext;

import java.nio.ByteBuffer;

public class ImRtcBase
{
    /**
     * Settings bundle whose fields start at Java's defaults (zero, false, null); nothing here
     * checks or fills the values.
     */
    public static class MixBaseParam
    {
        public int mLinkLiveWidth;
        public int mLinkLiveHeight;
        public int mLinkLiveBps;
        public int mLinkLiveFps;
        public boolean mSupportHwAec;
        public int mSampleRate;
        public EGLContext mShareEglContext;
    }

    public static class LinkLiveModeType
    {
        public static final int MIX_AV_PUSH = 1;               //混流+音视频截屏+推流
        public static final int MIX_AV_NO_PUSH = 2;            //混流+音视频截屏+不推流
        public static final int MIX_AUDIO_PUSH = 3;            //混流+音频截屏+推流
        public static final int MIX_AUDIO_NO_PUSH = 4;         //混流+音频截屏+不推流
    }

    public static class MixAudioFrame
    {
        /**
         * Copies the whole source array, not just the offset and size window, so the frame owns
         * its bytes and later writes to the caller's array do not reach it. Offset and size are
         * stored unchanged and index into the copy. Example: a 4096-byte array with offset 1024
         * and size 2048 gives a 4096-byte copy with the same offset and size. A null array throws
         * NullPointerException at bytes.length.
         */
        public MixAudioFrame(byte[] bytes, int offset, int size, long timeStamp)
        {
            this.bytes = new byte[bytes.length];
            System.arraycopy(bytes, 0, this.bytes, 0, bytes.length);

            this.offset = offset;
            this.size = size;
            this.timeStamp = timeStamp;
        }

        public byte[] bytes;
        public int offset;
        public int size;
        public long timeStamp;
    }

    /**
     * A non-static inner class that holds only compile-time constants, so its values are read
     * through the class name without any enclosing instance; the same holds for the constant
     * classes below.
     */
    public class RtcAudioSampleRate {
        public static final int SAMPLE_RATE_16000 = 16000;
        public static final int SAMPLE_RATE_32000 = 32000;
        public static final int SAMPLE_RATE_44100 = 44100;
        public static final int SAMPLE_RATE_48000 = 48000;
    }

    public class RtcVideoBufferType {

        public static final int UNKNOWN = -1;

        public static final int BUFFER = 0;

        public static final int TEXTURE = 1;

    }

    public class RtcVideoPixelFormat {

        public static final int FORMAT_UNKNOWN = -1;

        public static final int FORMAT_I420 = 0;

        public static final int FORMAT_NV12 = 1;

        public static final int FORMAT_NV21 = 2;

        public static final int FORMAT_TEXTURE_2D = 3;

        public static final int FORMAT_TEXTURE_OES = 4;

    }

    public class RtcVideoRotation {

        public static final int ROTATION_0 = 0;

        public static final int ROTATION_90 = 90;

        public static final int ROTATION_180 = 180;

        public static final int ROTATION_270 = 270;

    }

    /**
     * Both arrays start null; nothing in this class allocates or sizes them.
     */
    public static class RtcVideoFrameBuffer {
        
        public static final int PLANOR_COUNT = 4;

        public ByteBuffer[] data_;

        public int[] lineSize_;
    }

    /**
     * The three pixel carriers (bufferByte_, buffer_, textureID_) start as null or 0, and nothing
     * here makes them exclusive.
     */
    public static class RtcVideoFrame {
        public int pixelFormat_;
        public int rotation_;
        public int bufferType_;
        public int width_;
        public int height_;
        public byte[] bufferByte_;                       // byte buffer
        public RtcVideoFrameBuffer buffer_;              // block buffer
        public int textureID_;
        public long timeStamp_;
        public float[] stMatrix;                         // for 2d texture and oes texture
        public Runnable runnable;                        // for release 2d texture or oes buffer
    }

    public static class RtcAudioFrame {

        /**
         * Keeps the ByteBuffer reference without copying and leaves bytes null, so users of this
         * form must read data_.
         */
        public RtcAudioFrame(ByteBuffer data, int size, int sampleRate, int channels, int audioFormat, long timeStamp) {
            this.data_ = data;
            this.size_ = size;
            this.sampleRate_ = sampleRate;
            this.channels_ = channels;
            this.audioFormat_ = audioFormat;
            this.timeStamp_ = timeStamp;
        }

        /**
         * Stores the array reference itself, not a copy, and leaves data_ null; size_ is kept
         * apart from data.length and need not match it.
         */
        public RtcAudioFrame(byte[] data, int size, int sampleRate, int channels, int audioFormat, long timeStamp) {
            this.bytes = data;
            this.size_ = size;
            this.sampleRate_ = sampleRate;
            this.channels_ = channels;
            this.audioFormat_ = audioFormat;
            this.timeStamp_ = timeStamp;
        }

        public ByteBuffer data_;
        public byte[] bytes;
        public int size_;
        public int sampleRate_;
        public int channels_;
        public int audioFormat_;
        public long timeStamp_;
    }

    /**
     * Callback with one method per media kind; each call hands over a single frame object.
     */
    public interface INativeFrameListener {
        void onNativeAudioFrame(RtcAudioFrame audioFrame);
        void onNativeVideoFrame(RtcVideoFrame videoFrame);
    }
}
