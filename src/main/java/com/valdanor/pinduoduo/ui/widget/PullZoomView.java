/*
 * Turns a NestedScrollView into a pull-to-zoom container: while the content is at the top,
 * dragging down grows the height of a header view, and lifting the finger animates that height
 * back with a Scroller. It can also start a refresh. onFinishInflate finds the header, anchor and
 * refresh views by their attribute ids. onSizeChanged captures the header's layout params and base
 * height. After that, onTouchEvent changes the height during drags and computeScroll drives the
 * spring-back, and both report to PullZoomListener. onScrollChanged splits scroll positions at the
 * anchor view's top into header and content callbacks and, optionally, shifts the header for a
 * parallax effect.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Scroller;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

public class PullZoomView extends NestedScrollView {
    public static interface RefreshListener {
        /**
         * 刷新
         */
        public void onRefresh();
        /**
         * 是否可刷新
         */
        public boolean canRefresh();
    }
    /**
     * 下拉放大
     */
    public interface PullZoomListener {
        /**
         * @param originalHeight 图原始高
         * @param currentHeight 图当前高
         */
        void onPullZoom(int originalHeight, int currentHeight);
        /**
         * 放大结束
         */
        void onPullZoomEnd();
    }
    /**
     * 滚动监听器
     */
    public interface ScrollListener {
        /**
         * 顶部滚动
         * @param y
         * @param contentTop
         */
        public void onHeaderScroll(int y, int contentTop);
        /**
         * 内容滚动
         * @param l
         * @param t
         * @param oldl
         * @param oldt
         */
        public void onContentScroll(int l, int t, int oldl, int oldt);
        /**
         * 滚动
         * @param x 当前水平向滚动距离
         * @param y 当前垂直向滚动距离
         */
        public void onScroll(final int x, final int y, int oldx, int oldy);

    }

    // 滚动状态
    private int state = 0;
    // 放大时缩放的敏感度
    private float sensitive = 1.5f;
    // 缩放动画持续的时间
    private int zoomTime = 500;
    /**
     * Touch coordinates are reset on each down, or on the first move after a release: startY gives
     * the total drag distance for the slop check, lastY gives the per-event delta, and touchX
     * gives the horizontal distance.
     */
    private float startX, startY, lastY, touchX;
    /**
     * isTracking is true between a down and an up or cancel, isZooming is true while a drag holds
     * the header above originalHeight, and inRange records whether the last scroll position fell
     * within 0 to contentTop.
     */
    private boolean isParallax = true, isZoomEnable = true, isTracking = false, isZooming = false, inRange = false;
    private Scroller scroller;
    private int touchSlop;
    private PullZoomListener pullZoomListener;
    private View zoomView, anchorView;
    private RefreshListener refreshListener;
    private View refreshView;
    private Animation rotateAnimation;
    private ScrollListener scrollListener;
    /**
     * Boundary between header and content scrolling, taken from the anchor view's top after the
     * first layout or set by setMaxY.
     */
    private int contentTop;
    /**
     * The header's own layout params object, whose height is mutated and reapplied; it is only
     * assigned in onSizeChanged, so touch handling and computeScroll rely on a size change having
     * happened first.
     */
    private ViewGroup.MarginLayoutParams zoomParams;
    /**
     * Stays true while the scroller produces frames, so onPullZoomEnd is reported once per
     * spring-back rather than on every idle computeScroll.
     */
    private boolean animating = false;
    int zoomViewId, anchorViewId, refreshViewId;
    /**
     * Floor for the header height during drags and the target of the spring-back.
     */
    private int originalHeight;

    public PullZoomView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public PullZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by index, each falling back to the field's current value or to 0 for
        // the view ids.
        TypedArray t = getContext().obtainStyledAttributes(attrs, R.styleable.PullZoomView);
        sensitive = t.getFloat(5, sensitive);
        isParallax = t.getBoolean(2, isParallax);
        isZoomEnable = t.getBoolean(3, isZoomEnable);
        zoomTime = t.getInt(6, zoomTime);
        zoomViewId = t.getResourceId(1, 0);
        anchorViewId = t.getResourceId(0, 0);
        refreshViewId = t.getResourceId(4, 0);
        t.recycle();
        scroller = new Scroller(getContext());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so contentTop is recorded only on the first
                // layout; anchorView must have been found in onFinishInflate by then.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                contentTop = anchorView.getTop();
            }
        });
    }

    /**
     * Reached only from a touch release after a zoom, and only when the RefreshListener's
     * canRefresh returns true; state 2 stays until finishRefresh.
     */
    private void startRefresh() {
        state = 2;
        if(refreshView != null) {
            NullSafeOps.setVisibility(refreshView, VISIBLE);
            refreshView.setAlpha(1);
            if(rotateAnimation != null) {
                refreshView.startAnimation(rotateAnimation);
            }
        }
        if(refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /**
     * Callers invoke this when their refresh work completes: it returns state to 0, stops the
     * rotation and hides the refresh view.
     */
    public void finishRefresh() {
        state = 0;
        if(refreshView != null) {
            refreshView.clearAnimation();
            NullSafeOps.setVisibility(refreshView, GONE);
        }
    }

    private boolean isAtTop() {
        final int scrollY = getScrollY();
        // Comparing with <= 0 also treats a negative (overscrolled) position as the top.
        return scrollY <= 0;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Each frame while the spring-back runs, the header height follows the scroller's current
        // y, and another frame is posted until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            animating = true;
            zoomParams.height = scroller.getCurrY();
            zoomView.setLayoutParams(zoomParams);
            if(pullZoomListener != null) {
                pullZoomListener.onPullZoom(originalHeight, zoomParams.height);
            }
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            if(pullZoomListener != null && animating) {
                animating = false;
                pullZoomListener.onPullZoomEnd();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.personal_rotate);
        zoomView = findViewById(zoomViewId);
        anchorView = findViewById(anchorViewId);
        refreshView = findViewById(refreshViewId);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollListener != null) {
            scrollListener.onScroll(l, t, oldl, oldt);
        }
        // Header callbacks fire while t is within 0 to contentTop; on leaving that range, one
        // extra call passes t clamped to the edge, so with contentTop 300 a jump from 280 to 350
        // reports onHeaderScroll(300, 300).
        if((t >= 0 && t <= contentTop)) {
            inRange = true;
            if(scrollListener != null) {
                scrollListener.onHeaderScroll(t, contentTop);
            }
        } else if(inRange) {
            inRange = false;
            if(t < 0) {
                t = 0;
            }
            if(t > contentTop) {
                t = contentTop;
            }
            if(scrollListener != null) {
                scrollListener.onHeaderScroll(t, contentTop);
            }
        }
        // Content callbacks receive positions relative to contentTop, so t 450 with contentTop 300
        // is reported as 150.
        if(t >= contentTop && scrollListener != null) {
            scrollListener.onContentScroll(l, t - contentTop, oldl, oldt - contentTop);
        }
        if(isParallax) {
            // The header's content moves at 0.65 of the scroll while t is within its base height,
            // so t 100 gives scrollTo(0, -65); outside that range it snaps back to 0.
            if(t >= 0 && t <= originalHeight) {
                zoomView.scrollTo(0, -(int)(t * (0.65)));
            } else {
                zoomView.scrollTo(0, 0);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Expects the header's params to be MarginLayoutParams with a fixed pixel height, since
        // that height becomes originalHeight.
        zoomParams = (ViewGroup.MarginLayoutParams) zoomView.getLayoutParams();
        originalHeight = zoomParams.height;
        // Returns the scroll position to the top after every size change.
        smoothScrollTo(0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            if (!isZoomEnable) {
                return super.onTouchEvent(ev);
            }
            float eventX = ev.getX(), eventY = ev.getY();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new gesture cancels any running spring-back so the drag continues from the
                    // header's current height.
                    startX = touchX = eventX;
                    lastY = startY = eventY;
                    scroller.abortAnimation();
                    isTracking = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    isTracking = false;
                    if (isZooming) {
                        // Animates from the current height back to originalHeight: height 400 and
                        // original 300 give startScroll(0, 400, 0, -100, zoomTime).
                        scroller.startScroll(0, zoomParams.height, 0, -(zoomParams.height - originalHeight), zoomTime);
                        isZooming = false;
                        ViewCompat.postInvalidateOnAnimation(this);
                        if(refreshListener != null && refreshListener.canRefresh()) {
                            startRefresh();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A move with no preceding down seen here (for example, when the down went to
                    // a child) starts tracking at this point.
                    if (!isTracking) {
                        startX = touchX = eventX;
                        lastY = startY = eventY;
                        scroller.abortAnimation();
                        isTracking = true;
                    }
                    float distanceX = Math.abs(eventX - touchX), distanceY = Math.abs(eventY - startY);
                    float deltaY = eventY - lastY;
                    lastY = eventY;
                    // Zooming needs the content at the top, a drag more vertical than horizontal
                    // and a drag longer than touchSlop. The new height adds deltaY divided by
                    // sensitive, rounded: height 300, deltaY 30 and sensitive 1.5 give 320;
                    // dragging back below the base clamps to it and ends zooming.
                    if (isAtTop() && distanceY > distanceX && distanceY > touchSlop) {
                        int newHeight = (int) (zoomParams.height + deltaY / sensitive + 0.5);
                        if (newHeight <= originalHeight) {
                            isZooming = false;
                            newHeight = originalHeight;
                        } else {
                            isZooming = true;
                        }
                        zoomParams.height = newHeight;
                        zoomView.setLayoutParams(zoomParams);
                        if(pullZoomListener != null) {
                            pullZoomListener.onPullZoom(originalHeight, zoomParams.height);
                        }
                        if (isZooming) {
                            state = 1;
                        }
                    }
                    break;
            }
            // While zooming, the event is consumed without calling super, so the content does not
            // scroll underneath the growing header.
            if (isZooming || super.onTouchEvent(ev)) {
                return true;
            } else {
                return false;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setIsParallax(boolean isParallax) {
        this.isParallax = isParallax;
    }

    public void setIsZoomEnable(boolean isZoomEnable) {
        this.isZoomEnable = isZoomEnable;
    }

    /**
     * Sets both the content boundary and the zoom floor to one value; a later onSizeChanged
     * overwrites originalHeight, and the first global layout overwrites contentTop.
     */
    public void setMaxY(int maxY) {
        this.contentTop = maxY;
        this.originalHeight = maxY;
    }

    public void setOnPullZoomListener(PullZoomListener pullZoomListener) {
        this.pullZoomListener = pullZoomListener;
    }
    public void setOnRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }
    public void setOnScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Divisor applied to drag distance, so larger values make the header grow more slowly.
     */
    public void setSensitive(float sensitive) {
        this.sensitive = sensitive;
    }

    /**
     * Duration of the spring-back animation passed to Scroller.startScroll, in milliseconds.
     */
    public void setZoomTime(int zoomTime) {
        this.zoomTime = zoomTime;
    }
}
