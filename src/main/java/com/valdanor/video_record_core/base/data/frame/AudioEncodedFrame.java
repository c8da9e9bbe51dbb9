/*
 * Encoded audio frame whose constructor picks the flag: no arguments marks end of stream, a
 * MediaFormat marks track data, and a buffer with MediaCodec.BufferInfo marks a sample.
 */
package com.valdanor.video_record_core.base.data.frame;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

public class AudioEncodedFrame extends MediaFrame {

    @Retention(RetentionPolicy.SOURCE)
    public @interface AudioEncodedFrameType {
        int TRACK_DATA = 1;
        int SAMPLE_DATA = 2;
        int EOS_DATA = 3;
    }

    public MediaFormat format;
    public ByteBuffer buffer;
    public MediaCodec.BufferInfo bufferInfo;

    public int flag;

    public AudioEncodedFrame() {
        // No constructor sets the base timestamp, so it stays 0; a sample's timing travels in
        // bufferInfo.
        super.type = MediaFrameType.AUDIO_ENCODED_FRAME;
        flag = AudioEncodedFrame.AudioEncodedFrameType.EOS_DATA;
    }

    /**
     * Only format is set here; buffer and bufferInfo stay null, so check flag before using them.
     */
    public AudioEncodedFrame(MediaFormat format) {
        super.type = MediaFrameType.AUDIO_ENCODED_FRAME;
        flag = AudioEncodedFrame.AudioEncodedFrameType.TRACK_DATA;
        this.format = format;
    }

    public AudioEncodedFrame(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        super.type = MediaFrameType.AUDIO_ENCODED_FRAME;
        flag = AudioEncodedFrame.AudioEncodedFrameType.SAMPLE_DATA;
        this.buffer = buffer;
        this.bufferInfo = bufferInfo;
    }

}
