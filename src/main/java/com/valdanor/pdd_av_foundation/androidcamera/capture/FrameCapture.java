/*
 * Runs one picture or screen capture at a time for a camera renderer. A high-quality picture
 * arrives from renderer.takePicture as JPEG bytes, which savePicture re-encodes on the work
 * handler. A screen capture sets needFrame, so that onFrameAvailable reads the next GL frame back
 * with glReadPixels and hands it to a raw FrameCallback or to captureCallback, which saves it
 * through PictureSaveTask. All request state is guarded by lock. Each result path that finds
 * pictureCallback set reports to it and clears it, so later paths find nothing to report.
 * setRenderer must be called before captureHighQualityPicture.
 */
package com.valdanor.pdd_av_foundation.androidcamera.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.valdanor.core.log.Logger;

import com.valdanor.pdd_av_foundation.androidcamera.ICapture;
import com.valdanor.pdd_av_foundation.androidcamera.BaseXCamera;
import com.valdanor.pdd_av_foundation.androidcamera.config.PictureConfig;
import com.valdanor.pdd_av_foundation.androidcamera.listener.PreviewDataListener;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.GlUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.FilePathMonitor;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FrameCapture implements ICapture {
    private final String tag = "FrameCapture";
    private PictureCallback pictureCallback;
    private FrameCallback screenCallback;
    private PictureOptions saveOptions;
    private final PddHandler workHandler;
    private final FilePathMonitor pathChecker;
    private PddHandler mainHandler = HandlerBuilder.generateMain(ThreadBiz.AVSDK).build();
    /**
     * Starts true and is set true by each screen request; onBufferReady sets it false so
     * onFrameAvailable does not read pixels for a high-quality picture.
     */
    private boolean needFrame = true;
    /**
     * Set when a screen request is accepted or a picture arrives, and cleared by every
     * onFrameAvailable call.
     */
    private boolean capturing;
    BaseXCamera renderer;
    /**
     * Stays null until the camera delivers a picture; onBufferReleased relies on that to tell
     * whether one arrived.
     */
    private byte[] pictureBytes;
    private Object lock = new Object();

    /**
     * Idle means neither a picture nor a screen request is pending. It takes lock itself, which
     * works inside callers already holding it because Java monitors are reentrant.
     */
    private boolean isIdle() {
        synchronized (lock) {
            return (pictureCallback == null) && (screenCallback == null);
        }
    }

    /**
     * A null pathChecker skips path validation.
     */
    public FrameCapture(PddHandler workHandler, FilePathMonitor pathChecker) {
        this.workHandler = workHandler;
        this.pathChecker = pathChecker;
    }

    /**
     * The screen and picture helpers report the same codes: 6 for a path rejected by pathChecker
     * and 1 for a missing or empty path.
     */
    private static void reportScreenInvalidPath(PictureCallback pictureCallback) {
        pictureCallback.onPictureFailure(6);
    }

    private static void reportScreenError(PictureCallback pictureCallback) {
        pictureCallback.onPictureFailure(1);
    }

    private static void reportPictureInvalidPath(PictureCallback pictureCallback) {
        pictureCallback.onPictureFailure(6);
    }

    private static void reportPictureError(PictureCallback pictureCallback) {
        pictureCallback.onPictureFailure(1);
    }

    @Override
    public void captureHighQualityPicture(PictureConfig pictureConfig, PictureCallback pictureCallback) {
        // Path problems are posted to the main thread, while a missing renderer (code 3) and a
        // busy state (code 2) are reported at once on the calling thread.
        if(pictureConfig.getPicSavePath() == null || pictureConfig.getPicSavePath().isEmpty()) {
            mainHandler.post("FrameCapture#captureHighQualityPicture", () -> reportPictureError(pictureCallback));
            return;
        }
        if (pathChecker != null &&
                !pathChecker.isPathValid(pictureConfig.getPicSavePath())) {
            mainHandler.post("FrameCapture#captureHighQualityPicture", () -> reportPictureInvalidPath(pictureCallback));
            return;
        }
        if(renderer == null){
            pictureCallback.onPictureFailure(3);
            return;
        }

        // The idle check and the storing of options and callback happen under one hold of the
        // lock, so two concurrent requests cannot both be accepted.
        synchronized (lock) {
            if (!isIdle()) {
                pictureCallback.onPictureFailure(2);
                return;
            }

            PictureOptions options = PictureOptions.newBuilder()
                    .setFormat(pictureConfig.getPicFormat())
                    .setPath(pictureConfig.getPicSavePath())
                    .setSize(pictureConfig.getPicSize())
                    .setScaleType(pictureConfig.getScaleType())
                    .build();
            saveOptions = options;
            this.pictureCallback = pictureCallback;
            pictureBytes = null;

            renderer.takePicture(new PreviewDataListener() {
                @Override
                public void onBufferReady(ByteBuffer buf, int width, int height, int yStride, int stride) {
                    synchronized (lock) {
                        // The bytes are copied out of buf, and the posted save works from this
                        // copy rather than from the buffer handed to the callback.
                        pictureBytes = new byte[buf.remaining()];
                        buf.get(pictureBytes);
                        needFrame = false;
                        capturing = true;
                        final byte[] jpeg = pictureBytes;
                        // Options are read into a local here, so the posted task saves with this
                        // request's settings.
                        final PictureOptions options = saveOptions;
                        workHandler.post(tag + "#savePicture", () -> savePicture(jpeg, options));
                    }
                }

                @Override
                public void onBufferReleased() {
                    synchronized (lock) {
                        // Failure code 4 is reported only if the request is still pending and no
                        // picture arrived, so a later result cannot double-report.
                        if (FrameCapture.this.pictureCallback != null && pictureBytes == null) {
                            FrameCapture.this.pictureCallback.onPictureFailure(4);
                            FrameCapture.this.pictureCallback = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * The camera delivers the picture as JPEG bytes; they are saved in the requested format and the
     * pending request gets success or failure code 5, once.
     */
    private void savePicture(byte[] jpeg, PictureOptions options) {
        boolean saved = false;
        // The file is opened before decoding, so a failed decode still leaves it created or
        // truncated; try-with-resources closes it either way.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(options.getPath()))) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (bitmap != null) {
                // saved follows the result of compress, so a failed encode also reports code 5.
                saved = bitmap.compress(BitmapUtils.getCompressFormat(options.getFormat()), 100, out);
                bitmap.recycle();
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.e(tag, "savePicture: ", e);
        }
        synchronized (lock) {
            if (pictureCallback != null) {
                if (saved) {
                    pictureCallback.onPictureSuccess(options.getPath());
                } else {
                    pictureCallback.onPictureFailure(5);
                }
                pictureCallback = null;
            }
        }
    }

    @Override
    public void captureScreen(FrameCallback callback) {
        // The raw frame goes to callback on the next onFrameAvailable call; a busy state is
        // reported right away as error 2.
        synchronized (lock) {
            if (!isIdle()) {
                callback.onCaptureError(2);
                return;
            }
            screenCallback = callback;
            needFrame = true;
            capturing = true;
        }
    }

    @Override
    public void captureScreen(PictureConfig pictureConfig, PictureCallback pictureCallback) {
        // Uses the same validation as captureHighQualityPicture but needs no renderer: the frame
        // is read back from GL and saved by captureCallback with the saveOptions set here.
        if(pictureConfig.getPicSavePath() == null || pictureConfig.getPicSavePath().isEmpty()) {
            mainHandler.post("FrameCapture#captureHighQualityPicture", () -> reportScreenError(pictureCallback));
            return;
        }
        if (pathChecker != null &&
                !pathChecker.isPathValid(pictureConfig.getPicSavePath())) {
            mainHandler.post("FrameCapture#captureHighQualityPicture", () -> reportScreenInvalidPath(pictureCallback));
            return;
        }
        synchronized (lock) {
            if (!isIdle()) {
                pictureCallback.onPictureFailure(2);
                return;
            }

            PictureOptions options = PictureOptions.newBuilder()
                    .setFormat(pictureConfig.getPicFormat())
                    .setPath(pictureConfig.getPicSavePath())
                    .setSize(pictureConfig.getPicSize())
                    .setScaleType(pictureConfig.getScaleType())
                    .build();
            saveOptions = options;
            this.pictureCallback = pictureCallback;
            needFrame = true;
            capturing = true;
        }
    }

    public void setRenderer(BaseXCamera renderer) {
        this.renderer = renderer;
    }

    /**
     * Must run on the thread where the GL context is current, since it calls glViewport and
     * glReadPixels. A pending screenCallback takes the frame and is cleared; otherwise
     * captureCallback saves it.
     */
    public void onFrameAvailable(Size bufferSize) {
        synchronized (lock) {
            if (needFrame) {
                GLES20.glViewport(0, 0, bufferSize.getWidth(), bufferSize.getHeight());

                if (screenCallback != null) {
                    screenCallback.onFrameCaptured(readPixels(bufferSize), bufferSize);
                    screenCallback = null;
                }else {
                    captureCallback.onFrameCaptured(readPixels(bufferSize), bufferSize);
                }
            }
            capturing = false;
        }
    }

    /**
     * Allocates width × height × 4 bytes of RGBA (3,686,400 for 720x1280) and rewinds so readers
     * start at the first pixel, which is the bottom row. A null size gives null.
     */
    public ByteBuffer readPixels(Size bufferSize) {
        if (bufferSize != null) {
            int size = bufferSize.getWidth() * bufferSize.getHeight() * 4;
            ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(size);
            pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
            GLES20.glReadPixels(0, 0, bufferSize.getWidth(), bufferSize.getHeight(),
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
            GlUtils.checkGlError("glReadPixels");
            pixelBuffer.rewind();
            return pixelBuffer;
        }
        return null;
    }

    public boolean isCapturing() {
        return capturing;
    }

    /**
     * Saves frames for screen captures that carry a PictureCallback; a capture error reports code
     * 4 to the pending picture.
     */
    FrameCallback captureCallback = new FrameCallback() {

        @Override
        public void onCaptureError(int code) {
            synchronized (lock) {
                if (pictureCallback != null) {
                    pictureCallback.onPictureFailure(4);
                    pictureCallback = null;
                }
            }
        }

        @Override
        public void onFrameCaptured(final ByteBuffer buffer, final Size bufferSize) {

            PictureOptions options = saveOptions;

            // Without a requested size, useOriginalSize is true and the picture is saved at the
            // frame's own size.
            Size viewSize = options.getSize();

            PddHandler handler = workHandler;

            PictureSaveTask sTask = new PictureSaveTask(
                    options,
                    buffer,
                    bufferSize,
                    viewSize,
                    viewSize == null,
                    new SaveCallback() {
                        @Override
                        public void onSuccess(String path) {
                            synchronized (lock) {
                                if (pictureCallback != null) {
                                    pictureCallback.onPictureSuccess(path);
                                    pictureCallback = null;
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                            synchronized (lock) {
                                if (pictureCallback != null) {
                                    pictureCallback.onPictureFailure(5);
                                    pictureCallback = null;
                                }
                            }
                        }
                    });

            // Encoding and writing run on the work handler rather than the GL thread. The
            // SaveCallback above reports the path or code 5.
            handler.post(tag + "#onFrameCaptured", sTask);

        }
    };
}
