/*
 * Holds one detection result: a face count and a FaceInfo with a trigger flag, a trigger value and
 * the attributes of each face. Neither field has a setter here.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

import java.util.ArrayList;

public class DetectOutput {

    public FaceInfo getFaceInfo() {
        return faceInfo;
    }

    public int getFaceCount() {
        return faceCount;
    }

    private FaceInfo faceInfo;

    private int faceCount;

    public static class FaceInfo {
        public boolean triggerAppear;
        public long trigger;
        public ArrayList<FaceDetectTypes.FaceAttributes> faceAttributes;
    }
}
