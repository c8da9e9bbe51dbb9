/*
 * Receives face detection changes: found and lost, trigger start and end, plus each frame's face
 * list, which implementers may ignore.
 */
package com.valdanor.pdd_av_foundation.androidcamera.facelistener;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FaceDetectTypes;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;

import java.util.List;

public interface FaceDetectListener {
    void onFaceLost();

    void onFaceFound();

    void onTriggerEnd();

    void onTriggerStart();

    default void onFaces(List<FaceDetectTypes.FaceAttributes> data, VideoFrame frame){}
}
