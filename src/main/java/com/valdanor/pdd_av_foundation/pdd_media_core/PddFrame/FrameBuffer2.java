/*
 * Contract for frame queues: add and poll frames, report the size, clear, and tell a listener
 * about frames the buffer releases.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

public interface FrameBuffer2 {

    interface FrameReleaseListener {

        void onFrameReleased(VideoFrame frame);
    }

    void setListener(FrameBuffer2.FrameReleaseListener listener);

    void addFrame(VideoFrame frame);

    VideoFrame pollFrame();

    int size();

    void clear();

}
