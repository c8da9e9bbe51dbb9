/*
 * Parent product list for the chat screen that nests a ChildRecyclerView supplied by a
 * BaseLoadingListAdapter and passes scrolling and flings between the two. Nested-scroll callbacks
 * let the parent take drags and flings until it reaches its bottom, or while the child sits at its
 * top. Once the parent is at its bottom, onTouchEvent forwards finger movement to the child. A
 * downward fling's velocity is kept in pendingScroll and the distance travelled in
 * accumulatedScroll; when scrolling goes idle at the bottom, settleScroll flings the child with
 * the leftover. scrollAllowed, set by the touch handlers, gates the layout manager's
 * canScrollVertically.
 */
package com.valdanor.pinduoduo.app_base_ui.widget.nest_recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.app_base_ui.adapter.BaseLoadingListAdapter;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class ChatParentProductListView extends ParentProductListView {

    /**
     * Set by setChildRecyclerStartPos; scroll targets at or before this position first return the
     * child to its top.
     */
    private int childStartPos;
    private int childViewType2;
    /**
     * Set by setBottomScene. Value 2, together with useNewScrollLogic, switches
     * canScrollVertically(int) and isAtBottom2 to their child-aware forms.
     */
    private int bottomScene2;
    /**
     * Cleared while a touch at the bottom drives the child. Restored on ACTION_UP, or in
     * dispatchTouchEvent when the parent is not at its bottom or has no child. Read by the layout
     * manager's canScrollVertically.
     */
    AtomicBoolean scrollAllowed;
    FlingHelper flingCalculator;
    int flingThreshold = 0;
    /**
     * Velocity of the last successful downward fling, 0 otherwise; cleared on ACTION_DOWN and
     * after each settle.
     */
    int pendingScroll = 0;
    /**
     * 0 means there is no previous touch Y, so the next onTouchEvent takes the current Y as its
     * start and forwards no movement.
     */
    float lastTouchY2 = 0;
    /**
     * Sum of dy since the last fling began; compared with the fling's theoretical distance to find
     * what is left for the child.
     */
    int accumulatedScroll = 0;
    boolean resetAccumulated = false;
    /**
     * Read once at construction, so a later change of the flag affects only new instances.
     */
    private boolean useNewScrollLogic = AbTest.instance().isFlowControl("ab_enable_change_scroll_logic_5440", true);

    public ChatParentProductListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ChatParentProductListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        flingCalculator = new FlingHelper(context);
        flingThreshold = flingCalculator.getFlingVelocity(ScreenUtil.getScreenHeight() * 4.0F);
        scrollAllowed = new AtomicBoolean(true);
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // fling sets resetAccumulated, so the first frame after a fling drops distance
                // from earlier drags and counts only the fling.
                if (resetAccumulated) {
                    accumulatedScroll = 0;
                    resetAccumulated = false;
                }
                accumulatedScroll += dy;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    settleScroll();
                }
            }
        });
    }

    // 父列表滚到底后，把剩余的惯性距离交给子列表
    private void settleScroll() {
        // Example: pendingScroll gives a theoretical distance of 2500, and the parent moved 900
        // before stopping at its bottom, so the child is flung with the velocity for the remaining
        // 1600. If the parent covered the whole distance, nothing is passed on.
        if (isAtBottom2()) {
            if (pendingScroll != 0) {
                double theoreticalDist = flingCalculator.getFlingDistance(pendingScroll);
                if (theoreticalDist > accumulatedScroll) {
                    scrollChild(flingCalculator.getFlingVelocity(theoreticalDist - accumulatedScroll));
                }
            }
        }
        // Both counters are cleared whether or not a handoff happened, so a stale fling is not
        // replayed at the next idle.
        accumulatedScroll = 0;
        pendingScroll = 0;
    }

    private void scrollChild(int velocity) {
        ChildRecyclerView child = getChildRecyclerView();
        if (child != null) {
            child.fling(0, velocity);
        }
    }

    private boolean isAtBottom2() {
        // super.canScrollVertically skips this class's override, which in scene 2 would answer for
        // the child and so not report the parent's own bottom.
        if (bottomScene2 == 2 && useNewScrollLogic) {
            return !super.canScrollVertically(1);
        } else {
            return !canScrollVertically(1);
        }
    }

    @Override
    public void scrollToPosition(final int position) {
        // For targets at or before the child start, the child is sent to its top and the parent's
        // move is posted 50 ms later. Later targets wait only if the child needed resetting.
        if (position <= childStartPos) {
            ChildRecyclerView childRecyclerView = getChildRecyclerView();
            if (childRecyclerView != null && !childRecyclerView.isAtTop2()) {
                childRecyclerView.scrollToPosition(0);
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ChatParentProductListView.super.resetFlingTouch(position);
                }
            }, 50);
        } else {
            ChildRecyclerView childRecyclerView = getChildRecyclerView();
            if (childRecyclerView != null && !childRecyclerView.isAtTop2()) {
                childRecyclerView.scrollToPosition(0);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ChatParentProductListView.super.resetFlingTouch(position);
                    }
                }, 50);
            } else {
                super.resetFlingTouch(position);
            }
        }
    }

    @Override
    public void smoothScrollToPosition(final int dx) {
        ChildRecyclerView childRecyclerView = getChildRecyclerView();
        // dx is the target position. Only position 0 resets the child, but both branches delay the
        // parent's smooth scroll by 50 ms.
        if (childRecyclerView != null && !childRecyclerView.isAtTop2() && dx == 0) {
            childRecyclerView.scrollToPosition(0);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ChatParentProductListView.super.smoothScrollToPosition(dx);
                }
            }, 50);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ChatParentProductListView.super.smoothScrollToPosition(dx);
                }
            }, 50);
        }
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        boolean fling = super.fling(velocityX, velocityY);
        // Only a successful downward fling is recorded for handoff; an upward or refused fling
        // clears any pending value.
        if (fling && velocityY > 0) {
            resetAccumulated = true;
            pendingScroll = velocityY;
        } else {
            pendingScroll = 0;
        }
        return fling;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // With the new logic in scene 2, a child scrolled away from its top answers for both
        // directions, so the parent reports scrollable as long as the child is.
        if (useNewScrollLogic && bottomScene2 == 2) {// 子列表未到顶时，由子列表决定能否滚动
            ChildRecyclerView childRecyclerView = getChildRecyclerView();
            if (childRecyclerView != null && !childRecyclerView.isAtTop2()) {
                return childRecyclerView.canScrollVertically(direction);
            }
        }
        return super.canScrollVertically(direction);
    }

    @Override
    public void setupLayoutManager(Context context) {
        // Two spans in vertical orientation; the anonymous manager adds child-aware smooth
        // scrolling, the scrollAllowed gate and exception guards.
        setLayoutManager(new StaggeredGridLayoutManager(2, 1) {
            @Override
            public void scrollToPosition(int position) {
                super.scrollToPosition(position);
            }

            @Override
            public void startSmoothScroll(RecyclerView.SmoothScroller holder) {
                if (AbTest.instance().isFlowControl("app_chat_conv_double_click_5460", true)) {
                    if (holder != null) {
                        int pos = holder.getTargetPosition();
                        // Negative targets, e.g. RecyclerView.NO_POSITION (-1), are dropped with a
                        // log instead of started.
                        if (pos < 0) {
                            Logger.i("ChatParentProductListView", "pos is " + pos);
                            return;
                        }
                        if (pos <= childStartPos) {
                            ChildRecyclerView childRecyclerView = getChildRecyclerView();
                            if (childRecyclerView != null && !childRecyclerView.isAtTop2()) {
                                childRecyclerView.scrollToPosition(0);
                            }
                            // The target is checked again when the delayed run fires, 50 ms after
                            // the child was sent back to its top.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    prepareHolderSafely(holder);
                                }
                            }, 50);
                        } else {
                            super.startSmoothScroll(holder);
                        }
                    } else {
                        super.startSmoothScroll(holder);
                    }
                } else {
                    super.startSmoothScroll(holder);
                }
            }

            private void prepareHolderSafely(RecyclerView.SmoothScroller holder) {
                if (holder != null) {
                    int pos = holder.getTargetPosition();
                    if (pos < 0) {
                        Logger.i("ChatParentProductListView", "pos is " + pos);
                        return;
                    }
                }
                super.startSmoothScroll(holder);
            }

            @Override
            public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    return super.scrollVerticallyBy(dy, recycler, state);
                } catch (Exception ex) {
                    NestRecyclerErrorReporter.report("ChatParentProductListView scrollVerticallyBy", null, ex);
                    Logger.e("ChatParentProductListView", ex);
                    return 0;
                }
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }

            @Override
            public boolean canScrollVertically() {
                // Reads scrollAllowed in the same way BottomRecStaggerGridLayoutManager reads
                // parentTouchable. With no child the flag alone decides, and a child off its top
                // blocks the parent. Past that check the result is true.
                ChildRecyclerView child = getChildRecyclerView();
                if (child == null) {
                    return scrollAllowed.get();
                }
                if (!child.isAtTop2()) {
                    return false;
                }
                return scrollAllowed.get() || child.isAtTop2();
            }

            @Override
            public void addDisappearingView(View child) {
                try {
                    super.addDisappearingView(child);
                } catch (Exception ex) {
                    NestRecyclerErrorReporter.report("ChatParentProductListView addDisappearingView", null, ex);
                    Logger.e("ChatParentProductListView", ex);
                }
            }

            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception ex) {
                    NestRecyclerErrorReporter.report("ChatParentProductListView onLayoutChildren", null, ex);
                    Logger.e("ChatParentProductListView", ex);
                }
            }

            @Override
            public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
                // When isProtected() is true, adapter-change exceptions are reported and logged
                // instead of thrown; otherwise they propagate.
                if(isProtected()) {
                    try {
                        super.onItemsAdded(recyclerView, positionStart, itemCount);
                    } catch (Exception ex) {
                        NestRecyclerErrorReporter.report("ChatParentProductListView onItemsAdded", null, ex);
                        Logger.e("ChatParentProductListView", ex);
                    }
                } else {
                    super.onItemsAdded(recyclerView, positionStart, itemCount);
                }
            }

            @Override
            public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
                if(isProtected()) {
                    try {
                        super.onItemsRemoved(recyclerView, positionStart, itemCount);
                    } catch (Exception ex) {
                        NestRecyclerErrorReporter.report("ChatParentProductListView onItemsRemoved", null, ex);
                        Logger.e("ChatParentProductListView", ex);
                    }
                } else {
                    super.onItemsRemoved(recyclerView, positionStart, itemCount);
                }
            }

            @Override
            public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount, Object payload) {
                if(isProtected()) {
                    try {
                        super.onItemsUpdated(recyclerView, positionStart, itemCount, payload);
                    } catch (Exception ex) {
                        NestRecyclerErrorReporter.report("ChatParentProductListView onItemsUpdated", null, ex);
                        Logger.e("ChatParentProductListView", ex);
                    }
                } else {
                    super.onItemsUpdated(recyclerView, positionStart, itemCount, payload);
                }
            }

            @Override
            public void onItemsMoved(RecyclerView recyclerView, int from, int to, int itemCount) {
                if(isProtected()) {
                    try {
                        super.onItemsMoved(recyclerView, from, to, itemCount);
                    } catch (Exception ex) {
                        NestRecyclerErrorReporter.report("ChatParentProductListView onItemsMoved", null, ex);
                        Logger.e("ChatParentProductListView", ex);
                    }
                } else {
                    super.onItemsMoved(recyclerView, from, to, itemCount);
                }
            }
        });
    }

    @Override
    public ChildRecyclerView getChildRecyclerView() {
        // The child comes only from a BaseLoadingListAdapter. Any other or missing adapter gives
        // null, which the callers in this class check.
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter == null || !(adapter instanceof BaseLoadingListAdapter))
            return null;
        return ((BaseLoadingListAdapter) adapter).getChildRecyclerView();
    }

    @Override
    public void resetFlingTouch(int dx) {
        super.resetFlingTouch(dx);
        if (AbTest.instance().isFlowControl("ab_enable_change_lastY_value_5420", true)) {
            lastTouchY2 = 0;
        }
    }

    @Override
    public int computeVerticalScrollOffset() {
        int parentOffset = super.computeVerticalScrollOffset();
        // Example: parent offset 0 and child offset 250 give 1250, so the result is non-zero
        // whenever the child has left its top.
        if (parentOffset == 0) {
            // 父列表在顶部但子列表已滚动时，用子列表偏移量加固定值表示
            ChildRecyclerView childRecyclerView = getChildRecyclerView();
            if (childRecyclerView != null && !childRecyclerView.isAtTop2()) {
                parentOffset = childRecyclerView.computeVerticalScrollOffset() + 1000;
            }
        }
        return parentOffset;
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
        // Each post-fling from the child is reported as consumed by the parent.
        return true;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // down means a downward fling while the parent can still move down; up means an upward
        // fling while the child is at its top. Either case flings the parent and consumes the
        // fling; otherwise the child keeps it.
        boolean down = velocityY > 0 && !isAtBottom2();
        ChildRecyclerView childRecyclerView = getChildRecyclerView();
        boolean up = !(velocityY >= 0) && childRecyclerView != null && childRecyclerView.isAtTop2();

        if (!down && !up) {
            return false;
        }
        fling(0, (int) velocityY);
        return true;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // Drags are split the same way. The parent scrolls by dy and marks the vertical part
        // consumed: dy 30 with the parent above its bottom scrolls the parent 30 and leaves the
        // child nothing.
        boolean down = dy > 0 && !isAtBottom2();
        ChildRecyclerView childRecyclerView = getChildRecyclerView();
        boolean up = dy < 0 && childRecyclerView != null && childRecyclerView.isAtTop2();

        if (down || up) {
            scrollBy(0, dy);
            consumed[1] = dy;
        }
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // Only nested scrolls started by a ChildRecyclerView are accepted.
        return target != null && target instanceof ChildRecyclerView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (lastTouchY2 == 0) {
            lastTouchY2 = e.getY();
        }

        // At the bottom, finger movement goes to the child: last Y 800 and current Y 760 give
        // shiftY 40, scrolling the child forward by 40. scrollAllowed is cleared so the layout
        // manager holds the parent still.
        if (isAtBottom2()) {
            ChildRecyclerView childRecyclerView = getChildRecyclerView();
            if (childRecyclerView != null) {
                int shiftY = (int) (lastTouchY2 - e.getY());
                scrollAllowed.set(false);
                childRecyclerView.scrollBy(0, shiftY);
            }
        }
        if (e.getAction() == MotionEvent.ACTION_UP) {
            scrollAllowed.set(true);
        }

        // Stored before super runs, so the next event measures from this one.
        lastTouchY2 = e.getY();
        try {
            return super.onTouchEvent(e);
        } catch (Exception ex) {
            NestRecyclerErrorReporter.report("ChatParentProductListView onTouchEvent", null, ex);
            Logger.e("ChatParentProductListView", ex);
            // A failing event is reported, logged and treated as not handled.
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A new touch cancels any pending handoff, restarts Y tracking and stops an ongoing
        // scroll.
        if (ev != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            pendingScroll = 0;
            lastTouchY2 = 0;
            stopScroll();
        }
        if (ev != null && ev.getAction() != MotionEvent.ACTION_DOWN) {
            // Away from the bottom, the Y origin is reset so forwarding starts fresh once the
            // bottom is reached. The parent may scroll unless it is at its bottom with a child
            // present.
            if (!isAtBottom2()) {
                lastTouchY2 = 0;
            }
            ChildRecyclerView child = getChildRecyclerView();
            if (child == null) {
                scrollAllowed.set(true);
            } else {
                scrollAllowed.set(!isAtBottom2());
            }
        }
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception ex) {
            NestRecyclerErrorReporter.report("ChatParentProductListView dispatchTouchEvent", null, ex);
            Logger.e("ChatParentProductListView", ex);
            return false;
        }
    }

    @Override
    public void setChildRecyclerStartPos(int position) {
        this.childStartPos = position;
    }

    @Override
    public void setChildViewType(int viewType) {
        this.childViewType2 = viewType;
    }

    @Override
    public void setBottomScene(int bottomScene) {
        this.bottomScene2 = bottomScene;
    }
}
