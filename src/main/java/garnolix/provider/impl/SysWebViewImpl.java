/*
 * A platform android.webkit.WebView subclass that lets a pluggable TouchEventDelegate take over
 * touch dispatch, interception, scroll computation and over-scroll, falling back to the platform
 * behavior when no delegate is set. A separate scroll listener, when present, takes over
 * scroll-change notifications ahead of the delegate. The callSuper methods expose the base
 * implementations so the delegate can reach default handling without re-entering these overrides.
 * Unlike the engine view it keeps no wrapper, stored scroll position, force-dark access or
 * async-draw gate on scrollTo.
 */
package garnolix.provider.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import garnolix.webkit.TouchEventDelegate;

public class SysWebViewImpl extends WebView {

    /**
     * When non-null, this receives each touch, intercept, scroll computation and over-scroll
     * callback with this view passed in; null means the platform WebView handles them.
     */
    private TouchEventDelegate touchEventDelegate;
    /**
     * While set, this alone receives scroll changes; neither the delegate nor the base class is
     * called.
     */
    private garnolix.webkit.extension.OnScrollChangeListener scrollChangeListener;

    public SysWebViewImpl(Context context) {
        super(context);
    }

    public SysWebViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SysWebViewImpl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * These bypass the overrides below, so a delegate can call the default behavior without being
     * routed back to itself.
     */
    public void callSuperOnScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public boolean callSuperOnTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void callSuperOnOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public int computeHorizontalScrollExtent() {
        return super.computeHorizontalScrollExtent();
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return super.computeHorizontalScrollOffset();
    }

    @Override
    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    /**
     * With a delegate set, the base computeScroll does not run here; the delegate can invoke it
     * through callSuperComputeScroll.
     */
    @Override
    public void computeScroll() {
        if (touchEventDelegate != null) {
            touchEventDelegate.computeScroll(this);
        } else {
            super.computeScroll();
        }
    }

    @Override
    public int computeVerticalScrollExtent() {
        return super.computeVerticalScrollExtent();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    public void callSuperComputeScroll() {
        super.computeScroll();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchEventDelegate != null) {
            return touchEventDelegate.dispatchTouchEvent(event, this);
        }
        return super.dispatchTouchEvent(event);
    }

    public boolean callSuperOnInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    public boolean callSuperDispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);

    }

    public boolean callSuperOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                maxOverScrollY, isTouchEvent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent p1) {
        if (touchEventDelegate != null) {
            return touchEventDelegate.onInterceptTouchEvent(p1, this);
        }
        return super.onInterceptTouchEvent(p1);
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (touchEventDelegate != null) {
            touchEventDelegate.onOverScrolled(scrollX, scrollY, clampedX, clampedY, this);
        } else {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    /**
     * Exactly one handler runs: the scroll listener if set, otherwise the delegate, otherwise the
     * base class.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
        } else if (touchEventDelegate != null) {
            touchEventDelegate.onScrollChanged(l, t, oldl, oldt, this);
        } else {
            super.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * Focus is requested before dispatch, so the view takes focus on touch even when a delegate
     * consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasFocus()) {
            requestFocus();
        }

        if (touchEventDelegate != null) {
            return touchEventDelegate.onTouchEvent(event, this);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (touchEventDelegate != null) {
            return touchEventDelegate.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                    maxOverScrollX, maxOverScrollY, isTouchEvent, this);
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                maxOverScrollY, isTouchEvent);
    }

    /**
     * Passing null restores the delegate-then-base order in onScrollChanged.
     */
    public void setOnScrollChangeListener(garnolix.webkit.extension.OnScrollChangeListener l) {
        scrollChangeListener = l;
    }

    /**
     * Passing null returns every routed callback to the platform implementation.
     */
    public void setTouchEventDelegate(TouchEventDelegate delegate) {
        this.touchEventDelegate = delegate;
    }

}
