/*
 * Video description: a codec id defaulting to 0, plus frame width and height.
 */
package com.dratalix.audio.audioenginesdk.base;

public class VideoInfo {
    public int codec = 0;
    public int width;
    public int height;
}
