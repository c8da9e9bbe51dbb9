/*
 * Nested child list used inside a ParentProductListView. It records the velocity of successful
 * upward flings and the distance scrolled since. When scrolling goes idle with the list at its
 * top, settleScroll finds the enclosing ParentProductListView and flings it upward with the
 * leftover distance. isAtTop2 is the top test the parent classes use to decide who scrolls.
 */
package com.valdanor.pinduoduo.app_base_ui.widget.nest_recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.valdanor.pinduoduo.app_base_ui.widget.ProductListView;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class ChildRecyclerView extends ProductListView {

    private ParentProductListView parentList;
    private FlingHelper flingCalculator;
    private int scrollState;
    private int flingRange = 0;
    /**
     * Velocity of the last successful upward fling (negative), 0 otherwise; cleared on ACTION_DOWN
     * and after a handoff.
     */
    private int pendingFling = 0;
    private boolean resetOffset = false;
    /**
     * Sum of dy since the last upward fling began; negative while moving up.
     */
    private int scrollOffset = 0;

    public ChildRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parentList = null;
        initView(context);
    }

    public ChildRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parentList = null;
        initView(context);
    }

    private void initView(Context context) {
        flingCalculator = new FlingHelper(context);
        flingRange = flingCalculator.getFlingVelocity(ScreenUtil.getScreenHeight() * 4.0F);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setupScrollListener();
    }

    private void setupScrollListener() {
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // fling sets resetOffset, so the first frame of a new fling drops earlier travel.
                if (resetOffset) {
                    scrollOffset = 0;
                    resetOffset = false;
                }
                scrollOffset += dy;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    settleScroll();
                }
                scrollState = newState;
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    // 子列表滚到顶后，把剩余的惯性距离交还给父列表
    private void settleScroll() {
        // The parent is looked up again on each settle, so the list finds its current
        // ParentProductListView ancestor.
        parentList = findParentList();
        if (parentList == null) {
            return;
        }
        if (isAtTop2()) {
            if (pendingFling != 0) {
                double theoreticalDist = flingCalculator.getFlingDistance(pendingFling);
                // Example: a theoretical distance of 3000 and scrollOffset -1200 leave 1800, so
                // the parent is flung with the negated velocity for 1800. The counters are cleared
                // only when a fling was pending.
                if (theoreticalDist > Math.abs(scrollOffset)) {
                    parentList.fling(0, -flingCalculator.getFlingVelocity(theoreticalDist + scrollOffset));
                }
                scrollOffset = 0;
                pendingFling = 0;
            }
        }
    }

    private ParentProductListView findParentList() {
        ViewParent parent = getParent();
        if (parent == null) {
            return null;
        }
        // Walks up the view hierarchy; reaching a null parent ends the search with null.
        while (!(parent instanceof ParentProductListView)) {
            if (parent == null) {
                return null;
            }
            parent = parent.getParent();
        }
        return (ParentProductListView) parent;
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // A detached list refuses flings and leaves pendingFling unchanged.
        if (!isAttachedToWindow()) {
            return false;
        }
        boolean fling = super.fling(velocityX, velocityY);
        // Only successful upward flings are kept for handoff; any other result clears
        // pendingFling.
        if (fling && velocityY < 0) {
            resetOffset = true;
            pendingFling = velocityY;
        } else {
            pendingFling = 0;
        }
        return fling;
    }

    public boolean isAtTop2() {
        return !canScrollVertically(-1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A new touch cancels any pending handoff to the parent.
            pendingFling = 0;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
