/*
 * Holds two point lists, pointA and pointB, each of FaceStickerPointPosition, read from JSON keys
 * of the same names.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FaceStickerScalePoints {
    @SerializedName("pointA")
    public List<FaceStickerPointPosition> pointA;
    @SerializedName("pointB")
    public List<FaceStickerPointPosition> pointB;

}
