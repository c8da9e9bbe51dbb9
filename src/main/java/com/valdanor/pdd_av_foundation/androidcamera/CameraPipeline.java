/*
 * Routes camera-pipeline callbacks to optional collaborators held in public fields: a frame
 * filter, a face-event receiver, an EGL-surface callback, a size-change receiver and a first-frame
 * action. Each forwarding method skips its target when the field is null, so a caller can leave
 * any of them unset. Only the first-frame listener is guarded, by a fair lock shared by its setter
 * and notifyFirstFrame. release clears all five fields.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.encoder.ISurfaceCreateCallback;
import com.valdanor.pdd_av_foundation.androidcamera.encoder.SizeChangeListener;
import com.valdanor.pdd_av_foundation.androidcamera.facelistener.FaceDetectListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ActionListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameFilter;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FaceDetectTypes;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLContext;

public class CameraPipeline {
    public FrameFilter frameProcessor;
    public FaceDetectListener effectManager;
    public ISurfaceCreateCallback surfaceCreateCallback;
    public SizeChangeListener encoder;
    public ActionListener firstFrameListener;

    /**
     * Event codes understood by dispatchEvent; any other value is ignored.
     */
    public static class PipelineEvent {
        public static int EVENT_FACE_FOUND = 1;
        public static int EVENT_FACE_LOST = 2;
        public static int EVENT_TRIGGER_START = 3;
        public static int EVENT_TRIGGER_END = 4;
        public static int EVENT_FACES = 5;
    }

    /**
     * Fair lock, so threads waiting to set or fire the first-frame listener acquire it roughly in
     * arrival order.
     */
    private ReentrantLock lock = new ReentrantLock(true);

    public void setFirstFrameListener(ActionListener actionListener) {
        Logger.i("Paphos", "setCameraFirstFrameListener:" + actionListener);
        lock.lock();
        this.firstFrameListener = actionListener;
        lock.unlock();
    }

    /**
     * faceAttrs and videoFrame are used only for EVENT_FACES; the other codes call argument-free
     * hooks, and nothing happens without an effect manager.
     */
    public void dispatchEvent(int event, List<FaceDetectTypes.FaceAttributes> faceAttrs, VideoFrame videoFrame) {
        if (effectManager != null) {
            if (event == PipelineEvent.EVENT_FACE_FOUND) {
                effectManager.onFaceFound();
            } else if (event == PipelineEvent.EVENT_FACE_LOST) {
                effectManager.onFaceLost();
            } else if (event == PipelineEvent.EVENT_TRIGGER_START) {
                effectManager.onTriggerStart();
            } else if (event == PipelineEvent.EVENT_TRIGGER_END) {
                effectManager.onTriggerEnd();
            } else if (event == PipelineEvent.EVENT_FACES) {
                effectManager.onFaces(faceAttrs, videoFrame);
            }
        }
    }

    /**
     * Overload for the javax.microedition.khronos EGL context, forwarded to onEglContext.
     */
    public void onEglContext(EGLContext eglContext) {
        if (this.surfaceCreateCallback != null) {
            Logger.i("Paphos", "setSurfaceCreateCallback return mKhEglContext");
            this.surfaceCreateCallback.onEglContext(eglContext);
        }
    }

    /**
     * Overload for the android.opengl EGL context, forwarded to onSurfaceCreate.
     */
    public void onSurfaceCreate(android.opengl.EGLContext eGLContext) {
        if (this.surfaceCreateCallback != null) {
            Logger.i("Paphos", "parseEglInfo get mDefaultEglContext");
            this.surfaceCreateCallback.onSurfaceCreate(eGLContext);
        }
    }

    /**
     * Passes only width, height and orientation to the encoder's size-change hook; no frame data
     * is handed over.
     */
    public void encodeFrame(int width, int height, int orientation) {
        if (encoder != null) {
            this.encoder.onSizeChanged(width, height, orientation);
        }
    }

    /**
     * The listener runs while the lock is held, so a listener that calls setFirstFrameListener
     * from another thread will block until it returns. Because the lock is reentrant, the same
     * thread may call it. If onTriggered throws, the lock is still released.
     */
    public void notifyFirstFrame() {
        lock.lock();
        try {
            if (this.firstFrameListener != null) {
                Logger.i("Paphos", "first frame callback");
                this.firstFrameListener.onTriggered();
            }
        } finally {
            lock.unlock();
        }
    }

    public void processFrame(VideoFrame videoFrame, boolean inverseTexture) {
        if (frameProcessor != null) {
            // The texture id returned by the filter replaces the frame's output texture; without a
            // filter the frame is left untouched.
            videoFrame.setOutputTextureId(frameProcessor.filterFrame(videoFrame, inverseTexture));
        }
    }

    /**
     * After release every forwarding method does nothing until the fields are set again.
     */
    public void release() {
        this.effectManager = null;
        this.surfaceCreateCallback = null;
        this.encoder = null;
        this.firstFrameListener = null;
        this.frameProcessor = null;
    }
}
