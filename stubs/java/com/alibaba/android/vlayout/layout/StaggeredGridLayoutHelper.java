package com.alibaba.android.vlayout.layout;

/**
 * Stand-in for vlayout's (not served) StaggeredGridLayoutHelper: a waterfall section's lane count
 * and gaps.
 */
public class StaggeredGridLayoutHelper extends BaseLayoutHelper {
    private int mNumLanes = 0;
    private int mHGap = 0;
    private int mVGap = 0;

    public StaggeredGridLayoutHelper() {
        this(1, 0);
    }

    public StaggeredGridLayoutHelper(int lanes, int gap) {
        setLane(lanes);
        setGap(gap);
    }

    public void setGap(int gap) {
        setHGap(gap);
        setVGap(gap);
    }

    public void setHGap(int hGap) {
        this.mHGap = hGap;
    }

    public void setVGap(int vGap) {
        this.mVGap = vGap;
    }

    public void setLane(int lane) {
        this.mNumLanes = lane;
    }

    public int getLane() {
        return mNumLanes;
    }
}
