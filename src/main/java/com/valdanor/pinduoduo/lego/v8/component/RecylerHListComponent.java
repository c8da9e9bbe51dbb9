/*
 * Wraps a LegoV8RecylerHListView as a horizontal list component. applyAttribute pushes StyleState
 * props into the view and binds script callbacks, and clearAttribute undoes them when their tokens
 * change. Each bound listener turns a RecyclerView scroll callback into a JSON object or an
 * argument node, converts pixels, and evaluates the bound script node through the context's script
 * engine. updateItems splices a range of cells, updates the item count in both the view and attr,
 * and tells the adapter which ranges moved. Every method casts mView to LegoV8RecylerHListView, so
 * each one relies on mView holding the view built by createListView.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.list.LegoSmoothScroller;
import com.valdanor.pinduoduo.lego.v8.list.LegoV8RecylerHListView;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class RecylerHListComponent extends BaseComponent {

    static NodeDescription description = new NodeDescription("recyler-horizontal-list", 336);

    /**
     * Created by bindScrollListener and also tracked in scrollListeners, so the next bind can
     * detach it.
     */
    RecyclerView.OnScrollListener scrollListener;
    RecyclerView.OnScrollListener positionListener;
    RecyclerView.OnScrollListener scrollStateListener;
    /**
     * Listeners attached through bindScrollListener; a rebind detaches every listener in it before
     * adding the new one, so after a bind it holds exactly one.
     */
    private final Set<RecyclerView.OnScrollListener> scrollListeners = new HashSet<>();

    public static class Factory implements ComponentFactory {
        @Override
        public BaseComponent create(LegoContext lc, Node node) {
            // Delegates to createComponent, which returns the concrete component type.
            return createComponent(lc, node);
        }

        public RecylerHListComponent createComponent(LegoContext lc, Node node) {
            return new RecylerHListComponent(lc, node);
        }
    }

    public RecylerHListComponent(LegoContext legoContext, Node node) {
        super(legoContext, node);
    }

    /**
     * On each onScrolled, sends the list's cumulative scroll offsets as x and y, plus the step of
     * this callback as dx and dy, to the script node as one JSON object.
     */
    private void bindScrollListener(Parser.Node node) {
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean isLinearLayoutManager = (recyclerView.getLayoutManager() instanceof LinearLayoutManager);
                try {
                    JSONObject scrollEvent = new JSONObject();
                    // When legoContext.isAlive() is true, values go through pxToDesignRounded with
                    // the context; otherwise pxToDp with the host Application is used.
                    boolean isComflex = legoContext.isAlive();
                    Application application = LegoDependency.getHost().getApplication();
                    scrollEvent.put("x", isComflex ? DisplayUtil.pxToDesignRounded(legoContext,
                            ((LegoV8RecylerHListView) mView).computeHorizontalScrollOffset()) :
                            DisplayUtil.pxToDp(application, ((LegoV8RecylerHListView) mView).computeHorizontalScrollOffset()));
                    scrollEvent.put("y", isComflex ? DisplayUtil.pxToDesignRounded(legoContext,
                            ((LegoV8RecylerHListView) mView).computeVerticalScrollOffset()) :
                            DisplayUtil.pxToDp(application, ((LegoV8RecylerHListView) mView).computeVerticalScrollOffset()));
                    scrollEvent.put("dx", isComflex ? DisplayUtil.pxToDesignRounded(legoContext, dx) : DisplayUtil.pxToDp(application, dx));
                    scrollEvent.put("dy", isComflex ? DisplayUtil.pxToDesignRounded(legoContext, dy) : DisplayUtil.pxToDp(application, dy));
                    legoContext.getScriptEngine().evaluateNodeWithJson(node, scrollEvent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Everything an earlier call attached is removed first; without this, each rebind would
        // stack another callback and the script would run several times per scroll.
        for (RecyclerView.OnScrollListener l : scrollListeners) {
            ((LegoV8RecylerHListView) mView).removeScrollListener(l);
        }
        scrollListeners.clear();
        scrollListeners.add(scrollListener);
        ((LegoV8RecylerHListView) mView).addScrollListener(scrollListener);
    }

    /**
     * The previous positionListener is removed before the new one is added, so only one
     * onScrollPosition callback stays attached.
     */
    private void bindScrollPositionListener(Parser.Node node) {
        unbindScrollPositionListener();
        positionListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Both values stay 0 when the layout manager is not linear or the first visible
                // view is missing, so the script still receives an event.
                int position = 0;
                int offsetStart = 0;

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    // This can be RecyclerView.NO_POSITION (-1) when no item is visible; the value
                    // is passed to the script as is.
                    position = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    View firstChildView = layoutManager.findViewByPosition(position);
                    if (firstChildView != null) {
                        // This is the left edge of the first visible item relative to the list, so
                        // it is negative once that item is partly scrolled out, e.g. -40 px when
                        // 40 px are hidden.
                        offsetStart = firstChildView.getLeft();
                    } else {
                        legoContext.getLogger().e("RecylerHListComponent", "onScrollPosition: firstVisibleChildView is null");
                    }
                } else {
                    legoContext.getLogger().e("RecylerHListComponent", "onScrollPosition: layoutManager is not LinearLayoutManager, is " + layoutManager);
                }

                try {
                    JSONObject scrollEvent = new JSONObject();
                    boolean isComflex = legoContext.isAlive();
                    Application application = LegoDependency.getHost().getApplication();
                    scrollEvent.put("position", position);
                    scrollEvent.put("offsetX", isComflex ? DisplayUtil.pxToDesignRounded(legoContext, offsetStart) : DisplayUtil.pxToDp(application, offsetStart));
                    // offsetY is always 0 for this horizontal list.
                    scrollEvent.put("offsetY", 0);
                    legoContext.getScriptEngine().evaluateNodeWithJson(node, scrollEvent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ((LegoV8RecylerHListView) mView).addScrollListener(positionListener);
    }

    /**
     * Passes the RecyclerView scroll state (SCROLL_STATE_IDLE 0, SCROLL_STATE_DRAGGING 1,
     * SCROLL_STATE_SETTLING 2) to the script node as one argument. Any earlier state listener is
     * detached first, so only one stays attached.
     */
    private void bindScrollStateListener(Parser.Node node) {
        unbindScrollStateListener();
        scrollStateListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                try {
                    legoContext.getScriptEngine().evaluateNodeWithArg(node, new Parser.Node(newState));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ((LegoV8RecylerHListView) mView).addScrollListener(scrollStateListener);
    }

    /**
     * Detaches the listener but leaves it in scrollListeners; the next bindScrollListener walks
     * that set and removes it again before clearing the set.
     */
    private void unbindScrollListener() {
        ((LegoV8RecylerHListView) mView).removeScrollListener(scrollListener);
        scrollListener = null;
    }

    private void unbindScrollPositionListener() {
        ((LegoV8RecylerHListView) mView).removeScrollListener(positionListener);
        positionListener = null;
    }

    private void unbindScrollStateListener() {
        ((LegoV8RecylerHListView) mView).removeScrollListener(scrollStateListener);
        scrollStateListener = null;
    }

    @Override
    public void applyAttribute(StyleState state, IntSet changedTokens) {
        // The base class applies its shared props before the null check, so even a null state
        // still reaches super.
        super.applyAttribute(state, changedTokens);
        if (state == null) {
            return;
        }

        // Each hasProp branch below pushes one StyleState field into the view or binds a script
        // callback; props absent from the state keep their previous setting.
        if (state.hasProp(272)) {
            ((LegoV8RecylerHListView) mView).setNested(state.nested);
        }

        if (state.hasProp(37)) {
            bindScrollListener(state.scrollNode);
        }

        if (state.hasProp(336)) {
            bindScrollPositionListener(state.scrollPositionNode);
        }

        state.hasProp(298);

        if (state.hasProp(118)) {
            bindScrollStateListener(state.scrollStateNode);
        }

        if (state.hasProp(270)) {
            ((LegoV8RecylerHListView) mView).setRenderItem(state.renderItem);
        }

        //翻页特性
        if (state.hasProp(301)) {
            ((LegoV8RecylerHListView) mView).setPageEnable(state.pageEnable);
        }

        // This is read before the item-count branch because it decides the setSections argument.
        // When offset and item count arrive together, setSections(false) runs and the offset
        // scroll below follows.
        boolean updateProp = state.hasProp(133);
        if (state.hasProp(269)) {
            ((LegoV8RecylerHListView) mView).setItemCount(state.itemCount);
            ((LegoV8RecylerHListView) mView).setSections(!updateProp);
        }

        if (updateProp) {
            // Scrolls by the negated offset without animation, e.g. offset 120 gives
            // scrollListBy(-120, false).
            scrollByOffset(-state.offset, false);
        }
        if (state.hasProp(323)) {
            ((LegoV8RecylerHListView) mView).setUseNewTrack(state.useNewTrackFlag == 1);
        }

    }

    @Override
    protected void clearAttribute(IntSet changedTokens, IntSet previousTokens) {
        // Each token in changedTokens resets only its own setting: listeners are detached, and the
        // nested and new-track flags fall back to false.
        super.clearAttribute(changedTokens, previousTokens);
        if (changedTokens.contains(272)) {
            ((LegoV8RecylerHListView) mView).setNested(false);
        }

        if (changedTokens.contains(37)) {
            unbindScrollListener();
        }

        if (changedTokens.contains(336)) {
            unbindScrollPositionListener();
        }

        if (changedTokens.contains(118)) {
            unbindScrollStateListener();
        }

        if (changedTokens.contains(323)) {
            ((LegoV8RecylerHListView) mView).setUseNewTrack(false);
        }
    }

    @Override
    protected View createView(LegoContext lc, Node node) {
        return createListView(lc, node);
    }

    /**
     * Replaces remove items starting at from with insert new slots, and returns the cell nodes of
     * the removed slots, read before the count changes.
     */
    public List<Node> updateItems(int from, int remove, int insert, boolean notifyDataChanged) {
        int itemCount = ((LegoV8RecylerHListView) mView).getItemCount();
        // from is clamped to the current count, then a negative value counts from the end, and
        // anything still below zero becomes 0. With 10 items, from -2 gives start 8, from -15
        // gives 0, and from 20 gives 10.
        int dyStart = Math.min(from, itemCount);
        // 下标为负数代表从尾部开始计数
        int start = Math.max(dyStart < 0 ? dyStart + itemCount : dyStart, 0);
        // The removal cannot reach past the last item: with 10 items, start 8 and remove 5, only 2
        // are removed.
        int removeCount = Math.min(remove, itemCount - start);
        int finalItemCount = itemCount - removeCount + insert;
        int changeCount = 0, innerRemovedCount = 0, innerInsertedCount = 0;
        // Overlapping slots are reported as changes and only the surplus as inserts or removes,
        // e.g. removing 4 and inserting 2 gives changeCount 2 and innerRemovedCount 2.
        if (notifyDataChanged) {
            changeCount = Math.min(removeCount, insert);
            if (removeCount > insert) {
                innerRemovedCount = removeCount - insert;
            } else {
                innerInsertedCount = insert - removeCount;
            }
        }
        // Cells must be read here, before setItemCount shrinks the list. The loop consumes
        // removeCount, which is why changeCount was computed above.
        List<Node> removeNodeArray = new ArrayList<>();
        int index = start;
        while (removeCount > 0 && index < itemCount) {
            Node removeItem = ((LegoV8RecylerHListView) mView).getCell(index);
            removeNodeArray.add(removeItem);
            removeCount--;
            index++;
        }

        ((LegoV8RecylerHListView) mView).setItemCount(finalItemCount);
        // Keeps attr in step with the view, so later attribute handling sees the new count.
        attr.itemCount = finalItemCount;
        // Without notification the view only gets setSections(false); with it, the adapter gets
        // exact ranges. A null adapter gets nothing, although the count has already changed.
        if (!notifyDataChanged) {
            ((LegoV8RecylerHListView) mView).setSections(false);
        } else {
            RecyclerView.Adapter adapter = ((LegoV8RecylerHListView) mView).getListView().getAdapter();
            if (adapter != null) {
                if (changeCount > 0) {
                    int changeStart = start;
                    adapter.notifyItemRangeChanged(changeStart, changeCount);
                    PLog.i("RecylerHListComponent", "notifyItemRangeChanged, start:" + changeStart + ", changeCount:" + changeCount);
                }
                if (innerInsertedCount > 0) {
                    int insertStart = start + changeCount;
                    adapter.notifyItemRangeInserted(insertStart, innerInsertedCount);
                    PLog.i("RecylerHListComponent", "notifyItemRangeInserted, start:" + insertStart + ", changeCount:" + innerInsertedCount);
                }
                if (innerRemovedCount > 0) {
                    int removeStart = start + changeCount;
                    adapter.notifyItemRangeRemoved(removeStart, innerRemovedCount);
                    PLog.i("RecylerHListComponent", "notifyItemRangeRemoved, start:" + removeStart + ", changeCount:" + innerRemovedCount);
                }
                // When the list grew or shrank, every slot after the changed ones up to the old
                // count is also marked changed. With 10 items, start 3, remove 4 and insert 2, the
                // calls are changed(3,2), removed(5,2), changed(5,5).
                if (innerInsertedCount != innerRemovedCount) {
                    int c1Start = start + changeCount;
                    int c1Count = itemCount - c1Start;
                    adapter.notifyItemRangeChanged(c1Start, c1Count);
                    PLog.i("RecylerHListComponent", "notifyItemRangeChanged, start:" + c1Start + ", changeCount:" + c1Count);
                }
            }
        }
        return removeNodeArray;
    }

    protected LegoV8RecylerHListView createListView(LegoContext context, Node node) {
        LegoV8RecylerHListView listView = new LegoV8RecylerHListView(context.getContext());
        // Configures the new view with the context and node before returning it.
        listView.setup(context, node);
        return listView;
    }

    public void scrollByOffset(int offset, boolean smooth) {
        ((LegoV8RecylerHListView) mView).scrollListBy(offset, smooth);
    }

    @Override
    protected NodeDescription getNodeDescription() {
        return description;
    }

    @Override
    protected View getTouchHostView() {
        // Returns the inner RecyclerView rather than the wrapper view.
        return ((LegoV8RecylerHListView) mView).getListView();
    }

    /**
     * When animated, offset and speed go to a LegoSmoothScroller aimed at position; otherwise
     * offset goes to scrollToPositionWithOffset and speed is unused. With a layout manager that is
     * not linear, nothing scrolls and an error is logged.
     */
    public void scrollToPosition(int position, int offset, boolean animated, float speed) {
        RecyclerView.LayoutManager layoutManager = ((LegoV8RecylerHListView) mView).getListView().getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            // animated为true时使用smoothScroll
            if (animated) {
                LegoSmoothScroller smoothScroller = LegoSmoothScroller.create(legoContext.getContext(), offset, "RecylerHListComponent", speed);
                smoothScroller.setTargetPosition(position);
                layoutManager.startSmoothScroll(smoothScroller);
            } else {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, offset);
            }
        } else {
            legoContext.getLogger().e("RecylerHListComponent", "scrollToPositionWithOffset: layoutManager is not LinearLayoutManager, is " + layoutManager);
        }
    }

    public void scrollTo(int offset, boolean smooth) {
        ((LegoV8RecylerHListView) mView).scrollListTo(offset, smooth);
    }

    public List<Integer> getVisibleCells3() {
        return ((LegoV8RecylerHListView) mView).getVisibleCells();
    }
}
