/*
 * Plain data holder with one boolean flag, requireGesture.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

public class StickerGestureDetect {
    public boolean requireGesture;
}
