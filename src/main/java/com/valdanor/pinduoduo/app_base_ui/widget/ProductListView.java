/*
 * Adds pull-to-refresh to a RecyclerView whose adapter must be a BaseLoadingListAdapter, whose
 * loading header is resized as the user drags. onInterceptTouchEvent flags sideways drags. While
 * the first item is visible, onTouchEvent turns a mostly vertical downward drag into header growth
 * through moveHeader. The shared status field moves from invisible to pre-release, to release once
 * the header reaches refreshHeight, and to loading after the release animation; setStatus passes
 * each change to notifyStatusChanged, which starts or stops the header's loading display. Owners
 * supply a RefreshListener and call finishRefresh when the refresh completes, which animates the
 * header back to collapsed.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.app_base_ui.adapter.BaseLoadingListAdapter;
import com.valdanor.pinduoduo.app_base_ui.animation.ViewHeightAnimation;
import com.valdanor.pinduoduo.basekit.common.NewAppConfig;

import java.lang.ref.WeakReference;

public class ProductListView extends PDDRecyclerView {

    /**
     * Header states held in status. Only invisible and loading trigger work in
     * notifyStatusChanged; pre-release and release only steer the touch and release logic.
     */
    private static final int STATUS_LOADING = 1;
    private static final int STATUS_PRE_RELEASE_REFRESH = 2;
    private static final int STATUS_RELEASE_REFRESH = 3;
    private static final int STATUS_INVISIBLE = 4;

    protected BaseLoadingListAdapter adapter;
    /**
     * Set once a drag moves sideways past touchSlop and cleared on the next ACTION_DOWN; while it
     * is set, onTouchEvent hands every event to the list unchanged.
     */
    private boolean horizontalMoved;
    private RefreshListener refreshListener;
    /**
     * Only one of refreshListener and weakRefreshListener is used, chosen by useWeakListener at
     * construction, and the getter and setter both read that same mode.
     */
    private WeakReference<RefreshListener> weakRefreshListener;
    private boolean useWeakListener;
    private float downY;
    private float downX;
    protected int headerMaxHeight;
    protected int status = STATUS_INVISIBLE;
    protected int touchSlop;
    protected int refreshHeight;
    private CanPullRefreshListener canPullRefreshListener;
    private boolean pullRefreshEnabled = true;
    private RefreshHeightChangeListener heightChangeListener;
    /**
     * Start point and previous y of the current pull, with -1 meaning not yet recorded; all three
     * and pullTriggered are reset on ACTION_UP and ACTION_CANCEL.
     */
    float pullStartX = -1;
    float pullStartY = -1;
    float lastY = -1;
    /**
     * True once the drag has qualified as a pull; it stays true until the gesture ends, so the
     * header keeps following the finger.
     */
    private boolean pullTriggered;

    public ProductListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDimens();
        // The mode is fixed per instance at construction; debuggable builds always hold the
        // listener weakly.
        useWeakListener = AbTest.instance().isFlowControl("ab_base_ui_weak_refresh_listener_5300", false) || NewAppConfig.debuggable();
    }

    public ProductListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDimens();
        useWeakListener = AbTest.instance().isFlowControl("ab_base_ui_weak_refresh_listener_5300", false) || NewAppConfig.debuggable();
    }

    private void initDimens() {
        // Sizes scale with font density: at scaledDensity 3 the header can grow to 750 px and must
        // reach 180 px to arm a release refresh.
        headerMaxHeight = (int) (250 * getContext().getResources().getDisplayMetrics().scaledDensity);
        refreshHeight = (int) (60 * getContext().getResources().getDisplayMetrics().scaledDensity);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * True only when adapter position 0 is the first visible item. A null layout manager or
     * adapter gives false, and so does any layout manager other than linear or staggered grid,
     * because position stays -1.
     */
    private boolean isAtTop() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null || adapter == null) {
            return false;
        }
        int position = -1;
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
            position = manager.findFirstVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) layoutManager;
            int[] positions = manager.findFirstVisibleItemPositions(null);
            // Empty spans report NO_POSITION and are skipped; if every span is empty, min stays
            // Integer.MAX_VALUE and the list counts as not at top.
            int min = Integer.MAX_VALUE;
            for (int pos : positions) {
                if (pos == RecyclerView.NO_POSITION) {
                    continue;
                }
                min = Math.min(pos, min);
            }
            position = min;
        }
        return position == 0;
    }

    /**
     * Loading also stamps statusStartTime, which finishRefresh uses to keep the loading display up
     * for at least 800 ms.
     */
    protected void notifyStatusChanged() {
        switch (status) {
            case STATUS_INVISIBLE: {
                if (adapter.getLoadingHeader() != null) {
                    adapter.getLoadingHeader().stopLoading();
                }
                break;
            }
            case STATUS_LOADING: {
                if (adapter.getLoadingHeader() != null) {
                    adapter.getLoadingHeader().startLoading();
                }
                statusStartTime = System.currentTimeMillis();
                break;
            }
        }
    }

    long statusStartTime;

    /**
     * Collapses only when the view is neither in the release state nor in a loading phase younger
     * than 800 ms; otherwise it retries every 200 ms. Example: loading began at t, so a call at
     * t+300 reposts at t+500 and t+700 and collapses at t+900. A call made during the release
     * state keeps rescheduling until the status changes.
     */
    public void finishRefresh() {
        long currentTime = System.currentTimeMillis();

        // 不处于“释放刷新”状态，且不在刷新中或已经刷新超过800ms，那么直接收缩
        if (status != STATUS_RELEASE_REFRESH && (status != STATUS_LOADING || currentTime - statusStartTime >= 800)) {
            animateHeader(STATUS_INVISIBLE);
        } else {
            // 否则延迟200ms再收缩
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishRefresh();
                }
            }, 200);
        }
    }

    /**
     * Animates the header from its current height to the target state's height and commits the
     * status only in onAnimationEnd, so getStatus reports the old state while the animation runs.
     * Returns silently when there is no adapter or header.
     */
    protected void animateHeader(final int targetStatus) {
        if (adapter == null) {
            return;
        }
        final LoadingHeader header = adapter.getLoadingHeader();
        if (header == null) {
            return;
        }
        int bottom = 0;
        switch (targetStatus) {
            case STATUS_INVISIBLE:
                // Collapsing stops at 1 px rather than 0, matching the lower clamp in moveHeader.
                bottom = 1;
                break;
            case STATUS_LOADING:
                bottom = refreshHeight;
                break;
            default:
                bottom = 0;
        }
        int heightFrom = header.getLayoutParams().height;
        final ViewHeightAnimation animation = new ViewHeightAnimation(header);
        animation.setHeightRange(heightFrom, bottom);
        // One millisecond per 3 px of travel, floored at 300 ms: shrinking from 180 px to 1 px
        // gives 59, so 300 is used, while shrinking from 1000 px to 1 px gives 333.
        int duration = (int) (Math.abs(heightFrom - bottom) * 1.0 / 3);
        animation.setDuration(duration < 300 ? 300 : duration);
        animation.setInterpolator(new DecelerateInterpolator());
        startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // For a release the listener sees onReleaseToRefresh from onTouchEvent, then
                // onLoadingStart here, then onRefreshing when the expand animation ends.
                if (targetStatus == STATUS_LOADING) {
                    RefreshListener listener = getOnRefreshListener();
                    if (listener != null) {
                        listener.onLoadingStart();
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE removes the header from layout; moveHeader makes it visible again on the
                // next pull.
                if (targetStatus == STATUS_INVISIBLE) {
                    if (adapter.getLoadingHeader() != null) {
                        adapter.getLoadingHeader().stopLoading();
                        adapter.getLoadingHeader().setVisibility(GONE);
                    }
                } else if (targetStatus == STATUS_LOADING) {
                    RefreshListener listener = getOnRefreshListener();
                    if (listener != null) {
                        listener.onRefreshing();
                    }
                }
                // Entering loading here, after the expand finishes, is what starts the header's
                // loading display and the 800 ms minimum.
                setStatus(targetStatus);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Changes the header height by the finger's delta, damped by how full the header already is:
     * the ratio is 1 at 0 px and 0 at headerMaxHeight. Example with a 750 px maximum: at 375 px a
     * 40 px move adds 20, giving 395. The result is clamped to 1..headerMaxHeight.
     */
    protected void moveHeader(float offsetY) {
        LoadingHeader header = adapter.getLoadingHeader();
        if (header == null) {
            return;
        }
        if (header.getVisibility() == GONE) {
            header.setVisibility(VISIBLE);
        }
        ViewGroup.LayoutParams params = header.getLayoutParams();
        double ratio = 1.0 - params.height * 1.0 / headerMaxHeight;
        int newHeight = params.height + (int) (float) (offsetY * ratio);
        newHeight = Math.min(Math.max(1, newHeight), headerMaxHeight);

        // 检查是否释放刷新
        if (newHeight >= refreshHeight && status == STATUS_PRE_RELEASE_REFRESH) {
            setStatus(STATUS_RELEASE_REFRESH);
        } else if (newHeight < refreshHeight && status == STATUS_RELEASE_REFRESH) {
            setStatus(STATUS_PRE_RELEASE_REFRESH);
        }

        params.height = newHeight;
        // The listener gets the clamped height before setLayoutParams applies it to the header.
        if (heightChangeListener != null) {
            heightChangeListener.onHeightChanged(newHeight);
        }
        header.setLayoutParams(params);
    }

    public CanPullRefreshListener getCanPullRefreshListener() {
        return canPullRefreshListener;
    }

    /**
     * In weak mode this returns null once the registered listener has been garbage collected, so
     * the owner has to hold its own strong reference.
     */
    public RefreshListener getOnRefreshListener() {
        if (useWeakListener) {
            return weakRefreshListener != null ? weakRefreshListener.get() : null;
        }
        return refreshListener;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                horizontalMoved = false;
                downX = ev.getX();
                downY = ev.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float currentX = ev.getX();
                float currentY = ev.getY();
                float deltaX = Math.abs(downX - currentX);
                float deltaY = Math.abs(downY - currentY);
                // Sideways intent needs more than touchSlop of horizontal travel from the down
                // point, and more horizontal than vertical travel.
                if (deltaX > touchSlop && deltaX > deltaY) {
                    horizontalMoved = true;
                }
                break;
            }
        }
        // RecyclerView still decides interception; this override only observes the gesture.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean delegate = false;
        if (pullRefreshEnabled && !horizontalMoved) {
            if (canPullRefreshListener != null && !canPullRefreshListener.canPullRefresh()) {
                delegate = true;
            }
        } else {
            delegate = true;
        }
        if (delegate) {
            return super.onTouchEvent(e);
        }

        if (isAtTop()) {
            boolean isMoving = false;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: {
                    // For ACTION_MOVE getActionIndex returns 0, so the first pointer's coordinates
                    // are the ones tracked.
                    int actionIndex = e.getActionIndex();
                    if (lastY == -1) {
                        lastY = e.getY(actionIndex);
                    }
                    if (pullStartX == -1) {
                        pullStartX = e.getX(actionIndex);
                        pullStartY = e.getY(actionIndex);
                    }
                    float x = e.getX(actionIndex);
                    float y = e.getY(actionIndex);
                    if (!pullTriggered && status == STATUS_INVISIBLE) {
                        // A pull starts only from the invisible state and needs a downward drag
                        // beyond touchSlop that is more than 2.5 times the sideways drift: with a
                        // 24 px slop, a 60 px drag down triggers at 20 px sideways but not at 30
                        // px.
                        if (y - pullStartY > touchSlop) {
                            if (y - pullStartY > Math.abs(x - pullStartX) * 2.5) {
                                pullTriggered = true;
                                // 切换头布局状态
                                setStatus(STATUS_PRE_RELEASE_REFRESH);
                            }
                        }
                    }
                    if (pullTriggered && (status == STATUS_PRE_RELEASE_REFRESH || status == STATUS_RELEASE_REFRESH)) {
                        isMoving = true;
                        // Moves by the delta since the previous event, not since the pull start,
                        // so the damping in moveHeader applies per event.
                        moveHeader(y - lastY);
                    }
                    // Updated even when the header is not moving, so a pull that triggers
                    // mid-gesture starts from the current finger position.
                    lastY = e.getY(e.getActionIndex());
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // 滚动停止，将状态置为收缩
                    if (status == STATUS_PRE_RELEASE_REFRESH || status == STATUS_LOADING) {
                        finishRefresh();
                    } else if (status == STATUS_RELEASE_REFRESH) {
                        RefreshListener listener = getOnRefreshListener();
                        if (listener != null) {
                            listener.onReleaseToRefresh();
                        }
                        animateHeader(STATUS_LOADING);
                    }
                    pullStartX = -1;
                    pullStartY = -1;
                    lastY = -1;
                    pullTriggered = false;
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP: {
                    // Cleared so the next move re-reads lastY from the current pointer instead of
                    // jumping by the distance between fingers.
                    lastY = -1;
                    break;
                }
            }
            // Moves that resized the header are consumed here and never reach RecyclerView, so the
            // list does not scroll while the header is dragged.
            if (isMoving) {
                return true;
            }
        } else {
            // Away from the top only the end-of-gesture cleanup runs, so a stale pull start does
            // not carry into the next gesture.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    pullStartX = -1;
                    pullStartY = -1;
                    lastY = -1;
                    pullTriggered = false;
                    break;
                }
            }
        }
        return super.onTouchEvent(e);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        if (adapter == null) {
            this.adapter = null;
            super.setAdapter(adapter);
        } else if (adapter instanceof BaseLoadingListAdapter) {
            this.adapter = (BaseLoadingListAdapter) adapter;
            this.adapter.bindProductListView(this);
            super.setAdapter(adapter);
        } else {
            throw new IllegalArgumentException("invalid adapter type");
        }
    }

    public void setCanPullRefreshListener(CanPullRefreshListener canPullRefreshListener) {
        this.canPullRefreshListener = canPullRefreshListener;
    }

    public void setLoadingViewShowEnable(boolean enable) {
        if (adapter != null) {
            adapter.setLoadingImageEnabled(enable);
        }
    }

    public void setOnRefreshHeightChangeListener(RefreshHeightChangeListener heightChangeListener) {
        this.heightChangeListener = heightChangeListener;
    }

    /**
     * Stores into whichever slot the construction-time mode selects; the mode cannot change
     * afterwards.
     */
    public void setOnRefreshListener(RefreshListener listener) {
        if (useWeakListener) {
            weakRefreshListener = new WeakReference<>(listener);
        } else {
            this.refreshListener = listener;
        }
    }

    public void setPullRefreshEnabled(boolean enabled) {
        this.pullRefreshEnabled = enabled;
    }

    protected void setStatus(int status) {
        this.status = status;
        notifyStatusChanged();
    }

    /**
     * Consulted on every touch event; returning false hands the gesture to normal scrolling.
     */
    public interface CanPullRefreshListener {
        boolean canPullRefresh();
    }

    /**
     * Called from moveHeader with each clamped height during a drag.
     */
    public interface RefreshHeightChangeListener {
        void onHeightChanged(int height);
    }

    /**
     * Only onRefreshing must be implemented; the other two default to doing nothing.
     */
    public interface RefreshListener {
        void onRefreshing();

        default void onReleaseToRefresh() {
            ;
        }

        default void onLoadingStart() {
            ;
        }
    }
}
