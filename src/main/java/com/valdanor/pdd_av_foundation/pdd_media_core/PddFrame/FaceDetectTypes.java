/*
 * Per-face detection fields: a confidence, a bounding RectF, a mask flag, three head angles, an
 * expression code and lists of landmark points.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

import android.graphics.RectF;

import java.util.ArrayList;

public interface FaceDetectTypes {

    class FaceAttributes {
        /**
         * The unset defaults are -1 for confidence and the three angles, 0 for expression, and
         * null for every list.
         */
        public float confidence = -1.0f;
        public ArrayList<Float> contour = null;
        public RectF faceRect = null;
        public boolean hasMask = false;
        public float yaw = -1.0f;
        public float pitch = -1.0f;
        public float roll = -1.0f;
        public int expression = 0;

        public ArrayList<Float> eyePoints = null;
        public ArrayList<Float> mouthPoints = null;
        public ArrayList<Float> nosePoints = null;
        public ArrayList<Float> browPoints = null;
        public ArrayList<Float> cheekPoints = null;
        public ArrayList<Float> jawPoints = null;
        public ArrayList<Float> outlinePoints = null;
    }
}
