/*
 * Describes one render item: name, type, path, start time and duration, frame rate, render order,
 * and its input effects as strings.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

public class FaceEffectRenderItem {
    public String name;
    public String type;
    public String path;

    public float startTime;
    public float duration;

    public int fps;

    public int renderOrder;

    public String[] inputEffects;
}
