package com.valdanor.pinduoduo.glide.config.model;

/**
 * One CDN image variant to look for in the cache: webp quality (1 to 100) and thumbnail width in
 * pixels.
 */
public class CdnParams {
    private int quality;
    private int thumbnail;

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(int thumbnail) {
        this.thumbnail = thumbnail;
    }
}
