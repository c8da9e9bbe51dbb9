/*
 * GridLayoutManager whose smooth scrolls stop with the target item at the start edge, and whose
 * instant scrolls place the target at offset 0. Its own public methods satisfy every
 * SnapLayoutProvider method.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class SnappingGridLayoutManager extends GridLayoutManager implements SnapLayoutProvider {

    public SnappingGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        SnapScroller scroller = new SnapScroller(recyclerView.getContext());
            scroller.setTargetPosition(position);
            // Each call builds a new scroller aimed at the position.
            startSmoothScroll(scroller);
    }

    @Override
    public void scrollToPosition(int position) {
        // Offset 0 puts the item flush with the start edge, where plain scrollToPosition only
        // makes it visible.
        super.scrollToPositionWithOffset(position, 0);
    }

    private class SnapScroller extends LinearSmoothScroller {

        public SnapScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Uses the outer manager to decide which way to scroll.
            return SnappingGridLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // Only vertical scrolls align to the start; horizontal ones keep
            // LinearSmoothScroller's default.
            return SNAP_TO_START;
        }
    }
}
