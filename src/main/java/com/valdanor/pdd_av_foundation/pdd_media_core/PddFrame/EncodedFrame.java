/*
 * Carries one compressed video frame: its bytes, presentation and decode times, key-frame and
 * codec-config flags, a quality value and two optional extra buffers. Every buffer is stored and
 * returned by reference, so the caller of a setter and any reader share the same position and
 * contents.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

import java.nio.ByteBuffer;

public class EncodedFrame extends BaseFrame {

    private long timestamp;
    private long decodeTime;
    private ByteBuffer data;

    private boolean keyFrame;
    private boolean codecConfig;
    private float quality;

    /**
     * Defaults to VideoFormat.H264; no method in this class changes it.
     */
    private int format = com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFormat.H264;

    /**
     * Both stay null until their setters are called.
     */
    private ByteBuffer spsBuffer;
    private ByteBuffer ppsBuffer;


    /**
     * Sets frameType to 0, the same value VideoFrame uses.
     */
    public EncodedFrame() {
        frameType = 0;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDecodeTime() {
        return decodeTime;
    }

    public void setDecodeTime(long decodeTime) {
        this.decodeTime = decodeTime;
    }

    public void setData(ByteBuffer data) {
        this.data = data;
    }

    public ByteBuffer getData() {
        return this.data;
    }

    public boolean getKeyFrame() {
        return keyFrame;
    }

    public void setKeyFrame(boolean keyFrame) {
        this.keyFrame = keyFrame;
    }

    public boolean getCodecConfig() {
        return codecConfig;
    }

    public void setCodecConfig(boolean codecConfig) {
        this.codecConfig = codecConfig;
    }

    public void setQuality(float quality) {
        this.quality = quality;
    }

    public ByteBuffer getSpsBuffer() {
        return spsBuffer;
    }

    public void setSpsBuffer(ByteBuffer spsBuffer) {
        this.spsBuffer = spsBuffer;
    }

    public ByteBuffer getPpsBuffer() {
        return ppsBuffer;
    }

    public void setPpsBuffer(ByteBuffer ppsBuffer) {
        this.ppsBuffer = ppsBuffer;
    }
}
