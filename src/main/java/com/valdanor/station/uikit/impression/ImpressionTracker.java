/*
 * Reports each RecyclerView adapter position the first time it is judged visible enough to count
 * as seen. Scroll events schedule a debounced check on a main-thread handler. The check asks the
 * layout manager for a candidate range and filters edge items through ViewabilityChecker's 75%
 * rule. It then passes each position not yet in trackedPositions to the ImpressionListener. A
 * position is reported again only after reset() clears the record.
 */
package com.valdanor.station.uikit.impression;

import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.widget.SnapLayoutProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImpressionTracker {
    private RecyclerView recyclerView;
    /**
     * Acts as a set of positions already reported; every stored value is true and only the keys
     * matter.
     */
    private final Map<Integer, Boolean> trackedPositions = new HashMap();
    private final ViewabilityChecker viewabilityChecker = new ViewabilityChecker();
    /**
     * Uptime in milliseconds of the last onScrolled call with movement; it starts at 0, so the
     * first such call always schedules a check.
     */
    private long lastScrollTime;
    private ImpressionListener listener;
    private PddHandler handler;

    /**
     * Both RecyclerViews get the same scroll listener, so scrolling either one schedules a check.
     * Visibility is measured only against the second argument, which becomes recyclerView.
     */
    public ImpressionTracker(RecyclerView recyclerView, RecyclerView recyclerView2, ImpressionListener listener) {
        this.recyclerView = recyclerView2;
        this.listener = listener;
        this.recyclerView.addOnScrollListener(this.scrollListener);
        recyclerView.addOnScrollListener(this.scrollListener);
        this.handler = ThreadPool.getInstance().newMainHandler(ThreadBiz.PddUI, this.handlerCallback);
    }

    public ImpressionTracker(RecyclerView recyclerView, ImpressionListener listener) {
        this.recyclerView = recyclerView;
        this.listener = listener;
        this.recyclerView.addOnScrollListener(this.scrollListener);
        this.handler = ThreadPool.getInstance().newMainHandler(ThreadBiz.PddUI, this.handlerCallback);
    }
    /**
     * Merges per-span results into one range: the smallest first visible position and the largest
     * last completely visible position, skipping spans that report NO_POSITION. Firsts [4, 5] and
     * lasts [9, 10] give {4, 10}. If every span reports NO_POSITION, Integer.MAX_VALUE and
     * Integer.MIN_VALUE come back unchanged, and getStaggeredVisiblePositions treats that as
     * empty.
     */
    public static int[] getStaggeredVisibleRange(StaggeredGridLayoutManager staggeredGridLayoutManager) {
        int[] result = null;
        int[] firstPositions = staggeredGridLayoutManager.findFirstVisibleItemPositions(result);
        int[] lastPositions = staggeredGridLayoutManager.findLastCompletelyVisibleItemPositions(result);

        // 找到整体最小的首位置
        int firstVisiblePosition = Integer.MAX_VALUE;
        for (int i = 0,size = firstPositions.length; i < size; i++) {
            int firstPos = NullSafeOps.safeIntArrayGet(firstPositions,i);
            if (firstPos != RecyclerView.NO_POSITION && firstPos < firstVisiblePosition) {
                firstVisiblePosition = firstPos;
            }
        }

        // 找到整体最大的末位置
        int lastVisiblePosition = Integer.MIN_VALUE;
        for (int i = 0,size = lastPositions.length; i < size; i++) {
            int lastPos = NullSafeOps.safeIntArrayGet(lastPositions,i);
            if (lastPos != RecyclerView.NO_POSITION && lastPos > lastVisiblePosition) {
                lastVisiblePosition = lastPos;
            }
        }

        return new int[]{firstVisiblePosition, lastVisiblePosition};
    }


    /**
     * Message code 1 runs a visibility check and code 0 reaches onResetMessage, which does
     * nothing; other codes are ignored.
     */
    private final PddHandler.HandlerCallbackOverride handlerCallback = new PddHandler.HandlerCallbackOverride() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    ImpressionTracker.this.onResetMessage();
                    break;
                case 1:
                    ImpressionTracker.this.onCheckMessage();
            }

        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // A scroll state change, such as coming to rest, schedules a check while isEnabled is
            // true.
            if (ImpressionTracker.this.isEnabled()) {
                ImpressionTracker.this.scheduleCheck();
            }

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if ((dx != 0 || dy != 0) && ImpressionTracker.this.isEnabled()) {
                long now = SystemClock.uptimeMillis();
                long time = ImpressionTracker.this.lastScrollTime;
                ImpressionTracker.this.lastScrollTime = now;
                now -= time;
                // Throttles continuous scrolling because lastScrollTime is updated on every moving
                // event. Events at 1000, 1016 and 1032 ms leave gaps of 16 ms, so at most the
                // first can pass; the state change at the end of the scroll schedules the final
                // check.
                if (now >= 100L) {
                    ImpressionTracker.this.scheduleCheck();
                }
            }

        }
    };

    private void onResetMessage() {
    }

    private void onCheckMessage() {
        this.checkImpressions();
    }

    /**
     * A null or empty candidate list reports nothing. Each position is marked before the listener
     * is called, so a position listed twice is reported once.
     */
    private void checkImpressions() {
        List<Integer> visiblePositions = this.getVisiblePositions();
        if (visiblePositions != null && NullSafeOps.safeListSize(visiblePositions) != 0) {
            Iterator iterator = NullSafeOps.safeListIterator(visiblePositions);
            while (iterator.hasNext()) {
                int position = UnboxGuard.unboxInteger((Integer) iterator.next());
                if (!this.trackedPositions.containsKey(position)) {
                    NullSafeOps.safeMapPut(this.trackedPositions, position, true);
                    this.listener.onImpression(position);
                }
            }
        }

    }

    /**
     * Clears the record so every position visible at the next check is reported again; it does not
     * schedule that check itself.
     */
    public void reset() {
        this.trackedPositions.clear();
    }

    /**
     * Gates both scroll callbacks; a subclass returning false stops scroll-driven checks, while
     * direct scheduleCheck calls still post one.
     */
    protected boolean isEnabled() {
        return true;
    }

    /**
     * Debounces checks: a pending check is removed and a new one is posted 100 ms later, so a
     * burst of calls yields one check 100 ms after the last call.
     */
    public void scheduleCheck() {
        if (this.handler.hasMessages(1)) {
            this.handler.removeMessages(1);
        }

        this.handler.sendEmptyMessageDelayed("ImpressionTracker#onTrackableChange", 1, 100L);
    }

    /**
     * Tests the layout manager type in this order: LinearLayoutManager (including
     * GridLayoutManager), then SnapLayoutProvider, then StaggeredGridLayoutManager. Any other
     * type, or no layout manager, gives null.
     */
    protected List<Integer> getVisiblePositions() {
        RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            return this.getLinearVisiblePositions((LinearLayoutManager)layoutManager);
        }
        if(layoutManager instanceof SnapLayoutProvider){
            return  getCustomVisiblePositions((SnapLayoutProvider)layoutManager);
        }
        return layoutManager instanceof StaggeredGridLayoutManager ? this.getStaggeredVisiblePositions((StaggeredGridLayoutManager)layoutManager) : null;
    }

    /**
     * Candidates run from the first partly visible position to the last completely visible one. If
     * no item is completely visible, the end is NO_POSITION and null is returned. Only edge items
     * are measured, since in a linear layout the items between these ends are fully shown.
     */
    protected List<Integer> getLinearVisiblePositions(LinearLayoutManager linearLayoutManager) {
        int mLayoutManagerstartPos = linearLayoutManager.findFirstVisibleItemPosition();
        int mLayoutManagerendPos = linearLayoutManager.findLastCompletelyVisibleItemPosition();
        if (mLayoutManagerstartPos != RecyclerView.NO_POSITION && mLayoutManagerendPos != RecyclerView.NO_POSITION) {
            List<Integer> mLayoutManagervisiblePositions = new ArrayList();
            if (linearLayoutManager instanceof GridLayoutManager) {
                // Only the first and last rows are checked; rows in between count as visible
                Set<Integer> positionSet = new HashSet();
                int i = ((GridLayoutManager)linearLayoutManager).getSpanCount();

                int endPosition;
                // The span-count positions from the start are treated as the first row; each is
                // kept only if it passes the 75% test and does not exceed the end.
                for(endPosition = mLayoutManagerstartPos; endPosition < mLayoutManagerstartPos + i; ++endPosition) {
                    if (this.isItemVisibleLinear(this.recyclerView, linearLayoutManager, endPosition) && endPosition <= mLayoutManagerendPos) {
                        positionSet.add(endPosition);
                    }
                }

                // Middle rows are added without measuring. With span count 2, start 4 and end 11,
                // this adds 6 to 9, while 4, 5, 10 and 11 are measured.
                for(endPosition = mLayoutManagerstartPos + i; endPosition < mLayoutManagerendPos - i + 1; ++endPosition) {
                    positionSet.add(endPosition);
                }

                // When fewer than two rows are present the first and last rows overlap, and the
                // set keeps each position once.
                for(endPosition = mLayoutManagerendPos - i + 1; endPosition <= mLayoutManagerendPos; ++endPosition) {
                    if (this.isItemVisibleLinear(this.recyclerView, linearLayoutManager, endPosition) && endPosition >= mLayoutManagerstartPos) {
                        positionSet.add(endPosition);
                    }
                }

                // The order follows the HashSet's iteration order, which is not guaranteed to be
                // ascending.
                mLayoutManagervisiblePositions.addAll(positionSet);
            } else {
                if (this.isItemVisibleLinear(this.recyclerView, linearLayoutManager, mLayoutManagerstartPos)) {
                    mLayoutManagervisiblePositions.add(mLayoutManagerstartPos);
                }

                // When start equals end this loop adds nothing and the same position is measured
                // twice; checkImpressions still reports it once.
                for(mLayoutManagerstartPos++; mLayoutManagerstartPos < mLayoutManagerendPos; ++mLayoutManagerstartPos) {
                    mLayoutManagervisiblePositions.add(mLayoutManagerstartPos);
                }

                if (this.isItemVisibleLinear(this.recyclerView, linearLayoutManager, mLayoutManagerendPos)) {
                    mLayoutManagervisiblePositions.add(mLayoutManagerendPos);
                }
            }

            return mLayoutManagervisiblePositions;
        } else {
            return null;
        }
    }

    /**
     * Each position in the merged range is measured, because in a staggered layout items between
     * the edges can still be partly off screen.
     */
    protected List<Integer> getStaggeredVisiblePositions(StaggeredGridLayoutManager staggeredGridLayoutManager) {
        int[] range = getStaggeredVisibleRange(staggeredGridLayoutManager);
        int startPos = NullSafeOps.safeIntArrayGet(range, 0);
        int endPos = NullSafeOps.safeIntArrayGet(range, 1);
        if (startPos != Integer.MAX_VALUE && endPos != Integer.MIN_VALUE) {
            List<Integer> visiblePositions = new ArrayList<>();

            for(int pos = startPos; pos <= endPos; ++pos) {
                if (this.isItemVisibleStaggered(this.recyclerView, staggeredGridLayoutManager, pos)) {
                    visiblePositions.add(pos);
                }
            }

            return visiblePositions;
        } else {
            return null;
        }
    }

    /**
     * These protected hooks delegate to viewabilityChecker, so a subclass can override one to
     * change the test for that layout type.
     */
    protected boolean isItemVisibleLinear(RecyclerView recyclerView, LinearLayoutManager linearLayoutManager, int position) {
        return this.viewabilityChecker.isVisibleInLinearLayout(recyclerView, linearLayoutManager, position);
    }

    protected boolean isItemVisibleCustom(RecyclerView recyclerView, SnapLayoutProvider snapLayoutProvider, int position) {
        return this.viewabilityChecker.isVisibleInCustomLayout(recyclerView, snapLayoutProvider, position);
    }

    protected boolean isItemVisibleStaggered(RecyclerView recyclerView, StaggeredGridLayoutManager staggeredGridLayoutManager, int position) {
        return this.viewabilityChecker.isVisibleInStaggeredLayout(recyclerView, staggeredGridLayoutManager, position);
    }

    /**
     * Uses the same three-part row scheme as the grid branch of getLinearVisiblePositions, with
     * the span count from the SnapLayoutProvider. It returns null when either end is NO_POSITION.
     */
    protected List<Integer> getCustomVisiblePositions(SnapLayoutProvider snapLayoutProviderManager) {
        int customstartPos = snapLayoutProviderManager.findFirstVisibleItemPosition();
        int customendPos = snapLayoutProviderManager.findLastCompletelyVisibleItemPosition();
        if (customstartPos != RecyclerView.NO_POSITION && customendPos != RecyclerView.NO_POSITION) {
            int endPosition;
            int i = snapLayoutProviderManager.getSpanCount();

            Set<Integer> customvisiblePositions = new HashSet();

            for(endPosition = customstartPos; endPosition < customstartPos + i; ++endPosition) {
                if (this.isItemVisibleCustom(this.recyclerView, snapLayoutProviderManager, endPosition) && endPosition <= customendPos) {
                    customvisiblePositions.add(endPosition);
                }
            }

            for(endPosition = customstartPos + i; endPosition < customendPos - i + 1; ++endPosition) {
                customvisiblePositions.add(endPosition);
            }

            for(endPosition = customendPos - i + 1; endPosition <= customendPos; ++endPosition) {
                if (this.isItemVisibleCustom(this.recyclerView, snapLayoutProviderManager, endPosition) && endPosition >= customstartPos) {
                    customvisiblePositions.add(endPosition);
                }
            }

            return  new ArrayList<>(customvisiblePositions);
        } else {
            return null;
        }
    }
}
