/*
 * Takes encoded frames from the live stream layer. For the first I-frame it sets pts and dts to
 * zero, then logs each frame's type, timestamps and size. Every call returns -1. The error hook
 * has an empty body, and TestConvertor returns null.
 */
package com.dratalix.audio.audioenginesdk.codec;

import android.util.Log;

import com.dratalix.audio.audioenginesdk.base.FrameBuffer;

public class LiveStreamAPI {
    private static final String TAG = "Sylvanas:LiveStreamAPI";

    public static void onErrorInfo(long liveStreamHandle, int errorCode, String message) {
    }

    public static FrameBuffer TestConvertor(FrameBuffer test) {
        return null;
    }

    public static int onEncoderData(FrameBuffer FrameBuffer, long liveStreamHandle, boolean firstIframe) {
        // A handle of zero or less returns -1 before the frame is read.
        if (liveStreamHandle <= 0) {
            return -1;
        }
        // Changes the caller's frame in place, so the stream's timestamps start at zero from this
        // frame on.
        if (firstIframe) {
            FrameBuffer.metainfo.pts = 0;
            FrameBuffer.metainfo.dts = 0;
        }
        // type 2 is a video frame
        Log.d(TAG, " type: " + (FrameBuffer.type == 2 ? "video" : "audio")
                + " pts : " + FrameBuffer.metainfo.pts + " dts : " + FrameBuffer.metainfo.dts + " size : " + FrameBuffer.data_size);
        return -1;
    }

}
