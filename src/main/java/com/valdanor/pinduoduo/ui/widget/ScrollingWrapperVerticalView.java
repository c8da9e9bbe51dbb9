/*
 * Wraps a RecyclerView as a nested scrolling parent and gives it an elastic overscroll by moving
 * this layout's own scroll offset. onStartNestedScroll accepts vertical nested scrolls and
 * attaches a listener to the list once. onNestedPreScroll first claims the gesture from ancestors
 * and then hands movement back toward offset zero. onNestedScroll follows the distance the list
 * could not use, damped, and onStopNestedScroll springs back. When the list settles after a fling
 * without any nested overscroll, startFling plays a short bounce using the recorded fling velocity
 * and then resets the offset.
 */
package com.valdanor.pinduoduo.ui.widget;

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

import com.valdanor.pinduoduo.basekit.log.LogUtils;
import com.valdanor.pinduoduo.widget.scroll.listener.OnScrollChangeListener;

public class ScrollingWrapperVerticalView extends FrameLayout implements NestedScrollingParent {
    /**
     * scroller animates this view's own scroll offset; flinger is only used to compute how far a
     * fling would travel.
     */
    protected Scroller scroller, flinger;
    protected NestedScrollingParentHelper nestedHelper;
    protected int touchSlop;
    /**
     * The latest nested scroll target, assumed to be a RecyclerView.
     */
    protected RecyclerView recyclerView;
    private boolean interceptVerticalMove = true, overscrollEnabled = true;
    /**
     * True once a vertical move has claimed the gesture from ancestors, until the nested scroll
     * stops.
     */
    protected boolean isIntercepting = false;
    /**
     * Makes the listener attach once, to the first RecyclerView target only.
     */
    private boolean isListenerAdded = false;
    /**
     * The list's previous scroll state, used to detect a settle-to-idle transition.
     */
    private int scrollState = 0;
    protected com.valdanor.pinduoduo.widget.scroll.listener.OnScrollChangeListener scrollChangeListener;
    protected int flingVelocity = 0;
    /**
     * hasScrolled marks that the list moved during the current scroll, and hasNestedScrolled marks
     * unconsumed distance during the current nested scroll.
     */
    private boolean hasScrolled = false, hasNestedScrolled = false;

    public ScrollingWrapperVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollers();
    }

    public ScrollingWrapperVerticalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollers();
    }

    private void initScrollers() {
        nestedHelper = new NestedScrollingParentHelper(this);
        scroller = new Scroller(getContext(), new DecelerateInterpolator());
        flinger = new Scroller(getContext(), new DecelerateInterpolator());
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

    }

    private boolean canStartNestedScroll() {
        // Nested scrolling is accepted only while both vertical interception and overscroll are
        // enabled.
        return interceptVerticalMove && overscrollEnabled;
    }

    private void addRecyclerScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy != 0) {
                    hasScrolled = true;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // the list stopped after settling without any nested overscroll: bounce with the last fling velocity
                if (!hasNestedScrolled && hasScrolled && newState == RecyclerView.SCROLL_STATE_IDLE && scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                    startFling();
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Each idle state ends a scroll, so the next movement is tracked afresh.
                    hasScrolled = false;
                }
                scrollState = newState;
            }
        });
    }

    private void resetScroll() {
        // Duration is 10 ms per pixel of offset, capped at 400: offset -30 gives 300 ms and -60
        // gives 400.
        int duration = calcDuration(getScrollY(), 10);
        scroller.startScroll(0, getScrollY(), 0, -getScrollY(), duration);
        invalidate();
    }

    @Override
    public int computeHorizontalScrollExtent() {
        return 0;
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return 0;
    }

    @Override
    public int computeHorizontalScrollRange() {
        return 0;
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the scroller's position; the spring-back from resetScroll is driven
        // here through invalidate.
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX(), y = scroller.getCurrY();
            scrollTo(x, y);
            invalidate();
        }
    }

    @Override
    public int computeVerticalScrollExtent() {
        return 0;
    }

    @Override
    public int computeVerticalScrollOffset() {
        // Offset 3 and range 5 with extent 0 make View.canScrollVertically report true in both
        // directions while vertical interception is on, and false when it is off.
        return interceptVerticalMove ? 3 : 0;
    }

    @Override
    public int computeVerticalScrollRange() {
        return interceptVerticalMove ? 5 : 0;
    }

    @Override
    public int getNestedScrollAxes() {
        return nestedHelper.getNestedScrollAxes();
    }

    protected void startFling() {
        // No bounce while the list can still scroll touchSlop pixels in the fling direction.
        if(ViewCompat.canScrollVertically(recyclerView, flingVelocity > 0 ? touchSlop : -touchSlop)) {
            return;
        }
        // Simulates the fling from 0 with the recorded velocity, and the result is clamped to
        // between -40 and 40 pixels.
        flinger.fling(0, 0, 0, flingVelocity, Integer.MIN_VALUE, Integer.MAX_VALUE, -40, 40);
        int y = flinger.getFinalY();
        // At 6 ms per pixel, a final y of 40 gives a 240 ms bounce.
        int duration = calcDuration(y, 6);
        scroller.startScroll(0, 0, 0, y, duration);
        scheduleScrollStep();
    }

    protected int calcDuration(int dist, int factor) {
        // The duration is the absolute distance times the factor, capped at 400.
        int duration = Math.abs(dist) * factor;
        duration = duration > 400 ? 400 : duration;
        return duration;
    }

    protected void scheduleScrollStep() {
        // Posts one step per animation frame until the scroller finishes, then starts the
        // spring-back to zero.
        ViewCompat.postOnAnimation(this, new Runnable() {
            @Override
            public void run() {
                if (scroller.computeScrollOffset()) {
                    int x = scroller.getCurrX(), y = scroller.getCurrY();
                    scrollTo(x, y);
                    scheduleScrollStep();
                } else {
                    resetScroll();
                }
            }
        });
    }

    protected void setDisallowIntercept(boolean isIntercept) {
        // Records that the gesture is claimed and asks every ancestor not to intercept touches
        // while it is.
        isIntercepting = isIntercept;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(isIntercept);
        }
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // Only records the velocity; returning false lets the list fling by itself.
        flingVelocity = (int) velocityY;
        return false;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        if (!isIntercepting) {
            int dxAbs = Math.abs(dx), dyAbs = Math.abs(dy);
            // Before claiming, a move larger than touchSlop and more vertical than horizontal
            // claims the gesture.
            if (dyAbs > touchSlop && dyAbs > dxAbs) {
                setDisallowIntercept(true);
            }
        } else {
            // While offset, movement back toward zero is consumed up to the offset so the view
            // stops exactly at 0: scrollY -20 with dy 30 consumes 20, and scrollY 15 with dy -40
            // consumes -15.
            if (getScrollY() < 0 && dy > 0) {
                dy = getScrollY() + dy >= 0 ? Math.abs(getScrollY()) : dy;
                LogUtils.d("ScrollingWrapperView", "consumed_y=" + dy);
                consumed[1] = dy;
                scrollBy(0, dy);
            } else if (getScrollY() > 0 && dy < 0) {
                dy = getScrollY() + dy <= 0 ? -Math.abs(getScrollY()) : dy;
                LogUtils.d("ScrollingWrapperView", "consumed_y=" + dy);
                consumed[1] = dy;
                scrollBy(0, dy);
            }
        }

    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // the further this view is already offset, the less of the unconsumed distance it follows
        int consumed_y = (int) (dyUnconsumed * (1.0f - Math.abs(getScrollY() * 1.0f / getHeight()))) / 2;
        // With height 1000, scrollY -200 and dyUnconsumed -50, the factor is 0.8, giving -40, then
        // halved to -20.
        scrollBy(0, consumed_y);
        if (!hasNestedScrolled && dyUnconsumed != 0) {
            hasNestedScrolled = true;
        }
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        nestedHelper.onNestedScrollAccepted(child, target, axes);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        if (!canStartNestedScroll()) {
            return false;
        }
        // The cast assumes every target is a RecyclerView.
        recyclerView = (RecyclerView) target;
        if (!isListenerAdded) {
            addRecyclerScrollListener();
            isListenerAdded = true;
        }
        // Reset at the start of each nested scroll, so the fling bounce check only sees overscroll
        // from the current gesture.
        hasNestedScrolled = false;
        // Accepts only a purely vertical axis value.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onStopNestedScroll(View child) {
        nestedHelper.onStopNestedScroll(child);
        // Releases the gesture claim and springs the offset back to zero.
        setDisallowIntercept(false);
        resetScroll();
    }

    /**
     * Also switches the fixed vertical scroll metrics between their nonzero values and zero.
     */
    public void setInterceptVerticalMove(boolean interceptVerticalMove) {
        this.interceptVerticalMove = interceptVerticalMove;
    }

    public void setOnScrollChangeListener(com.valdanor.pinduoduo.widget.scroll.listener.OnScrollChangeListener listener) {
        this.scrollChangeListener = listener;
    }

    public void setOverscroll(boolean overscroll) {
        this.overscrollEnabled = overscroll;
    }
}
