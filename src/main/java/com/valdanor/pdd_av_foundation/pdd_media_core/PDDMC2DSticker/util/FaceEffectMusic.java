/*
 * Plain data holder for a music path and its loop count.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

public class FaceEffectMusic {
    public String path;
    public int loop;
}
