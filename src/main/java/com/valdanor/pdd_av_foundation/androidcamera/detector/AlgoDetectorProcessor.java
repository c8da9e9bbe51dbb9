/*
 * Runs a detector on each incoming video frame and turns its result into face data on the frame
 * plus edge-triggered listener events. onFrame hands the frame to detect, which times the detector
 * call, marks detect_start and detect_stop on the frame, feeds the optional stats tracker and then
 * passes the output to dispatchResult. dispatchResult copies face rectangles and two per-face
 * outline values onto the frame. It then compares this frame's face and trigger state with the
 * previous one, kept in two fields, so found/lost and start/end callbacks fire once per change
 * rather than once per frame.
 */
package com.valdanor.pdd_av_foundation.androidcamera.detector;

import android.graphics.RectF;
import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.DetectorShell;
import com.valdanor.pdd_av_foundation.androidcamera.facelistener.FaceDetectListener;
import com.valdanor.pdd_av_foundation.androidcamera.observer.AbstractObserver;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStateFlags;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStatsTracker;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.DetectOutput;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FaceDetectTypes;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlgoDetectorProcessor extends AbstractObserver {

    private IDetector detector;
    private boolean rotated = false;
    private CameraStatsTracker statsSink;
    private boolean skipDetection = false;
    private final FaceDetectListener faceFilter;
    private final CameraStateFlags detectionEvents;
    /**
     * Result of the previous dispatchResult call; both start false, so the first frame with faces
     * fires onFaceFound and the first frame with a trigger fires onTriggerStart.
     */
    private boolean wasFaceDetected, wasTriggerAppear;


    public IDetector getDetector() {
        return detector;
    }

    public void setAlgoType(int algoType) {
        if (detector != null) {
            detector.setAlgoType(algoType);
        }
    }

    /**
     * The detector from DetectorShell.createDetector may be null; setAlgoType and detect both
     * check for that, and dispatchResult then sees no faces.
     */
    public AlgoDetectorProcessor(FaceDetectListener faceFilter, CameraStateFlags detectionEvents, boolean skipDetection) {
        this.detector = DetectorShell.createDetector();
        this.faceFilter = faceFilter;
        this.detectionEvents = detectionEvents;
        this.skipDetection = skipDetection;
        Logger.i("AlgoDetectorProcessor", "construct AlgoDetectorProcessor, mDetector = " + this.detector);
    }

    public void setStatsSink(CameraStatsTracker pooling) {
        statsSink = pooling;
    }

    public void detect(VideoFrame frame) {
        // Rewound so the detector reads from position zero; the second rewind after detection does
        // the same for whoever reads the frame next, however far the detector advanced it.
        frame.getBuffer().rewind();
        long s = SystemClock.elapsedRealtime();

        // 1 when exactly one of "frame value is 270" and "rotated" holds
        int rtt = frame.getStride() == 270 ? (!rotated ? 1 : 0) : (rotated ? 1 : 0);
        if (!skipDetection) {
            CameraStatsTracker statsSink = this.statsSink;
            if (statsSink != null) {
                statsSink.getDetectCostStats().onDetectStart();
            }
            // stats -> detect start
            frame.markTime("detect_start", SystemClock.elapsedRealtime());
            DetectOutput output = null;
            if (detector != null) {
                output = detector.detect(frame);
                frame.getBuffer().rewind();
            }

            // stats -> detect stop
            long h = SystemClock.elapsedRealtime() - s;
            frame.markTime("detect_stop", SystemClock.elapsedRealtime());
            if (statsSink != null) {
                statsSink.getDetectCostStats().onDetectStop();
            }
            if (h >= 60L) {
                Logger.i("AlgoDetectorProcessor", "algo detect cost:" + h);
            }
            // output is null when there is no detector; dispatchResult then treats the frame as
            // faceless, which can fire onFaceLost.
            dispatchResult(output, frame, h);
        } else {
            // With detection skipped, the frame only receives rtt as its index and no face or
            // trigger events fire, so the remembered state stays as it was.
            frame.setIndex(rtt);
        }

    }

    public void dispatchResult(DetectOutput output, VideoFrame frame, long elapsed) {
        List<FaceDetectTypes.FaceAttributes> faceAttrs = new ArrayList<>();
        boolean isFound = false;
        boolean triggerFound = false;

        DetectOutput.FaceInfo faceInfo = null;
        if (output != null) {
            faceInfo = output.getFaceInfo();
        }

        if (faceInfo != null && faceInfo.faceAttributes != null) {
            faceAttrs = faceInfo.faceAttributes;
            isFound = !faceAttrs.isEmpty();
            triggerFound = faceInfo.triggerAppear;
        }

        if (isFound) {
            faceFilter.onFaces(faceAttrs, frame);

            List<RectF> faceRects = new ArrayList<>();
            List<Float> faceConfidences = new ArrayList<>();
            List<Float> faceAngles = new ArrayList<>();

            Iterator iterator = NullSafeOps.safeListIterator(faceAttrs);
            while (iterator.hasNext()) {
                FaceDetectTypes.FaceAttributes face = (FaceDetectTypes.FaceAttributes) iterator.next();
                faceRects.add(face.faceRect);
                // Only outlines with at least three entries contribute, index 1 to confidences and
                // index 2 to angles, so these lists can be shorter than faceRects: two faces, one
                // with a two-entry outline, give two rects but one confidence.
                if (face.outlinePoints != null && NullSafeOps.safeArrayListSize(face.outlinePoints) > 2) {
                    faceConfidences.add(NullSafeOps.safeArrayListGet(face.outlinePoints, 1));
                    faceAngles.add(NullSafeOps.safeArrayListGet(face.outlinePoints, 2));
                }
            }

            frame.setFaceRects(faceRects);
            frame.setFaceConfidences(faceConfidences);
            frame.setFaceAngles(faceAngles);
        }

        // Transitions only: frames with faces, faces, then none fire onFaceFound on the first and
        // onFaceLost on the third.
        if (wasFaceDetected && !isFound) {
            wasFaceDetected = false;
            faceFilter.onFaceLost();
        } else if (!wasFaceDetected && isFound) {
            wasFaceDetected = true;
            faceFilter.onFaceFound();
        }

        if (wasTriggerAppear && !triggerFound) {
            wasTriggerAppear = false;
            faceFilter.onTriggerEnd();
        } else if (!wasTriggerAppear && triggerFound) {
            wasTriggerAppear = true;
            faceFilter.onTriggerStart();
        }
    }

    @Override
    public void onFrame(Object o) {
        detect((VideoFrame) o);
    }
}
