/*
 * Holds the six values that size a render: video width and height, view width and height, clip
 * type and video rotation, starting from the 1080x1920 defaults of GLCoordData. It is a plain
 * mutable holder with value equality, so a copy made with the copy constructor equals its source
 * until either one is changed.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.gl.util;

/**
 * 纹理渲染数据参数
 */

public class RenderSizeParam {
    private int mVideoWidth = GLCoordData.DEFAULT_WIDTH;
    private int mVideoHeight = GLCoordData.DEFAULT_HEIGHT;
    private int mViewWidth = GLCoordData.DEFAULT_WIDTH;
    private int mViewHeight = GLCoordData.DEFAULT_HEIGHT;
    private int mClipType = 0;
    /**
     * Stored as given; nothing here passes it through transformRotation, so it may hold degrees or
     * an index.
     */
    private int mVideoRotation = 0;

    public RenderSizeParam() {

    }

    /**
     * A null source leaves every field at its default instead of throwing.
     */
    public RenderSizeParam(RenderSizeParam other) {
        if (other == null) return;
        this.mVideoWidth = other.getVideoWidth();
        this.mVideoHeight = other.getVideoHeight();
        this.mViewWidth = other.getViewWidth();
        this.mViewHeight = other.getViewHeight();
        this.mClipType = other.getClipType();
        this.mVideoRotation = other.getVideoRotation();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        RenderSizeParam o = (RenderSizeParam) obj;

        // All six fields take part, the same ones hashCode uses, so equal objects always hash
        // alike.
        return mVideoWidth == o.mVideoWidth &&
                mVideoHeight == o.mVideoHeight &&
                mViewWidth == o.mViewWidth &&
                mViewHeight == o.mViewHeight &&
                mClipType == o.mClipType &&
                mVideoRotation == o.mVideoRotation;
    }

    @Override
    public int hashCode() {
        // Folds the fields in order with 17 and 37, and int overflow simply wraps. Every field is
        // mutable, so changing one after the object is put in a hash-based set or map changes its
        // hash, and the entry can no longer be found.
        int result = 17;
        result = result * 37 + mVideoWidth;
        result = result * 37 + mVideoHeight;
        result = result * 37 + mViewWidth;
        result = result * 37 + mViewHeight;
        result = result * 37 + mClipType;
        result = result * 37 + mVideoRotation;
        return result;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getViewWidth() {
        return mViewWidth;
    }

    public int getViewHeight() {
        return mViewHeight;
    }

    public int getClipType() {
        return mClipType;
    }

    public int getVideoRotation() {
        return mVideoRotation;
    }

    public void setVideoWidth(int mVideoWidth) {
        this.mVideoWidth = mVideoWidth;
    }

    public void setVideoHeight(int mVideoHeight) {
        this.mVideoHeight = mVideoHeight;
    }

    public void setViewWidth(int mViewWidth) {
        this.mViewWidth = mViewWidth;
    }

    public void setViewHeight(int mViewHeight) {
        this.mViewHeight = mViewHeight;
    }

    public void setClipType(int mClipType) {
        this.mClipType = mClipType;
    }

    public void setVideoRotation(int mVideoRotation) {
        this.mVideoRotation = mVideoRotation;
    }
}
