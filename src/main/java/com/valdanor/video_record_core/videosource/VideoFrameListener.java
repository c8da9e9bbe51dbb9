/*
 * Receives camera textures with their size and timestamp, and bare timestamps.
 */
package com.valdanor.video_record_core.videosource;

public interface VideoFrameListener {
    boolean onVideoFrame(int texId, int w, int h, long timestamp);

    void onTimestamp(long timestamp);
}
