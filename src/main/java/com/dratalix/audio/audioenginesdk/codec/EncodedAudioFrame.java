/*
 * Immutable holder for one encoded buffer with its timestamps, codec type and an untyped extra
 * value.
 */
package com.dratalix.audio.audioenginesdk.codec;

import java.nio.ByteBuffer;

public class EncodedAudioFrame {
    private ByteBuffer encodedData;
    private int encodedLen;
    private long pts;
    private long dts;
    private TronAudioCodec.AudioCodecType audioCodecType;
    /**
     * The MediaCodec wrapper casts this to MediaCodec.BufferInfo and takes flags, offset and size
     * from it, ignoring encodedLen. Frames sent to that wrapper therefore need a BufferInfo here
     * and an array-backed encodedData.
     */
    private Object extendInformation;

    public EncodedAudioFrame(ByteBuffer encodedData, int encodedLen, long pts, long dts,
                             TronAudioCodec.AudioCodecType audioCodecType, Object extendInformation) {
        this.encodedData = encodedData;
        this.encodedLen = encodedLen;
        this.pts = pts;
        this.dts = dts;
        this.audioCodecType = audioCodecType;
        this.extendInformation = extendInformation;
    }

    public TronAudioCodec.AudioCodecType getAudioCodecType() {
        return audioCodecType;
    }

    public long getDts() {
        return dts;
    }

    public ByteBuffer getEncodedData() {
        return encodedData;
    }

    public int getEncodedLen() {
        return encodedLen;
    }

    public Object getExtendInformation() {
        return extendInformation;
    }

    public long getPts() {
        return pts;
    }
}
