package com.alibaba.android.vlayout.layout;

/**
 * Stand-in for vlayout's (not served) LinearLayoutHelper: a section of items one below the other,
 * with a gap between them.
 */
public class LinearLayoutHelper extends BaseLayoutHelper {
    private int mDividerHeight;

    public LinearLayoutHelper() {
        this(0);
    }

    public LinearLayoutHelper(int dividerHeight) {
        setDividerHeight(dividerHeight);
    }

    public void setDividerHeight(int dividerHeight) {
        this.mDividerHeight = Math.max(0, dividerHeight);
    }
}
