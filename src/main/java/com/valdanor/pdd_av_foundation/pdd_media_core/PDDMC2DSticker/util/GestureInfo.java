/*
 * Gesture-follow settings: an on flag, a sticker width scale and x and y offsets. Each field is
 * bound to a JSON key equal to its name; FaceStickerPartData reads this object from gestureData.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

import com.google.gson.annotations.SerializedName;

public class GestureInfo {
    @SerializedName("openGestureFollow")
    public boolean openGestureFollow;

    @SerializedName("stickerWidthScale")
    public float stickerWidthScale;

    @SerializedName("gestureXOffset")
    public float gestureXOffset;
    @SerializedName("gestureYOffset")
    public float gestureYOffset;
}
