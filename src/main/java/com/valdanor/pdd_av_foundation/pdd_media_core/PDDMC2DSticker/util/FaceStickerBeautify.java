/*
 * Holds four float beauty strengths: whiten, skin grind, big eye and face lift.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

public class FaceStickerBeautify {
    //美白
    public float whiten;
    //磨皮
    public float skinGrind;
    //大眼
    public float bigEye;
    //瘦脸
    public float faceLift;
}
