package com.alibaba.android.vlayout.layout;

/**
 * Stand-in for vlayout's (not served) BaseLayoutHelper: adds a section's item aspect ratio
 * (width / height; not positive = none).
 */
public abstract class BaseLayoutHelper extends MarginLayoutHelper {
    protected float mAspectRatio = Float.NaN;

    public void setAspectRatio(float aspectRatio) {
        this.mAspectRatio = aspectRatio;
    }

    public float getAspectRatio() {
        return mAspectRatio;
    }
}
