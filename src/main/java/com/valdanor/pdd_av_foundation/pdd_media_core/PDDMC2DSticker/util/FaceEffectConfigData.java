/*
 * Plain data holder that ties an effect's name, minimum version and requirement flags to its
 * effect data and per-kind detect settings.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

public class FaceEffectConfigData {
    public float minVersion;
    public String name;
    public boolean requireFace;
    public boolean requireGesture;
    public FaceEffectData effect;
    public FaceStickerFaceDetect faceDetect;
    public StickerGestureDetect gestureDetect;
    public BodySegmentDect bodySegment;

}
