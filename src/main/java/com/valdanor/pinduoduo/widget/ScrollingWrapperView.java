/*
 * Adds a rubber-band horizontal overscroll to a RecyclerView child by acting as its
 * nested-scrolling parent. During a horizontal drag, distance the child cannot use moves this
 * view's own scrollX with damping, and movement back toward rest is consumed before the child gets
 * it. When the drag stops, or a fling runs the list into an edge, the view eases back to scrollX 0
 * through a Scroller. A listener attached to the RecyclerView on the first accepted nested scroll
 * detects flings that ended at an edge without nested overscroll, and plays a short bounce sized
 * from the last fling velocity.
 */
package com.valdanor.pinduoduo.widget;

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
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class ScrollingWrapperView extends FrameLayout implements NestedScrollingParent {
    /**
     * Nested scrolls are accepted only while both this flag and overscrollEnabled are true.
     */
    private boolean interceptHorizontalMove = true;
    private boolean overscrollEnabled = true;
    private NestedScrollingParentHelper nestedScrollingHelper;

    private RecyclerView recyclerView;
    private Scroller scroller;
    /**
     * Used only to work out a fling distance; scroller is what moves the view.
     */
    private Scroller flingScroller;
    private int displayWidth;
    private int touchSlop;

    private boolean disallowIntercept = false;
    private boolean listenerAttached = false;

    /**
     * Used as the fling's minimum and maximum X, so a bounce travels at most 40 px either way.
     */
    private int minVelocity = 40;
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;
    private int lastFlingVelocity = 0;
    private boolean hasScrolled = false;
    private boolean hasNestedScroll = false;
    /**
     * Cap in milliseconds on every duration from computeDuration.
     */
    private int maxDuration = 400;

    public ScrollingWrapperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollers();
    }

    public ScrollingWrapperView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollers();
    }

    private void flingAndSettle() {
        int direction = lastFlingVelocity > 0 ? 1 : -1;
        // If the list can still move touchSlop pixels in the fling direction, the fling did not
        // end at an edge, so there is no bounce. A velocity of 0 counts as direction -1.
        if (ViewCompat.canScrollHorizontally(recyclerView, touchSlop * direction)) {
            return;
        }
        // Example: a large positive velocity ends at 40, which gives 40 * 6 = 240 ms.
        flingScroller.fling(0, 0, lastFlingVelocity, 0, -minVelocity, minVelocity, Integer.MIN_VALUE, Integer.MAX_VALUE);
        int destination = flingScroller.getFinalX();
        int duration = computeDuration(destination, 6);
        scroller.startScroll(0, 0, destination, 0, duration);
        runScrollAnimation();
    }

    private int computeDuration(int destination, int ratio) {
        // Example: 30 px at ratio 10 is 300 ms; 50 px would be 500 and is capped at 400.
        int duration = Math.abs(destination) * ratio;
        return duration > maxDuration ? maxDuration : duration;
    }

    private void scrollBackToStart() {
        int duration = computeDuration(getScrollX(), 10);
        // startScroll replaces any animation in progress. invalidate leads to computeScroll, which
        // advances the Scroller back to 0.
        scroller.startScroll(getScrollX(), 0, 0 - getScrollX(), 0, duration);
        invalidate();
    }

    /**
     * 使用 ViewCompat.postOnAnimation 在下一帧推进 scroller 动画，结束后回弹
     */
    private void runScrollAnimation() {
        ViewCompat.postOnAnimation(this, new Runnable() {
            @Override
            public void run() {
                if (scroller.computeScrollOffset()) {
                    int x = scroller.getCurrX();
                    int y = scroller.getCurrY();
                    scrollTo(x, y);
                    runScrollAnimation();
                } else {
                    scrollBackToStart();
                }
            }
        });
    }

    private void initScrollers() {
        nestedScrollingHelper = new NestedScrollingParentHelper(this);
        scroller = new Scroller(getContext(), new DecelerateInterpolator());
        flingScroller = new Scroller(getContext(), new DecelerateInterpolator());
        displayWidth = ScreenUtil.getDisplayWidth() > 0 ? ScreenUtil.getDisplayWidth() : 1080;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public int computeHorizontalScrollExtent() {
        // Offset 3 in a range of 5 with extent 0 makes View.canScrollHorizontally answer true in
        // both directions while interception is on, and false when it is off.
        return 0;
    }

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
        // Called during drawing; it keeps invalidating until the Scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            this.invalidate();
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
        return nestedScrollingHelper.getNestedScrollAxes();
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        //记录 scroller 的惯性
        lastFlingVelocity = (int) velocityX;
        // Returning false leaves the fling to the child; the velocity is only stored for
        // flingAndSettle.
        return false;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // 斜滑不拦截
        if (!disallowIntercept) {
            // The first move past touchSlop that is more horizontal than vertical locks the
            // gesture: ancestors may not intercept until onStopNestedScroll clears it.
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                setDisallowIntercept(true); //not to propagate till finished the this scrolling
            }
        } else { //拦截 scroll 事件
            if (getScrollX() < 0 && dx > 0) { //拦截左向位移
                // Takes at most the current offset. Example: scrollX -30, dx 50 gives 30, so the
                // view returns to 0 and the child gets the other 20; dx 10 gives 10.
                int consumed_x = getScrollX() + dx < 0 ? dx : Math.abs(getScrollX());
                LogUtils.d("ScrollingWrapperView", "consumed_x=" + consumed_x);
                consumed[0] = consumed_x;
                scrollBy(consumed_x, 0);
            } else if (getScrollX() > 0 && dx < 0) { //拦截右向位移
                // Mirror case: scrollX 30, dx -50 gives -30.
                int consumed_x = getScrollX() + dx > 0 ? dx : 0 - Math.abs(getScrollX());
                LogUtils.d("ScrollingWrapperView", "consumed_x=" + consumed_x);
                consumed[0] = consumed_x;
                scrollBy(consumed_x, 0);
            }
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        //进行阻尼运算
        float percentage = Math.abs(getScrollX() * 1f / displayWidth);
        float consumed_x = dxUnconsumed * (1 - percentage);
        scrollBy((int) consumed_x / 2, 0);

        // Marks the gesture as overscrolled so the listener skips its fling bounce.
        if (!hasNestedScroll && dxUnconsumed != 0) {
            hasNestedScroll = true;
        }
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        nestedScrollingHelper.onNestedScrollAccepted(child, target, axes);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        //不拦截，返回 false
        if (!isInterceptEnabled()) {
            return false;
        }
        // The target must be a RecyclerView for this cast.
        recyclerView = (RecyclerView) target;
        // The listener is attached once, to the first RecyclerView seen.
        if (!listenerAttached) {
            registerScrollListener();
            listenerAttached = true;
        }
        hasNestedScroll = false;
        // Only the pure horizontal axis is accepted; any vertical bit rejects the scroll.
        return axes == View.SCROLL_AXIS_HORIZONTAL;
    }

    @Override
    public void onStopNestedScroll(View child) {
        nestedScrollingHelper.onStopNestedScroll(child);
        setDisallowIntercept(false);
        // Every nested scroll ends by releasing the lock and easing back to 0.
        scrollBackToStart();
    }

    private boolean isInterceptEnabled() {
        return interceptHorizontalMove && overscrollEnabled;
    }

    private void setDisallowIntercept(boolean disallowIntercept) {
        this.disallowIntercept = disallowIntercept;
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    private void registerScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dx != 0) {
                    hasScrolled = true;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A bounce runs only when a settle (fling) ends in idle, the list moved
                // horizontally, and no nested overscroll happened.
                if (!hasNestedScroll && hasScrolled && newState == RecyclerView.SCROLL_STATE_IDLE &&
                    scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                    flingAndSettle();
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Clears the horizontal-movement mark for the next scroll.
                    hasScrolled = false;
                }
                scrollState = newState;
            }
        });
    }

    public void setInterceptHorizontalMove(boolean intercept) {
        this.interceptHorizontalMove = intercept;
    }

    public void setOverscroll(boolean overscrollEnabled) {
        this.overscrollEnabled = overscrollEnabled;
    }
}
