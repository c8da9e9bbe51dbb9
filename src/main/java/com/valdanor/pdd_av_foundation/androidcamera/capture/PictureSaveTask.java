/*
 * A Runnable that saves one frame buffer through BitmapUtils.saveBitmap and reports the outcome to
 * an optional SaveCallback; FrameCapture posts it to its work handler.
 */
package com.valdanor.pdd_av_foundation.androidcamera.capture;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;

import java.nio.ByteBuffer;

public class PictureSaveTask implements Runnable {
    private final String tag = PictureSaveTask.class.getSimpleName();
    private PictureOptions options;
    private ByteBuffer buffer;
    private Size originSize;
    private Size viewSize;
    private boolean useOriginalSize = false;
    private final SaveCallback callback;

    public PictureSaveTask(PictureOptions options, ByteBuffer buffer, Size originSize, Size viewSize, boolean useOriginalSize, SaveCallback callback) {
        this.options = options;
        this.buffer = buffer;
        this.originSize = originSize;
        this.callback = callback;
        this.viewSize = viewSize;
        this.useOriginalSize = useOriginalSize;
        Logger.d(tag, " origin size " + originSize + " viewSize " + viewSize + " useOriSize:" + this.useOriginalSize);
    }

    @Override
    public void run() {
        // A null buffer fails at once, before any file is opened.
        if (this.buffer == null) {
            Logger.e(tag, "pic buffer is null");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        // On success the callback gets the path from options. If the callback is null, the result
        // is simply dropped.
        if (BitmapUtils.saveBitmap(options, buffer, originSize, viewSize, useOriginalSize)) {
            if (callback != null) {
                callback.onSuccess(options.getPath());
            }
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

}
