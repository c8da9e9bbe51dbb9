package com.selveren.zltdscanimage;

// Stand-in for the scanner engine SDK's AdjustResult (native library not available): the
// calibration result the native side reports through OnAdjustResultCallback.
public class AdjustResult {
    public int rst;
    public int rstMin;
    public int rstMax;
    public int defaultValue;
    public int level;

    public AdjustResult() {
    }

    public AdjustResult(int rst, int rstMin, int rstMax, int defaultValue, int level) {
        this.rst = rst;
        this.rstMin = rstMin;
        this.rstMax = rstMax;
        this.defaultValue = defaultValue;
        this.level = level;
    }
}
