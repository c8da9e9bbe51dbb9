/*
 * Adapts a FrameListener to the observer interface by forwarding each observed value as a
 * VideoFrame.
 */
package com.valdanor.pdd_av_foundation.androidcamera.processor;

import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.androidcamera.observer.AbstractObserver;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;

public class FrameListenerAdapter extends AbstractObserver {
    private final FrameListener listener;

    public FrameListenerAdapter(FrameListener listener) {
        this.listener = listener;
    }

    public void onFrame(VideoFrame frame) {
        listener.onFrame(frame);
    }

    @Override
    public void onFrame(Object value) {
        onFrame((VideoFrame) value);
    }
}
