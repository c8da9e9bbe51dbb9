/*
 * A two-column staggered list whose adapter can supply a nested child list, shown at the bottom.
 * The parent scrolls until it reaches its bottom. Past that point, touch deltas, and whatever
 * distance is left of the parent's fling, go to the child. fling() records the velocity, the
 * scroll listener counts the distance scrolled, and settleFling uses both once scrolling goes
 * idle. dispatchTouchEvent and onTouchEvent toggle parentTouchable, which the custom layout
 * manager reads. The nested-scroll callbacks decide which list consumes each drag or fling.
 * setupLayoutManager must be called for that layout manager to be installed.
 */
package com.valdanor.pinduoduo.app_base_ui.widget.nest_recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.app_base_ui.adapter.BaseLoadingListAdapter;
import com.valdanor.pinduoduo.app_base_ui.widget.ProductListView;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Nested recycler view
 */
public class ParentProductListView extends ProductListView {
    int flingRange = 0;
    /**
     * Zero means there is no fling to hand over. It holds a positive velocity only after a
     * successful downward fling, and is cleared on ACTION_DOWN and by settleFling.
     */
    int pendingFlingVelocity = 0;

    // Keep a reference to control fling and scroll behavior
    FlingHelper flingHelper;

    // Whether the parent list may scroll vertically
    AtomicBoolean parentTouchable;

    // Child recycler view start position
    private int childRecyclerStartPos;

    // Bottom child view type.
    private int childViewType;

    /**
     * Chooses the behaviour mode. A value of 2 makes isAtBottom and canScrollVertically consult
     * the child, returnSceneType gates getChildRecyclerView, and childSceneType changes
     * onTouchEvent.
     */
    private int bottomScene;
    // Remember the last touch event to calculate deltaY in ParentRecyclerView.onTouchEvent
    float lastTouchY = 0;
    // Distance scrolled since the last fling started
    int accumulatedScrollY = 0;
    // Whether accumulatedScrollY should be reset on the next scroll
    boolean scrollReset = false;
    /**
     * Each of these flags is read once, when the view is constructed.
     */
    private boolean enableChangeScrollLogic = AbTest.instance().isFlowControl("ab_enable_change_scroll_logic_5440", true);

    private boolean enableReturnRecyclerView = AbTest.instance().isFlowControl("ab_app_base_ui_enable_return_recyclerview_5660", false);

    private int returnSceneType = 6;
    private int childSceneType = 2;

    private boolean enableParentRecyclerFlag = AbTest.instance().isFlowControl("ab_base_ui_parent_recyclerview_5890", false);

    private boolean enableNewOnTouch = AbTest.instance().isFlowControl("ab_base_ui_parent_new_on_touch_6320", false);

    private VelocityTracker velocityTracker;
    /**
     * The pointer whose Y velocity is read on ACTION_UP. It is updated on ACTION_DOWN and
     * ACTION_POINTER_DOWN.
     */
    private int pointerId;

    public ParentProductListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors need the fling helper, the touch flag and the scroll listener before
        // any touch or fling arrives.
        initScrollHelpers(context);
    }

    public ParentProductListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScrollHelpers(context);
    }

    private void flingChild(int velocity) {
        ChildRecyclerView childRecyclerView = getChildRecyclerView();
        if (childRecyclerView != null) {
            childRecyclerView.fling(0, velocity);
        }
    }

    private boolean isAtBottom() {
        // This calls super because this class's canScrollVertically would, in scene 2, report the
        // child's scrollability instead of the parent's own.
        if (bottomScene == 2 && enableChangeScrollLogic) {
            return !super.canScrollVertically(1);
        }
        return !canScrollVertically(1);
    }

    private void initScrollHelpers(Context context) {
        flingHelper = new FlingHelper(context);
        // The velocity needed to fling four screen heights.
        flingRange = flingHelper.getFlingVelocity(ScreenUtil.getScreenHeight() * 4.0f);
        parentTouchable = new AtomicBoolean(true);

        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The first scroll after a fling zeroes the counter, so accumulatedScrollY
                // measures only distance covered since that fling.
                if (scrollReset) {
                    accumulatedScrollY = 0;
                    scrollReset = false;
                }
                accumulatedScrollY += dy;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A stop, whether natural or forced, is when leftover fling distance is handed to
                // the child.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    settleFling();
                }
            }
        });
    }

    /**
     * Once the parent stops at the bottom, the part of its fling distance that it did not
     * scroll is handed over to the child list as a new fling.
     */
    private void settleFling() {
        if (isAtBottom()) {
            if (pendingFlingVelocity != 0) {
                // Example: a fling worth 3000 px, of which the parent scrolled 1200 before hitting
                // bottom, leaves 1800. The child then gets the velocity for 1800 px.
                double flingDistance = flingHelper.getFlingDistance(pendingFlingVelocity);
                // Hand the remaining fling distance over to the child list
                if (flingDistance > accumulatedScrollY) {
                    double left = flingDistance - accumulatedScrollY;
                    int velocity = flingHelper.getFlingVelocity(left);
                    flingChild(velocity);
                }
            }
        }
        // The counters are cleared even when nothing was handed over, so a later idle state cannot
        // replay this fling.
        accumulatedScrollY = 0;
        pendingFlingVelocity = 0;
    }

    /**
     * 重写该方法，当传入position小于等于childRecyclerStartPos时，
     * 将childRecyclerView滑回顶部后，再次调用super.ae()；否则滑到childRecyclerStartPos
     *
     * @param position int, 即将要滑动到的item index
     */
    @Override
    public void scrollToPosition(final int position) {
        // Targets at or before the child's start are scrolled to directly. Later targets are
        // clamped to childRecyclerStartPos. The child is first reset to its top, and the parent
        // scroll is posted 50 ms later so it runs after that request.
        if (position <= childRecyclerStartPos) {
            ChildRecyclerView childRecyclerView = getChildRecyclerView();
            if (childRecyclerView != null && !childRecyclerView.isAtTop2()) {
                childRecyclerView.scrollToPosition(0);
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ParentProductListView.super.scrollToPosition(position);
                }
            }, 50);
        } else {
            ChildRecyclerView childRecyclerView = getChildRecyclerView();
            if (childRecyclerView != null) {
                childRecyclerView.scrollToPosition(0);
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ParentProductListView.super.scrollToPosition(childRecyclerStartPos);
                }
            }, 50);
        }
    }

    @Override
    public void smoothScrollToPosition(final int position) {
        ChildRecyclerView childRecyclerView = getChildRecyclerView();
        // Only a scroll to position 0 resets the child first. Both branches delay the parent's
        // smooth scroll by 50 ms.
        if (childRecyclerView != null && !childRecyclerView.isAtTop2() && position == 0) {
            childRecyclerView.scrollToPosition(0);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ParentProductListView.super.smoothScrollToPosition(position);
                }
            }, 50);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ParentProductListView.super.smoothScrollToPosition(position);
                }
            }, 50);
        }
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        boolean result = super.fling(velocityX, velocityY);
        // Only an accepted fling that moves content downward (positive velocityY) is kept for
        // handover. Any other fling clears the pending value.
        if (result && velocityY > 0) {
            scrollReset = true;
            pendingFlingVelocity = velocityY;
        } else {
            pendingFlingVelocity = 0;
        }
        return result;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // In scene 2, while the child is scrolled away from its top, the child's ability to scroll
        // is reported as the parent's.
        if (enableChangeScrollLogic && bottomScene == 2) {
            ChildRecyclerView childRecyclerView = getChildRecyclerView();
            if (childRecyclerView != null && !childRecyclerView.isAtTop2()) {
                return childRecyclerView.canScrollVertically(direction);
            }
        }
        return super.canScrollVertically(direction);
    }

    public void setupLayoutManager(Context context) {
        // Two vertical columns. The overrides below gate vertical scrolling on the child's
        // position and turn layout exceptions into reports.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL) {

            @Override
            public boolean canScrollVertically() {
                ChildRecyclerView childRecyclerView = getChildRecyclerView();
                // With no child list, parentTouchable alone decides.
                if (childRecyclerView == null) {
                    return parentTouchable.get();
                }
                // The parent only scrolls while the child list is at its top
                if (!childRecyclerView.isAtTop2()) {
                    return false;
                }
                // This is reached only after isAtTop2 returned true on the check above.
                return parentTouchable.get() || childRecyclerView.isAtTop2();
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }

            @Override
            public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    // Exceptions are reported and swallowed. Returning 0 tells RecyclerView that
                    // no distance was consumed.
                    return super.scrollVerticallyBy(dy, recycler, state);
                } catch (Exception e) {
                    NestRecyclerErrorReporter.report("ParentRecyclerView scrollVerticallyBy", null, e);
                    Logger.e("ParentRecyclerView", e);
                }
                return 0;
            }

            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    NestRecyclerErrorReporter.report("ParentRecyclerView onLayoutChildren", null, e);
                    Logger.e("ParentRecyclerView", e);
                }
            }

            @Override
            public void addDisappearingView(View child) {
                try {
                    super.addDisappearingView(child);
                } catch (Exception e) {
                    NestRecyclerErrorReporter.report("ParentRecyclerView addDisappearingView", null, e);
                    Logger.e("ParentRecyclerView", e);
                }
            }

            @Override
            public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
                // The protection flag is checked on every callback, so switching it takes effect
                // immediately.
                if (isProtected()) {
                    try {
                        super.onItemsAdded(recyclerView, positionStart, itemCount);
                    } catch (Exception e) {
                        NestRecyclerErrorReporter.report("ParentRecyclerView onItemsAdded", null, e);
                        Logger.e("ParentRecyclerView", e);
                    }
                } else {
                    super.onItemsAdded(recyclerView, positionStart, itemCount);
                }
            }

            @Override
            public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
                if (isProtected()) {
                    try {
                        super.onItemsRemoved(recyclerView, positionStart, itemCount);
                    } catch (Exception e) {
                        NestRecyclerErrorReporter.report("ParentRecyclerView onItemsRemoved", null, e);
                        Logger.e("ParentRecyclerView", e);
                    }
                } else {
                    super.onItemsRemoved(recyclerView, positionStart, itemCount);
                }
            }

            @Override
            public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount, Object payload) {
                if (isProtected()) {
                    try {
                        super.onItemsUpdated(recyclerView, positionStart, itemCount, payload);
                    } catch (Exception e) {
                        NestRecyclerErrorReporter.report("ParentRecyclerView onItemsUpdated", null, e);
                        Logger.e("ParentRecyclerView", e);
                    }
                } else {
                    super.onItemsUpdated(recyclerView, positionStart, itemCount, payload);
                }
            }

            @Override
            public void onItemsMoved(RecyclerView recyclerView, int from, int to, int itemCount) {
                if (isProtected()) {
                    try {
                        super.onItemsMoved(recyclerView, from, to, itemCount);
                    } catch (Exception e) {
                        NestRecyclerErrorReporter.report("ParentRecyclerView onItemsMoved", null, e);
                        Logger.e("ParentRecyclerView", e);
                    }
                } else {
                    super.onItemsMoved(recyclerView, from, to, itemCount);
                }
            }
        };
        setLayoutManager(staggeredGridLayoutManager);
    }

    public ChildRecyclerView getChildRecyclerView() {
        // Returns null unless the adapter is a BaseLoadingListAdapter.
        RecyclerView.Adapter a = getAdapter();
        if (a instanceof BaseLoadingListAdapter) {
            if (enableReturnRecyclerView) {
                // In this scene the child list is only returned once the last item is visible
                int type = bottomScene;
                if (type == returnSceneType) {
                    RecyclerView.LayoutManager layoutManager = getLayoutManager();
                    if (layoutManager instanceof StaggeredGridLayoutManager) {
                        // The array has one entry per span. Example: 21 items with last positions
                        // [19, 20] gives a max of 20, which equals 21 - 1, so the child is
                        // returned.
                        int[] lastPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
                        int maxPosition = Math.max(lastPositions[0], lastPositions[lastPositions.length - 1]);
                        if (maxPosition == a.getItemCount() - 1) {
                            return ((BaseLoadingListAdapter) a).getChildRecyclerView();
                        }
                        return null;
                    }
                    return null;
                }
            }
            return ((BaseLoadingListAdapter) a).getChildRecyclerView();
        }
        return null;
    }

    public void resetFlingTouch(int position) {
        // This calls super to skip this class's child reset and 50 ms delay. Zeroing lastTouchY
        // makes the next touch event reseed it.
        super.scrollToPosition(position);
        if (AbTest.instance().isFlowControl("ab_enable_change_lastY_value_5420", true)) {
            lastTouchY = 0;
        }
    }

    @Override
    public int computeVerticalScrollOffset() {
        int parentVal = super.computeVerticalScrollOffset();
        // With the parent at offset 0 and the child scrolled, the child's offset plus a fixed 1000
        // is reported, so the combined offset stays nonzero.
        if (parentVal == 0) {
            ChildRecyclerView childRecyclerView = getChildRecyclerView();
            if (childRecyclerView != null) {
                if (!childRecyclerView.isAtTop2()) {
                    return childRecyclerView.computeVerticalScrollOffset() + 1000;
                }
            }
        }
        return parentVal;
    }

    /**
     * AB开关，是否对布局管理器的数据变化回调做异常保护
     *
     * @return true表示捕获回调中的异常
     */
    protected boolean isProtected() {
        return AbTest.isTrue("ab_use_bottom_rec_protected_5410", true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A new gesture cancels any running scroll and drops the pending velocity, so its idle
        // state hands nothing to the child.
        if (ev != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            pendingFlingVelocity = 0;
            stopScroll();
        }

        if (ev != null && ev.getAction() != MotionEvent.ACTION_DOWN) {
            // Clearing lastTouchY away from the bottom makes the first drag event at the bottom
            // start from the current Y, not a stale one.
            if (!isAtBottom()) {
                lastTouchY = 0;
            }
            ChildRecyclerView childRecyclerView = getChildRecyclerView();
            if (childRecyclerView == null) {
                parentTouchable.set(true);
            } else {
                // Once the parent is at the bottom and a child exists, the layout manager falls
                // back to the child's top state.
                parentTouchable.set(!isAtBottom());
            }

        }

        try {
            // On an exception the event is reported and reported as not handled.
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            NestRecyclerErrorReporter.report("ParentRecyclerView dispatchTouchEvent", null, e);
            Logger.e("ParentRecyclerView", e);
        }
        return false;
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // Every fling left over from the child is claimed as consumed.
        return true;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        ChildRecyclerView childRecyclerView = getChildRecyclerView();
        // The parent takes downward flings until it is at the bottom, and upward flings once the
        // child is at its top. Otherwise the child flings itself.
        boolean bottomFling = velocityY > 0 && !isAtBottom();
        boolean topFling =
                !(velocityY >= 0) && childRecyclerView != null && childRecyclerView.isAtTop2();
        if (bottomFling || topFling) {
            fling(0, (int) velocityY);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        ChildRecyclerView childRecyclerView = getChildRecyclerView();
        boolean bottomScroll = dy > 0 && !isAtBottom();
        boolean topScroll = dy < 0 && childRecyclerView != null && childRecyclerView.isAtTop2();
        // The parent consumes upward scrolls until it reaches the bottom,
        // and downward scrolls once the child list is back at its top
        if (bottomScroll || topScroll) {
            scrollBy(0, dy);
            // The whole dy is reported as used, even if scrollBy moved the parent less.
            consumed[1] = dy;
        }
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        // Only nested scrolls started by a ChildRecyclerView are accepted.
        return target != null && target instanceof ChildRecyclerView;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        if (enableNewOnTouch) {
            // A lastTouchY of 0 is treated as unset and is reseeded from this event.
            if (lastTouchY == 0 || event.getAction() == MotionEvent.ACTION_DOWN) {
                lastTouchY = event.getY();
            }
            final int index = event.getActionIndex();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pointerId = event.getPointerId(0);
            } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                pointerId = event.getPointerId(index);
            }
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            // A copy is given to the tracker, so the original event reaches super unchanged; the
            // copy is recycled below.
            final MotionEvent vtev = MotionEvent.obtain(event);
            boolean consume = false;

            if (isAtBottom()) {
                ChildRecyclerView childRecyclerView = getChildRecyclerView();
                if (childRecyclerView != null && childRecyclerView.getHeight() > 0) {
                    // A finger moving up gives a positive delta. Example: 500 to 460 gives 40,
                    // which scrolls the child's content forward.
                    int deltaY = (int) (lastTouchY - event.getY());
                    parentTouchable.set(false);
                    childRecyclerView.scrollBy(0, deltaY);
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(vtev);
                        // Pixels per second, capped at 8000. The value is negated below so an
                        // upward swipe becomes a positive pending velocity.
                        velocityTracker.computeCurrentVelocity(1000, 8000);
                    }
                    parentTouchable.set(true);
                    // consume stops the UP event from being added to the tracker a second time.
                    consume = true;
                    if (velocityTracker != null) {
                        pendingFlingVelocity = (int) (-velocityTracker.getYVelocity(pointerId));
                    }
                }
            }

            lastTouchY = event.getY();

            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Lifting the finger always gives vertical scrolling back to the parent's layout
                // manager.
                parentTouchable.set(true);
            }
            if (!consume && velocityTracker != null) {
                velocityTracker.addMovement(vtev);
            }
            vtev.recycle();
            try {
                return super.onTouchEvent(event);
            } catch (Exception e) {
                NestRecyclerErrorReporter.report("ParentRecyclerView onTouchEvent", null, e);
                Logger.e("ParentRecyclerView", e);
            }
            return false;

        }

        if (lastTouchY == 0 || event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = event.getY();
        }

        if (isAtBottom()) {
            // 最底下是指childRecyclerView，childRecyclerView可见的情况
            ChildRecyclerView childRecyclerView = getChildRecyclerView();
            if (childRecyclerView != null) {
                // In the child scene with the flag on, a child of zero height receives no drag.
                if (bottomScene == childSceneType && enableParentRecyclerFlag && !(childRecyclerView.getHeight() > 0)) {
                    // do nothing
                } else {
                    int deltaY = (int) (lastTouchY - event.getY());
                    parentTouchable.set(false);
                    // Vertical scrolling on the parent's layout manager is switched off while the
                    // child follows the finger.
                    childRecyclerView.scrollBy(0, deltaY);
                }
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            parentTouchable.set(true);
        }

        // Stored after use, so the next event's delta is measured from this one.
        lastTouchY = event.getY();

        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            NestRecyclerErrorReporter.report("ParentRecyclerView onTouchEvent", null, e);
            Logger.e("ParentRecyclerView", e);
        }
        return false;
    }

    public void setBottomScene(int bottomScene) {
        // This is read on every isAtBottom, canScrollVertically, getChildRecyclerView and
        // onTouchEvent call, so it changes behaviour at once.
        this.bottomScene = bottomScene;
    }

    public void setChildRecyclerStartPos(int childRecyclerStartPos) {
        // This bounds scrollToPosition: targets past this index are clamped to it.
        this.childRecyclerStartPos = childRecyclerStartPos;
    }

    public void setChildViewType(int childViewType) {
        this.childViewType = childViewType;
    }
}
