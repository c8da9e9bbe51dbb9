/*
 * Plain data holder with one boolean flag, requireBodySegment.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

public class BodySegmentDect {
    public boolean requireBodySegment;
}
