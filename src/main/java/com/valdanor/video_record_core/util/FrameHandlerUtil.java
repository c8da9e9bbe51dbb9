/*
 * Wraps a media frame in a pooled Message and sends it to a handler under a fixed log label.
 */
package com.valdanor.video_record_core.util;

import android.os.Message;

import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.video_record_core.base.data.frame.MediaFrame;

public class FrameHandlerUtil {
    public static void postFrame(PddHandler handler, MediaFrame frame, String s) {
        Message msg = Message.obtain();
        // The frame travels only in obj with no what code, so the receiving handler must take it
        // from there.
        msg.obj = frame;
        if (handler != null) {
            handler.sendMessage("HandlerUtil#postFrame", msg);
        }
    }
}
