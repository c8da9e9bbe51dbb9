/*
 * Interface that takes a VideoFrame and a preview flag and returns an int.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;

public  interface FrameFilter {
    int filterFrame (VideoFrame frame ,boolean isPreview);
}
