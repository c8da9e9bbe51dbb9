/*
 * Runs a face detector on each frame and turns its output into edge-triggered listener events.
 * onFrame passes the frame to detect, which may first copy part of it into a reusable buffer.
 * detect marks the frame before and after the detector call and hands the output to handleOutput.
 * That method decides face presence and the trigger value. updateFaces and updateTrigger keep the
 * last state under the object's lock, so found, lost, start and end fire only on changes. A remote
 * config value, read once per instance, turns the partial copy on.
 */
package com.valdanor.pdd_av_foundation.androidcamera.face;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.DetectorShell;
import com.valdanor.pdd_av_foundation.androidcamera.detector.IDetector;
import com.valdanor.pdd_av_foundation.androidcamera.facelistener.FaceDetectListener;
import com.valdanor.pdd_av_foundation.androidcamera.observer.AbstractObserver;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStateFlags;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStatsTracker;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.DetectOutput;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FaceDetectTypes;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PddFaceDetector extends AbstractObserver {
    private static final String abKey = "pinduoduo_Android.ab_pdd_face_detector_pass_y_only";
    private static final String abDefault = "0";
    private static final String TAG = "PddFaceDetector";

    private CameraStatsTracker monitor;
    private CameraStateFlags faceCallback;
    private ByteBuffer inputBuffer = null;
    private IDetector mDetector = null;
    private Map<Float, Boolean> detectedMap = new HashMap();
    private boolean detecting = false;
    private int lastTrigger = 0;
    private int frameBufferSize;
    private int sceneId = 1001;
    private int lastFaceCount = 0;
    /**
     * Volatile; each detect call reads it and only compares it with 15.
     */
    private volatile int fps = 30;
    private boolean started = false;
    private boolean released = false;
    private String abConfig = RemoteConfig.getInstance().getStringWithDefault(abKey, abDefault);
    /**
     * Only a value that parses to 1 turns on the partial copy.
     */
    private boolean passYOnly = SafeCalls.parseIntSafely(abConfig) == 1;
    private FaceDetectListener listener;

    public PddFaceDetector(
            CameraStateFlags faceCallback,
            FaceDetectListener listener
    ) {
        mDetector = DetectorShell.createDetector();
        this.faceCallback = faceCallback;
        this.listener = listener;
        Logger.i(TAG,"construct PddFaceDetector, mDetector = " + mDetector);
    }

    /**
     * With no listener nothing changes, not even detecting. A face after none fires onFaceFound
     * and then onFaces for the same frame, while losing the face fires only onFaceLost. Faces in
     * frames 1 and 2 and none in frame 3 give found plus faces, then faces, then lost.
     */
    private void updateFaces(boolean hasFace, List<FaceDetectTypes.FaceAttributes> data, VideoFrame frame) {
        synchronized (this) {
            if (listener != null) {
                if (detecting && !hasFace) {
                    detecting = false;
                    listener.onFaceLost();
                    return;
                }
                if (!detecting && hasFace) {
                    detecting = true;
                    listener.onFaceFound();
                }
                if (hasFace) {
                    listener.onFaces(data, frame);
                }
            }
        }
    }

    /**
     * Only changes between zero and a positive value fire: 0 to 2 starts and 2 to 0 ends. Going
     * from 2 to 3 fires nothing and keeps lastTrigger at 2, and negative values fire nothing.
     */
    private void updateTrigger(int trigger) {
        synchronized (this) {
            if (listener != null) {
                if (lastTrigger == 0 && trigger > 0) {
                    lastTrigger = trigger;
                    listener.onTriggerStart();
                } else if (lastTrigger > 0 && trigger == 0) {
                    lastTrigger = trigger;
                    listener.onTriggerEnd();
                }
            }
        }
    }

    private void handleOutput(DetectOutput detectOutput, VideoFrame frame) {
        // A null output, null face info or empty attribute list all count as no face with trigger
        // 0.
        DetectOutput.FaceInfo faceInfo = detectOutput != null ? detectOutput.getFaceInfo() : null;
        List<FaceDetectTypes.FaceAttributes> faceAttributes = new ArrayList<>();
        if (faceInfo != null && faceInfo.faceAttributes != null) {
            faceAttributes = faceInfo.faceAttributes;
        }
        if (faceInfo != null && !faceAttributes.isEmpty()) {
            long trigger = faceInfo.trigger;
            this.updateFaces(true, faceAttributes, frame);
            // The long trigger is narrowed to int before the change check.
            this.updateTrigger((int) trigger);
        } else {
            this.updateFaces(false, faceAttributes, frame);
            this.updateTrigger(0);
        }
    }

    public void setMonitor(CameraStatsTracker monitor) {
        this.monitor = monitor;
    }

    public void detect(VideoFrame videoFrame) { 
        // With the remote flag set, the leading two thirds of the frame are copied into a reusable
        // direct buffer, which the detector gets in a frame of its own. That buffer is reallocated
        // only when the copied size changes.
        VideoFrame detectFrame = videoFrame;
        if (this.passYOnly) {
            ByteBuffer buffer = copyBuffer(videoFrame);
            if (inputBuffer == null || this.frameBufferSize != buffer.capacity()) {
                inputBuffer = ByteBuffer.allocateDirect(buffer.capacity());
                inputBuffer.order(ByteOrder.nativeOrder());
                this.frameBufferSize = buffer.capacity();
            }
            // Positions are reset so the copy starts at index 0 and the detector then reads
            // inputBuffer from its start.
            inputBuffer.position(0);
            buffer.position(0);
            inputBuffer.put(buffer);
            inputBuffer.position(0);
            // The new frame keeps the original format, size, stride and timestamp; marks and
            // listener events still use the original frame.
            detectFrame = new VideoFrame(videoFrame.getFormat(), inputBuffer, videoFrame.getWidth(), videoFrame.getHeight(), videoFrame.getStride(), videoFrame.getTimestampNanos());
        }

        // With the default fps of 30 the detector is configured with true; at 15 or less it gets
        // false.
        boolean aboveFifteenFps = fps > 15;
        if (monitor != null) {
            monitor.getChannelFront().b();
        }
        videoFrame.putMark("detect_start", SystemClock.elapsedRealtime());

        DetectOutput output = null;
        // With no detector the output stays null, which reports as no face and can fire
        // onFaceLost.
        if(this.mDetector != null){
            this.mDetector.configure(1, aboveFifteenFps);
            output = this.mDetector.detect(detectFrame);
        }

        videoFrame.putMark("detect_stop", SystemClock.elapsedRealtime());
        if (monitor != null) {
            monitor.getChannelFront().c();
        }

        handleOutput(output, videoFrame);
    }

    /**
     * Copies the first limit × 2 / 3 bytes using integer division, so a limit of 100 copies 66.
     * The source buffer's position is left at that count, and the returned buffer's position is
     * left at its end, so a caller must rewind it before reading, as detect does.
     */
    public ByteBuffer copyBuffer(VideoFrame videoFrame){
        ByteBuffer buffer = videoFrame.getBuffer();
        int size = buffer.limit()*2/3;  //缩小拷贝
        byte[] bytes = new byte[size];

        buffer.position(0);
        buffer.get(bytes, 0, size);
        ByteBuffer temp = ByteBuffer.allocateDirect(size);
        temp.order(ByteOrder.nativeOrder());
        temp.position(0);
        temp.put(bytes);

        return temp;
    }

    @Override
    public void onFrame(Object frame) {
        VideoFrame videoFrame = (VideoFrame) frame;
        detect(videoFrame);
    }
}
