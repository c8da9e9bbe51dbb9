/*
 * Plain data holder with one string field, videoPath.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

public class VideoResData {
    public String videoPath;
}
