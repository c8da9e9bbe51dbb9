/*
 * Immutable picture-capture settings built through a fluent Builder: format, save path, size and
 * scale type. build() copies the builder fields into a new PictureConfig, so later builder calls
 * do not change configs already built.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;

public class PictureConfig {

    private int mPicFormat;
    private String mPicSavePath;
    private Size mPicSize;

    public int getScaleType() {
        return mScaleType;
    }

    /**
     * This initializer is always overwritten by the constructor; the effective default of 3 comes
     * from Builder.mScaleType.
     */
    private int mScaleType = 3;

    private PictureConfig(Builder builder) {
        mPicFormat = builder.mPicFormat;
        mPicSavePath = builder.mPicSavePath;
        mPicSize = builder.mPicSize;
        mScaleType = builder.mScaleType;
    }

    public int getPicFormat() {
        return mPicFormat;
    }

    public String getPicSavePath() {
        return mPicSavePath;
    }

    public Size getPicSize() {
        return mPicSize;
    }


    public static Builder builder() {
        return new Builder();
    }


    public static final class Builder {
        private int mPicFormat;
        /**
         * Save path defaults to an empty string, not null. The format stays 0 and the size stays
         * null unless set.
         */
        private String mPicSavePath = "";
        private int mScaleType = 3;
        private Size mPicSize;

        public Builder() {
        }

        /**
         * Each call returns a new instance, so one builder can produce several configs with
         * different values.
         */
        public PictureConfig build() {
            return new PictureConfig(this);
        }

        public Builder picFormat(int val) {
            mPicFormat = val;
            return this;
        }

        public Builder picSavePath(String val) {
            mPicSavePath = val;
            return this;
        }

        public Builder picSize(Size val) {
            mPicSize = val;
            return this;
        }


        public Builder scaleType(int val) {
            mScaleType = val;
            return this;
        }

    }
}
