/*
 * Wraps a NativeAudioMediaCodecEncoder to turn PCM frames into AAC packets, with a codec config
 * frame sent ahead of the data. create only stores an AudioEncodeConfig. start builds two reusable
 * direct buffers, registers an output callback and initializes the native encoder, and encode
 * marks the stream as started and passes frames on. Once encoding has started, the callback sends
 * a config frame first whenever one is pending, then each data frame, to the Java listener and to
 * native code when a handler is set. releaseEncoder resets the shared flags so the next start
 * repeats this cycle.
 */
package com.dratalix.audio.audioenginesdk.codec;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.dratalix.audio.audioenginesdk.base.FrameBuffer;
import com.valdanor.core.log.Logger;

import java.nio.ByteBuffer;

public class AEAudioMediaCodecEncoder implements AudioEncoderInterface {
    private final String TAG = "audio_engine_AudioMediaCodec";

    private NativeAudioMediaCodecEncoder mMediaCodecAudioEncoder;
    private boolean mIsInited = false;
    private AVEncodedFrameListener mAVEncodedFrameListener;
    private AudioEncodeConfig mAudioEncodeConfig;

    /**
     * Lock object for the start and config flags; encode and releaseEncoder change them while
     * holding it and then call notifyAll.
     */
    private Object mSync = new Object();
    /**
     * Starts true so the first output after start is preceded by a config frame; it is set again
     * whenever MediaCodec emits a config buffer and on release.
     */
    private boolean mIsNeededSendConfig = true;
    /**
     * The callback drops all output while this is false; encode sets it and releaseEncoder clears
     * it.
     */
    private boolean mIsStartEncode = false;
    /**
     * Native handle; while it is zero, encoded frames go only to the Java listener and
     * JNIOnEncodeData is skipped.
     */
    private long mCallbackHandler= 0;

    public void setCallbackHandler(long callbackHandler) {
        this.mCallbackHandler = callbackHandler;
    }

    /**
     * Used only to log every 1000th input and output frame.
     */
    private int mInputCount = 0;
    private int mOutCount = 0;

    private native void JNIOnEncodeData(ByteBuffer data_size, int out_size, long duration, boolean keyFrame,
                                        long callbackHandler);

    public AEAudioMediaCodecEncoder() {
        Logger.i(TAG, "create media codec constructor");
        mMediaCodecAudioEncoder = new NativeAudioMediaCodecEncoder();
    }

    /**
     * Copies bufferInfo.size bytes, starting at bufferInfo.offset, from the array behind the
     * encoded data into frame. It then stamps pts, dts, codec 1 and the configured rate and
     * channels. The encoded ByteBuffer must be array-backed or array() throws, and the bytes must
     * fit frame's capacity or put throws BufferOverflowException.
     */
    private void __copyMCEncodedFrame2FrameBuffer(EncodedAudioFrame encodedAudioFrame, MediaCodec.BufferInfo bufferInfo,
                                                  FrameBuffer frame) {
        frame.data.rewind();
        ByteBuffer encodedData = encodedAudioFrame.getEncodedData();
        frame.data.rewind();
        frame.data.put(encodedData.array(), bufferInfo.offset, bufferInfo.size);
        frame.data_size = bufferInfo.size;
        frame.metainfo.pts = encodedAudioFrame.getPts();
        frame.metainfo.dts = encodedAudioFrame.getDts();
        frame.metainfo.getAudio().codec = 1;
        frame.metainfo.getAudio().sample_rate = mAudioEncodeConfig.getAudioSampleRate();
        frame.metainfo.getAudio().nb_channels = mAudioEncodeConfig.getChannelCount();
        frame.pts = encodedAudioFrame.getPts();
    }

    /**
     * Maps each listed sample rate to a 4-bit index, from 96000 giving 0 down to 7350 giving 12;
     * any other rate, such as 44000, gives 0xf.
     */
    private int getAudioSampleRateIndex(int sampleRate) {
        switch (sampleRate) {
            case 96000:
                return 0x0;
            case 88200:
                return 0x1;
            case 64000:
                return 0x2;
            case 48000:
                return 0x3;
            case 44100:
                return 0x4;
            case 32000:
                return 0x5;
            case 24000:
                return 0x6;
            case 22050:
                return 0x7;
            case 16000:
                return 0x8;
            case 12000:
                return 0x9;
            case 11025:
                return 0xa;
            case 8000:
                return 0xb;
            case 7350:
                return 0xc;
            default:
                return 0xf;
        }
    }

    /**
     * Writes a two-byte config at position 0 and leaves the position at 2. The top five bits of
     * byte 0 come from 0x10, the 4-bit rate index spans the low three bits of byte 0 and the top
     * bit of byte 1, and the channel count fills bits 6 to 3 of byte 1. For 44100 Hz stereo, index
     * 4 gives 0x10 | 2 = 0x12 and (0 << 7) | (2 << 3) = 0x10.
     */
    private void writeFirstAudioTag(ByteBuffer byteBuffer, int sampleRate, int channelCount) {
        byte[] audioTag = new byte[2];
        int sampleRateIndex = getAudioSampleRateIndex(sampleRate);

        audioTag[0] = (byte) (0x10 | ((sampleRateIndex >> 1) & 0x7));
        audioTag[1] = (byte) ((sampleRateIndex & 0x1) << 7 | ((channelCount & 0xF) << 3));
        byteBuffer.rewind();
        byteBuffer.put(audioTag);
    }

    /**
     * Only records the settings and always returns 0; the native encoder is not touched until
     * start. Any count of 2 or more selects the stereo input mask, so 6 channels store
     * CHANNEL_IN_STEREO alongside the count 6.
     */
    @Override
    public int create(int samplerate, int channels, int bitrate) {
        Logger.i(TAG, "create sr:" + samplerate + ", ch:" + channels + ",bitrate:" + bitrate);

        int encodeBytes = channels >= 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        mAudioEncodeConfig = new AudioEncodeConfig(samplerate, channels, encodeBytes, bitrate);

        return 0;
    }

    /**
     * Releases through releaseEncoder and returns its result, which is always 0.
     */
    @Override
    public int destroy() {
        Logger.i(TAG, "destory");
        int ret = releaseEncoder();
        mIsInited = false;
        return ret;
    }

    /**
     * Counts every call, rejected ones included, then returns -1 for an empty or null buffer or a
     * missing native encoder. The first accepted frame sets mIsStartEncode, so the callback begins
     * forwarding output. PCM goes out as 16-bit with the frame's rate, channels and metainfo.pts
     * rather than buffer.pts.
     */
    @Override
    public int encode(FrameBuffer buffer) {
        mInputCount++;
        if (mInputCount%1000 == 0) {
            Logger.i(TAG, "mInputCount input count:" + mInputCount);
        }
        if (buffer.data_size == 0 || buffer.data == null || mMediaCodecAudioEncoder == null) {
            Logger.i(TAG, "error fb data size 0");
            return -1;
        }

        synchronized (mSync) {
            if (!mIsStartEncode) {
                mIsStartEncode = true;
                Logger.i(TAG, "start encoder");
            }
            mSync.notifyAll();
        }

        AudioFrame audioFrame = new AudioFrame(buffer.data, buffer.data_size, buffer.metainfo.getAudio().sample_rate,
                buffer.metainfo.getAudio().nb_channels, AudioFormat.ENCODING_PCM_16BIT, buffer.metainfo.pts);
        return mMediaCodecAudioEncoder.encode(audioFrame);
    }
    /**
     * Raw 16-bit PCM path: not counted, sample rate and channel count are passed as 0, and an
     * empty array is not rejected.
     */
    public int encode(byte[] buffer, long pts) {
        if (buffer == null || mMediaCodecAudioEncoder == null) {
            return -1;
        }
        synchronized (mSync) {
            if (!mIsStartEncode) {
                mIsStartEncode = true;
                Logger.i(TAG, "start encoder");
            }
            mSync.notifyAll();
        }

        AudioFrame audioFrame = new AudioFrame(ByteBuffer.wrap(buffer), buffer.length, 0, 0, AudioFormat.ENCODING_PCM_16BIT, pts);
        return mMediaCodecAudioEncoder.encode(audioFrame);
    }

    /**
     * No-op that reports success.
     */
    @Override
    public int flushEncoder() {
        return 0;
    }

    /**
     * Releases and then starts again with the stored config. That re-registers the callback,
     * reallocates both buffers and re-arms the config frame; it returns start's result.
     */
    @Override
    public int refreshEncoder() {
        Logger.i(TAG, "refresh encoder");
        releaseEncoder();
        return start();
    }

    /**
     * Releases the native encoder without flushing. Under the lock it then clears the started and
     * initialized flags and re-arms the config frame, so output is dropped until the next encode
     * and start can run again. Always returns 0.
     */
    @Override
    public int releaseEncoder() {
        Logger.i(TAG, "release encoder");
        if (mMediaCodecAudioEncoder != null) {
            mMediaCodecAudioEncoder.release(false);
        }
        synchronized (mSync) {
            mIsStartEncode = false;
            mIsNeededSendConfig = true;
            mIsInited = false;
            mSync.notifyAll();
        }
        return 0;
    }

    /**
     * Takes effect on the next callback. A null listener stops Java delivery while native delivery
     * through mCallbackHandler continues.
     */
    @Override
    public int setEncoderListener(AVEncodedFrameListener frameListener) {
        this.mAVEncodedFrameListener = frameListener;
        return 0;
    }

    /**
     * Returns -1 without doing anything when already initialized or when create was not called.
     * Otherwise it returns initEncode's result, and only 0 marks the encoder as initialized.
     */
    @Override
    public int start() {
        Logger.i(TAG, "start");
        int ret = -1;
        if (mIsInited == false && mAudioEncodeConfig != null) {
            final FrameBuffer frameBuffer = new FrameBuffer();
            frameBuffer.metainfo = new com.dratalix.audio.audioenginesdk.base.MetaInfo(new AudioInfo());
            // Capacity is channels * 1024 * 2 bytes, which is 4096 for stereo, so each encoded
            // packet must fit in it.
            frameBuffer.data =
                    ByteBuffer.allocateDirect(mAudioEncodeConfig.getChannelCount() * 1024 * 2);
            final FrameBuffer codecFrameBuffer = new FrameBuffer();
            codecFrameBuffer.type = 3;
            codecFrameBuffer.metainfo = new com.dratalix.audio.audioenginesdk.base.MetaInfo(new AudioInfo());
            codecFrameBuffer.metainfo.flag = AVPacketFlags.CODEC_CONFIFG;
            // Ten bytes hold the two-byte config written below until MediaCodec supplies its own,
            // which must also fit in ten bytes.
            codecFrameBuffer.data = ByteBuffer.allocateDirect(10);
            codecFrameBuffer.data_size = 2;
            codecFrameBuffer.metainfo.getAudio().codec = 1;
            codecFrameBuffer.metainfo.getAudio().sample_rate = mAudioEncodeConfig.getAudioSampleRate();
            codecFrameBuffer.metainfo.getAudio().nb_channels = mAudioEncodeConfig.getChannelCount();
            // *****************************
            // 创建ASC
            // *****************************

            writeFirstAudioTag(codecFrameBuffer.data, mAudioEncodeConfig.getAudioSampleRate(),
                    mAudioEncodeConfig.getChannelCount());
            Logger.i(TAG, "create asc sr:" + mAudioEncodeConfig.getAudioSampleRate() + ",ch:" + mAudioEncodeConfig.getChannelCount());

            // Both buffers are captured and reused for every callback, so listeners and native
            // code must copy what they need before returning.
            mMediaCodecAudioEncoder.registerEncodedAudioFrameCallback(new EncodedAudioCallback() {
                @Override
                public void onEncodedAudioFrame(EncodedAudioFrame encodedAudioFrame) {

                    MediaCodec.BufferInfo bufferInfo = (MediaCodec.BufferInfo) encodedAudioFrame.getExtendInformation();
                    // A config buffer replaces the stored config and re-arms mIsNeededSendConfig;
                    // it is never sent as a data frame.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Logger.i(TAG, "is codec config");
                        __copyMCEncodedFrame2FrameBuffer(encodedAudioFrame, bufferInfo, codecFrameBuffer);
                        codecFrameBuffer.type = 3;
                        codecFrameBuffer.metainfo.flag = AVPacketFlags.CODEC_CONFIFG;
                        // Config frames carry the elapsed-realtime clock in nanoseconds as both
                        // pts and dts, not an encoder timestamp, and are restamped when sent.
                        codecFrameBuffer.metainfo.pts = SystemClock.elapsedRealtimeNanos();
                        codecFrameBuffer.metainfo.dts = codecFrameBuffer.metainfo.pts;
                        mIsNeededSendConfig = true;
                    } else {
                        // 构造需要传递的Frame Buffer
                        __copyMCEncodedFrame2FrameBuffer(encodedAudioFrame, bufferInfo, frameBuffer);
                        frameBuffer.type = 3;
                    }

                    // Nothing is sent or counted until encode has run since the last start or
                    // release.
                    if (mIsStartEncode) {
                        if (mIsNeededSendConfig) {
                            Logger.i(TAG, "mIsNeededSendConfig");
                            mIsNeededSendConfig = false;
                            codecFrameBuffer.metainfo.pts = SystemClock.elapsedRealtimeNanos();
                            codecFrameBuffer.metainfo.dts = codecFrameBuffer.metainfo.pts;
                            if (mAVEncodedFrameListener != null) {
                                mAVEncodedFrameListener.onData(codecFrameBuffer, true);
                            }
                            if (mCallbackHandler != 0) {
                                JNIOnEncodeData(codecFrameBuffer.data, codecFrameBuffer.data_size, codecFrameBuffer.metainfo.pts, true, mCallbackHandler);
                            }
                            // Rewinding puts the reused buffer back at position 0 once consumers
                            // have read it.
                            codecFrameBuffer.data.rewind();
                            // When the triggering buffer was itself a config, only the config goes
                            // out; otherwise the data frame follows it in the same callback.
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                if (mAVEncodedFrameListener != null) {
                                    mAVEncodedFrameListener.onData(frameBuffer, false);
                                }

                                if (mCallbackHandler != 0) {
                                    JNIOnEncodeData(frameBuffer.data, frameBuffer.data_size, frameBuffer.metainfo.pts, false, mCallbackHandler);
                                }
                                frameBuffer.data.rewind();
                            }
                        } else {
                            if (mAVEncodedFrameListener != null) {
                                mAVEncodedFrameListener.onData(frameBuffer, false);
                            }

                            if (mCallbackHandler != 0) {
                                JNIOnEncodeData(frameBuffer.data, frameBuffer.data_size, frameBuffer.metainfo.pts, false, mCallbackHandler);
                            }
                            frameBuffer.data.rewind();
                        }
                        // Counts callbacks that sent something, including config-only ones.
                        mOutCount++;
                        if (mOutCount % 1000 == 0) {
                            Logger.i(TAG, "mOutCount:" + mOutCount + ",start:" + mIsStartEncode +
                                    ",listener:" + mAVEncodedFrameListener);
                        }
                    }
                }

                // Format changes are ignored; the config comes from config-flagged buffers
                // instead.
                @Override
                public void onEncodedReady(MediaFormat mediaFormat) {

                }
            });
            ret = mMediaCodecAudioEncoder.initEncode(mAudioEncodeConfig);
            if (ret == 0) {
                mIsInited = true;
            }
        }
        return ret;
    }

    /**
     * Same as releaseEncoder.
     */
    @Override
    public int stop() {
        Logger.i(TAG, "stop");
        return releaseEncoder();
    }
}
