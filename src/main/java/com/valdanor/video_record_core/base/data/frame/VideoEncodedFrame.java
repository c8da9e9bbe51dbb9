/*
 * Encoded video frame that uses the same three-way flag scheme as the audio one: no arguments for
 * end of stream, a MediaFormat for track data, and a buffer with BufferInfo for a sample.
 */
package com.valdanor.video_record_core.base.data.frame;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

public class VideoEncodedFrame extends MediaFrame {

    @Retention(RetentionPolicy.SOURCE)
    public @interface VideoEncodedFrameType {
        int TRACK_DATA = 1;
        int SAMPLE_DATA = 2;
        int EOS_DATA = 3;
    }

    public MediaFormat format;
    public ByteBuffer buffer;
    public MediaCodec.BufferInfo bufferInfo;

    public int flag;

    public VideoEncodedFrame() {
        // timestamp stays 0 in every constructor; for samples, the timing is in bufferInfo.
        super.type = MediaFrameType.VIDEO_ENCODED_FRAME;
        flag = VideoEncodedFrameType.EOS_DATA;
    }

    public VideoEncodedFrame(MediaFormat format) {
        super.type = MediaFrameType.VIDEO_ENCODED_FRAME;
        flag = VideoEncodedFrameType.TRACK_DATA;
        this.format = format;
    }

    public VideoEncodedFrame(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        super.type = MediaFrameType.VIDEO_ENCODED_FRAME;
        flag = VideoEncodedFrameType.SAMPLE_DATA;
        this.buffer = buffer;
        this.bufferInfo = bufferInfo;
    }

}
