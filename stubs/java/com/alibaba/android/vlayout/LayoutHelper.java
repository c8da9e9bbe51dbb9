package com.alibaba.android.vlayout;

import android.support.v7.widget.RecyclerView;

/**
 * Stand-in for vlayout's (com.alibaba.android.vlayout, not served) LayoutHelper: the layout of one
 * section (a range of adapter positions) of a VirtualLayoutManager. This stand-in keeps the range
 * and item count and gets the afterLayout call after each layout pass and scroll; the sections are
 * laid out by VirtualLayoutManager as one vertical list.
 */
public abstract class LayoutHelper {
    private int itemCount;
    private int rangeStart = -1;
    private int rangeEnd = -1;

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    /** The section's first and last adapter position (inclusive); an empty section has start > end. */
    public void setRange(int start, int end) {
        this.rangeStart = start;
        this.rangeEnd = end;
    }

    public int getRangeStart() {
        return rangeStart;
    }

    public int getRangeEnd() {
        return rangeEnd;
    }

    public boolean isOutOfRange(int position) {
        return position < rangeStart || position > rangeEnd;
    }

    /**
     * Called after each layout pass and scroll with the adapter positions now on screen
     * (startPosition to endPosition inclusive, -1 when none).
     */
    public void afterLayout(RecyclerView.Recycler recycler, RecyclerView.State state, int startPosition, int endPosition,
                            int scrolled, LayoutManagerHelper helper) {
    }
}
