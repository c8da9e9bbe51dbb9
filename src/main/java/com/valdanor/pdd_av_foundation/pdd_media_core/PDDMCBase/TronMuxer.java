/*
 * Wraps a native muxer behind a handle, with a state counter that enforces the call order. The
 * constructor loads the native libraries and sets state 1 if native init returns a nonzero handle;
 * start moves the state to 2, and writeSample accepts samples only in state 2. addTrack forwards
 * the track format to native code and returns fixed indices, 1 for audio and 2 for video, which
 * callers must pass back to writeSample. Each written sample is copied into a fresh array, and its
 * timestamp is converted to milliseconds relative to the first sample of its track. A shared lock
 * serialises addTrack and writeSample.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

import android.media.MediaFormat;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCCodec.CodecDefines;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 封装复合muxer
 * 流程
 * add track
 * start
 * write
 * stop
 */

public class TronMuxer implements MuxerSamples {
    private long handle = 0L;
    /**
     * Fixed indices returned by addTrack; writeSample routes samples by comparing against them.
     */
    private int audioTrackIndex = 1, videoTrackIndex = 2;
    /**
     * Read only when a video track is added, so setRotation must be called before addTrack to take
     * effect.
     */
    private int rotation;
    /**
     * Guards addTrack and writeSample so track setup and sample copying do not interleave.
     */
    private final Object lock = new Object();
    /**
     * Kept from the last audio format that carried csd-0.
     */
    private ByteBuffer csd0Buffer;
    private String outputPath = "";
    /**
     * Millisecond bases subtracted from each track's sample times.
     */
    private long firstAudioTimestamp;
    private long firstVideoTimestamp;
    /**
     * 0 until native init succeeds, 1 once a handle exists, 2 after a successful start; stop
     * leaves it unchanged.
     */
    private AtomicInteger state = new AtomicInteger();

    /**
     * If the libraries fail to load or init returns 0, the state stays 0, and start, stop and
     * writeSample then return without effect.
     */
    public TronMuxer(String format, int flags, String outputPath) {
        this.outputPath = outputPath;

        // The return value of loadTronLib is ignored; isTronAvLoaded is the check that decides
        // whether init runs.
        TronApi.loadTronLib();
        if (TronApi.isTronAvLoaded()) {
            handle = _init(format, flags);
            if (handle != 0L) {
                state.set(1);
            }
        }
    }

    public void setRotation(int degree) {
        // Only right angles are accepted; any other value throws before the field changes.
        if (degree != 0 && degree != 90 && degree != 180 && degree != 270) {
            throw new IllegalArgumentException("Unsupported angle: " + degree);
        }
        rotation = degree;
    }

    public void start() {
        // Ignored unless initialised and not yet started, so a second start call does nothing.
        if (state.get() != 1) {
            return;
        }

        // A negative native result throws and leaves the state at 1.
        int ret = _start(handle, outputPath);
        if (ret < 0) {
            throw new IllegalStateException("TronMuxer start ret: " + ret);
        } else {
            state.set(2);
            // Long.MIN_VALUE means no first timestamp yet, so the first sample of each track after start
            // becomes its base.
            firstAudioTimestamp = firstVideoTimestamp = Long.MIN_VALUE;
        }
    }

    public void stop() {
        // Runs in state 1 or 2, so stop is allowed even when start was never called; a negative
        // native result throws.
        if (state.get() != 1 && state.get() != 2) {
            return;
        }

        int ret = _stop(handle);
        if (ret < 0) {
            throw new IllegalStateException("TronMuxer stop ret: " + ret);
        }
    }

    public int addTrack(MediaFormat format) {
        synchronized (lock) {
            // Audio is chosen by an audio/ mime prefix; every other format, including one without
            // a mime, is treated as video.
            if (isAudioFormat(format)) {
                if (format.containsKey("csd-0")) {
                    csd0Buffer = format.getByteBuffer("csd-0");
                    Logger.i("TronMuxer", "get audio csd-0: " + csd0Buffer);
                    // array() needs a heap buffer with an accessible backing array, and the whole
                    // backing array is passed. bitrate, channel-count and sample-rate are read
                    // with getInteger directly, so the format must contain all three.
                    byte[] csd0 = csd0Buffer.array();
                    _addAudioTrack(handle, 0, CodecDefines.SampleFormat.AV_SAMPLE_FMT_S16.ordinal(),
                            format.getInteger("bitrate"), format.getInteger("channel-count"), format.getInteger("sample-rate"),
                            csd0, csd0.length);
                } else {
                    _addAudioTrack(handle, 0, CodecDefines.SampleFormat.AV_SAMPLE_FMT_S16.ordinal(),
                            format.getInteger("bitrate"), format.getInteger("channel-count"), format.getInteger("sample-rate"),
                            null, 0);
                }
                return audioTrackIndex;
            } else {
                byte[] csd = null;
                int csdSize = 0;
                // Video codec config is sent only when both csd-0 and csd-1 are present, joined in
                // that order; otherwise null with size 0 is passed.
                if (format.containsKey("csd-0") && format.containsKey("csd-1")) {
                    ByteBuffer csd0Buffer = format.getByteBuffer("csd-0");
                    ByteBuffer csd1Buffer = format.getByteBuffer("csd-1");
                    if (csd0Buffer != null && csd1Buffer != null) {
                        // put copies each buffer's remaining bytes and advances its position, so
                        // the format's buffers are consumed here. Example: a 20-byte csd-0 and an
                        // 8-byte csd-1, both at position 0, give a 28-byte array.
                        ByteBuffer buffer = ByteBuffer.allocate(csd0Buffer.capacity() + csd1Buffer.capacity());
                        buffer.put(csd0Buffer).put(csd1Buffer);
                        csd = buffer.array();
                        csdSize = csd.length;
                    }
                }
                // Optional keys fall back through getIntOrDefault: bitrate 0, frame-rate 30,
                // i-frame-interval 0, has-b-frame 0. width and height are read directly and must
                // be present.
                _addVideoTrack(handle, 0, getIntOrDefault(format, "bitrate", 0), format.getInteger("width"), format.getInteger("height"),
                        getIntOrDefault(format, "frame-rate", 30), getIntOrDefault(format, "i-frame-interval", 0),
                        getIntOrDefault(format, "has-b-frame", 0), 0, rotation, csd, csdSize);
                return videoTrackIndex;
            }
        }
    }

    public int writeSample(int index, ByteBuffer buffer, SampleInfo info) {
        // Samples before start or after a failed init return -1 without copying.
        if (state.get() != 2) {
            return -1;
        }

        if (info.info == null) {
            return -1;
        }

        synchronized (lock) {
            // The check reads absolute indices 1 to 3 of the buffer, regardless of info.offset,
            // and needs a limit above 4.
            if (isPaddingPrefix(buffer)) {
                // When bytes 1 to 3 are zero, the first four bytes are skipped and size is
                // reduced to match.
                info.info.offset += 4;
                info.info.size -= 4;
            }
            // After the adjustment, size is the number of bytes copied; e.g. a sample at offset 0
            // with size 1000 and a zero prefix becomes offset 4, size 996.
            int remaining = info.info.size;
            Logger.i("TronMuxer","offset %d size %d ",buffer.position(),info.info.size);
            byte[] dataArray = new byte[remaining];
            // Direct buffers have no accessible array, so they are read through position, which
            // moves the caller's buffer; heap buffers are copied from the backing array at offset.
            if (buffer.isDirect()) {
                buffer.position(info.info.offset);
                // For direct buffers this reads size bytes starting at offset into an array of
                // length size.
                buffer.get(dataArray, 0, remaining);
            } else {
                System.arraycopy(buffer.array(), info.info.offset, dataArray, 0, remaining);
            }
            // Samples whose index matches neither track are copied but not written, and still
            // return 0.
            if (index == videoTrackIndex) {
                if (firstVideoTimestamp == Long.MIN_VALUE) {
                    Logger.i("TronMuxer", "mFirstVideoTimestamps:" + info.info.presentationTimeUs);
                    // Timestamps are turned from microseconds to milliseconds and made relative to
                    // the first sample.
                    firstVideoTimestamp = info.info.presentationTimeUs / 1000;
                }
                // Video passes the same relative time as pts and dts, and marks a sync frame
                // whenever flags is positive. Example: with a first sample at 5,000,000 us, a
                // sample at 5,040,000 us is written at 40 ms.
                _writeVideoData(handle, dataArray, remaining, info.info.presentationTimeUs / 1000 - firstVideoTimestamp, info.info.flags > 0 ? 1 : 0, info.info.presentationTimeUs / 1000 - firstVideoTimestamp);

            } else if (index == audioTrackIndex) {
                if (firstAudioTimestamp == Long.MIN_VALUE) {
                    Logger.i("TronMuxer", "mFirstAudioTimestamps:" + info.info.presentationTimeUs);
                    firstAudioTimestamp = info.info.presentationTimeUs / 1000;
                }
                // Audio passes the raw flags in the sync-frame slot instead of a 0 or 1.
                _writeAudioData(handle, dataArray, remaining, info.info.presentationTimeUs / 1000 - firstAudioTimestamp, info.info.flags);
            }
            return 0;
        }
    }

    /**
     * Frees the native handle without checking or changing the state.
     */
    public void release() {
        _release(handle);
    }

    /**
     * Catches any throwable from getInteger, such as a missing key, and returns the default.
     */
    private int getIntOrDefault(MediaFormat format, String key, int defaultValue) {
        try {
            return format.getInteger(key);
        } catch (Throwable th) {
            return defaultValue;
        }
    }

    private boolean isAudioFormat(MediaFormat format) {
        String mime = format.getString("mime");
        return !TextUtils.isEmpty(mime) && mime.startsWith("audio/");
    }

    // 判断第1~3字节是否均为0
    private boolean isPaddingPrefix(ByteBuffer buffer) {
        // Buffers of 4 bytes or fewer never count as padded, so their offset and size are left as
        // given.
        if (buffer.limit() <= 4) {
            return false;
        }
        // The pre-decrement runs i through 3, 2 and 1 and stops before 0.
        for (int i = 4; --i > 0; ) {
            if (buffer.get(i) != 0) {
                return false;
            }
        }
        return true;
    }

    private native long _init(String format, int flags);

    private native int _addVideoTrack(long handle, int flag, long bitrate, int width, int height, int fps, int iframeInterval, int hasBframe, int duration, int rotate, byte[] csd, int csdSize);

    private native int _addAudioTrack(long handle, int flag, int sampleType, long samplerate, int channelCount, int sampleBit, byte[] csd, int csdSize);

    private native int _start(long handle, String path);

    private native int _stop(long handle);

    private native int _writeVideoData(long handle, byte[] data, int dataSize, long pts, int isSyncFrame, long dts);

    private native int _writeAudioData(long handle, byte[] data, int dataSize, long pts, int isSyncFrame);

    private native int _release(long handle);
}
