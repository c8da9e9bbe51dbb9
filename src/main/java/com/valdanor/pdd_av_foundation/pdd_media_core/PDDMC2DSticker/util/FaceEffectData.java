/*
 * Groups an effect's render items with its duration, loop count and music.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

import java.util.List;

public class FaceEffectData {
    public List<FaceEffectRenderItem> renderList;
    public float duration;
    public int loop;
    public FaceEffectMusic music;
}
