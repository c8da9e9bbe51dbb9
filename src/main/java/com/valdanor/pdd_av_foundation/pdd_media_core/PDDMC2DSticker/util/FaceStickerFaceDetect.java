/*
 * Face settings for a sticker: whether a face is required, a face count limit, beautify values and
 * two flags.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

public class FaceStickerFaceDetect {
    public boolean requireFace;
    public int maxFaceCount;
    public FaceStickerBeautify beautify;
    public boolean disableCustomBeautify;
    public boolean need240DenseFacePoints;
}
