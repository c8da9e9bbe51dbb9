package com.valdanor.pinduoduo.lego.bundle;

import android.support.v7.widget.RecyclerView;

import com.alibaba.android.vlayout.LayoutManagerHelper;

/**
 * The list's linear/grid section (a grid of spanCount columns; one column is a plain linear
 * list), reporting its items' visibility.
 */
public class LinearHelper extends LegoGridLayoutHelper implements VisibilityLayoutHelper {
    private final VisibilityTracker tracker = new VisibilityTracker();

    public LinearHelper(int spanCount) {
        super(spanCount);
    }

    @Override
    public void setVisibilityListener(VisibilityListener listener) {
        tracker.setListener(listener);
    }

    @Override
    public void afterLayout(RecyclerView.Recycler recycler, RecyclerView.State state, int startPosition, int endPosition,
                            int scrolled, LayoutManagerHelper helper) {
        tracker.update(this, startPosition, endPosition, helper);
    }
}
