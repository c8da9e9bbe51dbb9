package com.alibaba.android.vlayout;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for vlayout's (com.alibaba.android.vlayout:vlayout, not served) VirtualLayoutManager.
 * It lays every section out one after another as a vertical LinearLayoutManager list (a section's
 * spans, lanes, gaps and margins are kept by its LayoutHelper but not applied), keeps the sections'
 * LayoutHelpers, tells each of them after a layout pass or scroll which of its positions are on
 * screen, and can be stopped from scrolling vertically.
 */
public class VirtualLayoutManager extends LinearLayoutManager implements LayoutManagerHelper {
    private List<LayoutHelper> layoutHelpers = new ArrayList<>();
    private boolean canScrollVertically = true;

    public VirtualLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    public void setLayoutHelpers(List<LayoutHelper> helpers) {
        this.layoutHelpers = helpers == null ? new ArrayList<LayoutHelper>() : new ArrayList<>(helpers);
        requestLayout();
    }

    public List<LayoutHelper> getLayoutHelpers() {
        return Collections.unmodifiableList(layoutHelpers);
    }

    public void setCanScrollVertically(boolean canScrollVertically) {
        this.canScrollVertically = canScrollVertically;
    }

    @Override
    public boolean canScrollVertically() {
        return canScrollVertically && super.canScrollVertically();
    }

    /**
     * The distance the content has scrolled from its start: exact while the first item is on
     * screen, otherwise estimated from the first child's height; -1 without children.
     */
    public int getOffsetToStart() {
        if (getChildCount() == 0) {
            return -1;
        }
        View first = getChildAt(0);
        int position = getPosition(first);
        int offset = getPaddingTop() - getDecoratedTop(first);
        if (position > 0) {
            offset += position * getDecoratedMeasuredHeight(first);
        }
        return offset;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        dispatchAfterLayout(null, state, 0);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        dispatchAfterLayout(recycler, state, scrolled);
        return scrolled;
    }

    private void dispatchAfterLayout(RecyclerView.Recycler recycler, RecyclerView.State state, int scrolled) {
        int first = findFirstVisibleItemPosition();
        int last = findLastVisibleItemPosition();
        for (LayoutHelper helper : new ArrayList<>(layoutHelpers)) {
            helper.afterLayout(recycler, state, first, last, scrolled, this);
        }
    }
}
