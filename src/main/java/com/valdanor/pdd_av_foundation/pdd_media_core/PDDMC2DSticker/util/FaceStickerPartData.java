/*
 * Plain data holder for one sticker part: size, frames, trigger, blending, position and scale
 * points, rotation centers and gesture settings. Fields without SerializedName rely on Gson's
 * default of matching JSON keys to field names, so renaming any of them changes the key that is
 * read.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FaceStickerPartData {
    public String partName;
    public int positionType;
    public float width;
    public float height;
    public int frameCount;
    public String framesPath;
    public boolean enable;
    public int triggerType;
    public int triggerLoop;
    public int triggerDelay;
    public boolean triggerStop;
    public int triggerStopType;
    public int positionRelationType;
    public int zPosition;
    public int blendMode;
    public FaceStickerVertexPosition position;
    public FaceStickerScale scale;
    public List<String> frameList;
    public int customForeground;
    public int symmetricalType;
    public FaceStickerPointPosition scaleB;
    public FaceStickerPointPosition scaleA;
    public FaceStickerPointPosition positionX1;
    public FaceStickerPointPosition positionX;
    public int freezeLastPic;
    public FaceStickerPointPosition rotaCenter;
    public List<FaceStickerPointPosition> rotateCenter;
    public boolean hotlinkEnable;

    /**
     * The JSON key gestureData fills the field gestureInfo, so the field can be renamed freely but
     * the key cannot.
     */
    @SerializedName("gestureData")
    public GestureInfo gestureInfo;

    public String getPartName() {
        return partName;
    }

    public void setPartName(String partName) {
        this.partName = partName;
    }

    /**
     * Stores the given list reference as is.
     */
    public void setFrameList(List<String> frameList) {
        this.frameList = frameList;
    }
}
