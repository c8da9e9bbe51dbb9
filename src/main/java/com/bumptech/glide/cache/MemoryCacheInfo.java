/*
 * Holds a description of one image request and how the cache served it: the memory-hit flag,
 * requested width and height, decoded bitmap size, a clarity level, and the transformation id,
 * signature, model and load key. The full constructor sets the request fields in one step. Bitmap
 * size and clarity level are filled in later through setters and read 0 until then. toString
 * renders the fields as text.
 */
package com.bumptech.glide.cache;

import com.bumptech.glide.load.callback.StringCallback;

public class MemoryCacheInfo {
    private final boolean isInMemoryCache;

    private int width;
    private int height;

    private int bitmapWidth;
    private int bitmapHeight;

    private int bitmapClarityLevel;

    private String transformationId;

    /** 实际加载 Url，从 {@link #model} 中得到（若 {@link #model} 是字符串） */
    private String realLoadUrl;
    /** 签名 */
    private String signature;
    /** 原始模型 */
    private Object model;
    private StringCallback.LoadKey loadKey;

    /**
     * Sets only the hit flag, so the sizes read 0 and the string, model and key fields stay null.
     */
    public MemoryCacheInfo(boolean isInMemoryCache) {
        this.isInMemoryCache = isInMemoryCache;
    }

    public MemoryCacheInfo(boolean isInMemoryCache,
                           int width, int height,
                           String transformationId, String signature, Object model, StringCallback.LoadKey key) {
        this.isInMemoryCache = isInMemoryCache;
        this.width = width;
        this.height = height;
        this.transformationId = transformationId;
        this.signature = signature;
        this.model = model;

        // Only a String model produces a URL; any other model type, or a null model, leaves
        // realLoadUrl null.
        if (model instanceof String) {
            this.realLoadUrl = (String) model;
        }

        this.loadKey = key;
    }

    public boolean isInMemoryCache() {
        return isInMemoryCache;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getTransformationId() {
        return transformationId;
    }

    @Deprecated
    public String getRealLoadUrl() {
        return realLoadUrl;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Replaces the model without updating realLoadUrl, so that URL still reflects the model given
     * to the constructor.
     */
    public void setModel(Object model) {
        this.model = model;
    }

    public Object getModel() {
        return model;
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public void setBitmapWidth(int bitmapWidth) {
        this.bitmapWidth = bitmapWidth;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }

    public void setBitmapHeight(int bitmapHeight) {
        this.bitmapHeight = bitmapHeight;
    }

    /**
     * The clarity level has no getter and appears only in the toString output.
     */
    public void setBitmapClarityLevel(int bitmapClarityLevel) {
        this.bitmapClarityLevel = bitmapClarityLevel;
    }

    public StringCallback.LoadKey getLoadKey() {
        return loadKey;
    }

    /**
     * Leaves out loadKey; a null model prints as the text null inside the quotes.
     */
    @Override
    public String toString() {
        return "MemoryCacheInfo{" +
                "isInMemoryCache=" + isInMemoryCache +
                ", width=" + width +
                ", height=" + height +
                ", bitmapWidth=" + bitmapWidth +
                ", bitmapHeight=" + bitmapHeight +
                ", bitmapClarityLevel=" + bitmapClarityLevel +
                ", transformationId='" + transformationId + '\'' +
                ", realLoadUrl='" + realLoadUrl + '\'' +
                ", signature='" + signature + '\'' +
                ", model='" + model + '\'' +
                '}';
    }
}
