/*
 * Callback interface that receives each BaseFrame passed to onFrame.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.BaseFrame;

public interface FrameListener {
    void onFrame(BaseFrame frame);
}
