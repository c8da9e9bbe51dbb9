/*
 * Receives video frames as an observer and hands a byte copy of each frame's buffer to the
 * registered picture callbacks. It then passes the same frame to downstream observers through
 * dispatchFrame.
 */
package com.valdanor.pdd_av_foundation.androidcamera.processor2;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.imagereader.FrameCallback;
import com.valdanor.pdd_av_foundation.androidcamera.observer.AbstractObserver;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.DataDumper;

import java.nio.Buffer;

public class VideoSourceProcessor extends AbstractObserver {

    private FrameCallback picCallback, extraPicCallback;

    public void setPicCallback(FrameCallback cb) {
        Logger.i("VideoSourceProcessor", "setCameraPicCallback: " + (cb != null));
        this.picCallback = cb;
    }

    @Override
    public void onFrame(Object input) {
        VideoFrame frame = (VideoFrame) input;
        processFrame(frame);
    }

    public void processFrame(VideoFrame frame) {
        ((Buffer) frame.getBuffer()).rewind();
        // Both callbacks are read once into locals, so a concurrent setter cannot change them
        // between the null check and the call.
        FrameCallback t = picCallback;
        FrameCallback t2 = extraPicCallback;
        if (t != null || t2 != null) {
            byte[] yuvBytes = null;
            try {
                // The array is sized by capacity, and get fills the whole array from position zero
                // after the rewind above. On OutOfMemoryError the array stays null and the
                // callbacks receive null.
                yuvBytes = new byte[frame.getBuffer().capacity()];
            } catch (OutOfMemoryError e) {
                Logger.e("VideoSourceProcessor", " get yuv bytes memory exception", e);
            }

            if (null != yuvBytes) {
                // The rewind after copying resets the position, so dispatchFrame hands observers
                // an unread buffer.
                frame.getBuffer().get(yuvBytes);
                ((Buffer) frame.getBuffer()).rewind();
            }
            DataDumper.dump(yuvBytes,"yuvcallback");
            if (null != t) {
                t.onPicFrame(yuvBytes, frame.getWidth(), frame.getHeight(), frame.getRotation(),frame.getTimestamp());
            }
            if (null != t2) {
                t2.onPicFrame(yuvBytes, frame.getWidth(), frame.getHeight(), frame.getRotation(),frame.getTimestamp());
            }
        }

        dispatchFrame(frame);
    }
}
