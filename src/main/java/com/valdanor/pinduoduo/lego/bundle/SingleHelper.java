package com.valdanor.pinduoduo.lego.bundle;

import android.support.v7.widget.RecyclerView;

import com.alibaba.android.vlayout.LayoutManagerHelper;
import com.alibaba.android.vlayout.layout.SingleLayoutHelper;

/**
 * The list's single-item section, reporting its item's visibility.
 */
public class SingleHelper extends SingleLayoutHelper implements VisibilityLayoutHelper {
    private final VisibilityTracker tracker = new VisibilityTracker();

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
