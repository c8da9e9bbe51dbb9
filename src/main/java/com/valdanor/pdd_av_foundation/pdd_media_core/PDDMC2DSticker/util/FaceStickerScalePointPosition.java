/*
 * Mirrors FaceStickerPointPosition field for field: an integer index with float x and y, bound to
 * the JSON keys index, x and y.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

import com.google.gson.annotations.SerializedName;

/**
 * index
 * x
 * y
 */
public class FaceStickerScalePointPosition {
    @SerializedName("index")
    public int index;
    @SerializedName("x")
    public float x;
    @SerializedName("y")
    public float y;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
