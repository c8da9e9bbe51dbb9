/*
 * Holds x and y point lists; the JSON keys positionX and positionY fill fields whose names end in
 * List.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FaceStickerVertexPosition {
    @SerializedName("positionX")
    public List<FaceStickerPointPosition> positionXList;
    @SerializedName("positionY")
    public List<FaceStickerPointPosition> positionYList;

}
