/*
 * Pairs the scaleX and scaleY point sets of a sticker part, read from JSON keys of those names.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

import com.google.gson.annotations.SerializedName;

public class FaceStickerScale {
    @SerializedName("scaleX")
    public FaceStickerScalePoints scaleX;
    @SerializedName("scaleY")
    public FaceStickerScalePoints scaleY;

}
