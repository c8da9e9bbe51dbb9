/*
 * A FrameLayout that acts as the nested-scrolling parent of a horizontal RecyclerView and adds an
 * elastic edge. When the list cannot use a horizontal drag, the unconsumed distance shifts this
 * view's own scrollX with growing resistance, and when the nested scroll stops the offset animates
 * back to 0. If the list's fling comes to rest and the list cannot scroll further in the fling's
 * direction, the fling velocity becomes a short bounce past the edge before snapping back. The
 * RecyclerView is captured in onStartNestedScroll, and one scroll listener is attached to it. The
 * nested callbacks and that listener share dragging, nestedScrolled, recyclerScrolled, scrollState
 * and flingVelocity.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import android.content.Context;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;

public class LegoScrollingWrapperView extends FrameLayout implements NestedScrollingParent {
    private RecyclerView recyclerView;
    private Scroller scroller;
    private Scroller flingScroller;
    private NestedScrollingParentHelper nestedHelper;
    private boolean interceptHorizontalMove = true;
    private boolean overscrollEnabled = true;
    private int screenWidth;
    private int touchSlop;

    private boolean dragging;
    private boolean listenerAttached;

    /**
     * Passed as flingScroller's minimum and maximum final X, so a bounce moves this view at most
     * 40 px past the edge.
     */
    private int maxFlingVelocity = 40;
    // 0 = idle
    private int scrollState = 0;
    private int flingVelocity;
    /**
     * True once the list has moved horizontally since it was last idle; a bounce needs the list to
     * have actually scrolled.
     */
    private boolean recyclerScrolled;

    /**
     * True once the current nested scroll has passed unconsumed horizontal distance to this view.
     * Such a gesture has already overscrolled by drag and gets no fling bounce.
     */
    private boolean nestedScrolled;
    /**
     * Upper limit, in ms, for every animation duration produced by computeDuration.
     */
    private int maxDuration = 400;

    public LegoScrollingWrapperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollers();
    }

    public LegoScrollingWrapperView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollers();
    }

    /**
     * canScrollHorizontally only looks at the sign of the direction, so the bounce starts only
     * when the list cannot scroll further in the fling's direction. flingScroller is used only to
     * compute where a fling from 0 with that velocity would stop, clamped to ±maxFlingVelocity.
     * scroller then animates to that point, and scheduleScrollStep snaps back once it finishes.
     */
    private void flingAndSettle() {
        if (!ViewCompat.canScrollHorizontally(recyclerView, flingVelocity > 0
                ? touchSlop : -touchSlop)) {
            flingScroller.fling(0, 0, flingVelocity, 0, -maxFlingVelocity,
                    maxFlingVelocity, Integer.MIN_VALUE, Integer.MAX_VALUE);
            int finalX = flingScroller.getFinalX();
            // Uses 6 ms per px, capped at maxDuration, so a final X of 40 gives 240 ms.
            int duration = computeDuration(finalX, 6);
            scroller.startScroll(0, 0, finalX, 0, duration);
            scheduleScrollStep();
        }
    }

    private int computeDuration(int dx, int divider) {
        // Example: dx -50 with divider 10 gives 500, capped to 400 ms; dx 0 gives 0 ms.
        int duration = Math.abs(dx) * divider;
        return duration > maxDuration ? maxDuration : duration;
    }

    /**
     * Animates scrollX from its current value back to 0 at 10 ms per px. invalidate triggers a
     * redraw, and computeScroll advances the animation on each frame.
     */
    private void snapBack() {
        int duration = computeDuration(getScrollX(), 10);
        scroller.startScroll(getScrollX(), 0, -getScrollX(), 0, duration);
        invalidate();
    }

    /**
     * Advances scroller once per animation frame by reposting itself. When the scroll ends it
     * calls snapBack, so a bounce always finishes at scrollX 0.
     */
    private void scheduleScrollStep() {
        Runnable scrollStep = new Runnable() {
            @Override
            public void run() {
                if (scroller.computeScrollOffset()) {
                    int currX = scroller.getCurrX();
                    int currY = scroller.getCurrY();
                    scrollTo(currX, currY);
                    scheduleScrollStep();
                } else {
                    snapBack();
                }
            }
        };
        ViewCompat.postOnAnimation(this, scrollStep);
    }

    private void initScrollers() {
        nestedHelper = new NestedScrollingParentHelper(this);
        scroller = new Scroller(getContext(), new DecelerateInterpolator());
        flingScroller = new Scroller(getContext(), new DecelerateInterpolator());
        // Falls back to 1080 when the reported width is not positive. screenWidth is the divisor
        // in onNestedScroll, so it must not be 0.
        screenWidth = DisplayUtil.getScreenWidthDp(getContext()) > 0 ? DisplayUtil.getScreenWidthDp(getContext()) : (int) 1080;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Both flags must be true for this view to accept a nested scroll.
     */
    private boolean isInterceptEnabled() {
        return interceptHorizontalMove && overscrollEnabled;
    }

    /**
     * While dragging, ancestors are asked not to intercept, which keeps the horizontal gesture
     * with this view and its list.
     */
    private void setDragging(boolean dragging) {
        this.dragging = dragging;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(dragging);
        }
    }

    private void attachRecyclerListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only horizontal movement counts toward a bounce.
                if (dx != 0) {
                    recyclerScrolled = true;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 0 = idle, 2 = settling
                if (!nestedScrolled && recyclerScrolled && newState == 0 &&
                        scrollState == 2) {
                    // Reached only on the change from settling to idle, after the list moved and
                    // no unconsumed scroll reached this view during the gesture.
                    flingAndSettle();
                }
                if (newState == 0) {
                    recyclerScrolled = false;
                }
                // Stored after the check, so the comparison above sees the previous state.
                scrollState = newState;
            }
        });
    }

    @Override
    public int computeHorizontalScrollExtent() {
        return 0;
    }

    // non-zero range lets parents see this view as horizontally scrollable
    @Override
    public int computeHorizontalScrollOffset() {
        return interceptHorizontalMove ? 3 : 0;
    }

    @Override
    public int computeHorizontalScrollRange() {
        return interceptHorizontalMove ? 5 : 0;
    }

    @Override
    public void computeScroll() {
        // Advances scroller during draw, which drives the snapBack animation that invalidate
        // starts.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    @Override
    public int computeVerticalScrollExtent() {
        return 0;
    }

    @Override
    public int computeVerticalScrollOffset() {
        return 0;
    }

    @Override
    public int computeVerticalScrollRange() {
        return 0;
    }

    @Override
    public int getNestedScrollAxes() {
        return nestedHelper.getNestedScrollAxes();
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // Only records the velocity for a later bounce; returning false leaves the fling to the
        // list.
        flingVelocity = (int) velocityX;
        return false;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // Before dragging, only a move past touch slop that is more horizontal than vertical
        // starts a drag. Nothing is consumed in that phase.
        if (!dragging) {
            int adx = Math.abs(dx);
            int ady = Math.abs(dy);
            if (adx > touchSlop && adx > ady) {
                setDragging(true);
            }

        } else {
            // While offset to the left (negative scrollX) and moving right, the move first pulls
            // this view back toward 0 and is consumed so the list does not scroll. It is clamped
            // to stop exactly at 0. Example: scrollX -30 and dx 50 consume 30, leave scrollX at 0,
            // and leave 20 for the list.
            if (getScrollX() < 0 && dx > 0) {
                if (getScrollX() + dx >= 0) {
                    dx = Math.abs(getScrollX());
                }
                LegoLog.debug("ScrollingWrapperView", "consumed_x=" + dx);
                consumed[0] = dx;
                scrollBy(dx, 0);
            } else if (getScrollX() > 0 && dx < 0) {
                if (getScrollX() + dx <= 0) {
                    dx = -Math.abs(getScrollX());
                }
                LegoLog.debug("ScrollingWrapperView", "consumed_x=" + dx);
                consumed[0] = dx;
                scrollBy(dx, 0);
            }
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Resistance grows with the offset. dxUnconsumed 40 at scrollX 0 moves 20 px. At scrollX
        // 540 with screenWidth 1080 it is scaled to 20 and moves 10 px.
        int scroll = (int) (dxUnconsumed * (1 - Math.abs(getScrollX() * 1.0f / screenWidth)));
        scrollBy(scroll / 2, 0);
        if (!nestedScrolled && dxUnconsumed != 0) {
            nestedScrolled = true;
        }
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        nestedHelper.onNestedScrollAccepted(child, target, axes);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // When interception is disabled, the RecyclerView scrolls alone with no elastic edge.
        if (!isInterceptEnabled()) {
            return false;
        }

        // The cast expects the nested-scrolling target to be a RecyclerView. listenerAttached is
        // never cleared, so the listener goes only on the first target seen.
        this.recyclerView = (RecyclerView) target;
        if (!listenerAttached) {
            attachRecyclerListener();
            listenerAttached = true;
        }
        // Each new nested scroll starts with no overscroll recorded, so a bounce stays possible
        // unless this gesture overscrolls.
        nestedScrolled = false;
        // 1 = horizontal axis
        return 1 == nestedScrollAxes;
    }

    @Override
    public void onStopNestedScroll(View target) {
        nestedHelper.onStopNestedScroll(target);
        // Ending any nested scroll releases the ancestors and returns scrollX to 0.
        setDragging(false);
        snapBack();
    }

    /**
     * Turning this off also makes the horizontal scroll offset and range report 0.
     */
    public void setInterceptHorizontalMove(boolean interceptHorizontalMove) {
        this.interceptHorizontalMove = interceptHorizontalMove;
    }

    public void setOverscroll(boolean overscrollEnabled) {
        this.overscrollEnabled = overscrollEnabled;
    }
}
