/*
 * Staggered-grid layout manager for a parent product list that nests a ChildRecyclerView. When
 * attached to a ParentProductListView, it decides vertical scrolling from that list's child and
 * its parentTouchable flag, so the parent stops while the child is scrolled away from its top.
 * Exceptions from scrolling, disappearing-view handling and layout are reported through
 * NestRecyclerErrorReporter and logged instead of thrown.
 */
package com.valdanor.pinduoduo.app_base_ui.widget.nest_recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;

import com.valdanor.core.log.Logger;

public class BottomRecStaggerGridLayoutManager extends StaggeredGridLayoutManager {
    /**
     * Stays null unless the manager is attached to a ParentProductListView; canScrollVertically
     * then falls back to the default.
     */
    private ParentProductListView parentList;
    public BottomRecStaggerGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            return super.scrollVerticallyBy(dy, recycler, state);
        } catch (Exception ex) {
            NestRecyclerErrorReporter.report("BottomRecStaggerGridLayoutManager scrollVerticallyBy", null, ex);
            Logger.e("BottomRecStaggerGridLayoutManager", ex);
            // Returning 0 tells RecyclerView that no distance was consumed, so the failed step is
            // dropped.
            return 0;
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        if (view instanceof ParentProductListView) {
            parentList = (ParentProductListView) view;
        }
    }

    @Override
    public boolean canScrollVertically() {
        if (parentList == null) {
            return super.canScrollVertically();
        }
        ChildRecyclerView child = parentList.getChildRecyclerView();
        if (child == null) {
            // Without a child, the parent's touch flag alone decides.
            return parentList.parentTouchable.get();
        }
        // While the child is off its top, the parent is locked so the child keeps the gesture.
        // Past this check the child is at its top, so the final expression yields true.
        if (!child.isAtTop2()) {
            return false;
        }
        return parentList.parentTouchable.get() || child.isAtTop2();
    }

    @Override
    public void addDisappearingView(View child) {
        try {
            super.addDisappearingView(child);
        } catch (Exception ex) {
            NestRecyclerErrorReporter.report("BottomRecStaggerGridLayoutManager addDisappearingView", null, ex);
            Logger.e("BottomRecStaggerGridLayoutManager", ex);
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);

        } catch (Exception ex) {
            NestRecyclerErrorReporter.report("BottomRecStaggerGridLayoutManager onLayoutChildren", null, ex);
            Logger.e("BottomRecStaggerGridLayoutManager", ex);
        }
    }
}
