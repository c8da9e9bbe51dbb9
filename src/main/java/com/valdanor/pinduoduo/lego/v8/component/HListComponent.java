/*
 * Implements a horizontally scrolling list component backed by a LegoV8HListView, which every
 * method reaches by casting mView. applyAttribute reads each set prop from a StyleState and passes
 * it to the view: nesting, tracking mode, the cell list and an initial offset. It also binds
 * script nodes that the context's script engine evaluates on scroll, scroll-position, scroll-state
 * and drag events. clearAttribute undoes the same bindings for props that are removed. The cell
 * list is held both here in cells and inside the view; updateCells and drag moves change both,
 * then notify the RecyclerView adapter.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.list.LegoSmoothScroller;
import com.valdanor.pinduoduo.lego.v8.list.LegoV8HListView;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class HListComponent extends BaseComponent {
    /**
     * Shared by all instances and returned by getNodeDescription; its tag name and numeric id are
     * passed as they stand.
     */
    static NodeDescription description = new NodeDescription("horizontal-list", 331);
    RecyclerView.OnScrollListener scrollPositionListener;
    RecyclerView.OnScrollListener scrollListener;
    /**
     * Compared by reference with attribute.children in applyAttribute, so only a new list object
     * re-sends cells to the view; updateCells and onMove change it in place.
     */
    List<Node> cells;
    RecyclerView.OnScrollListener scrollStateListener;
    /**
     * Scroll listeners added by bindScrollListener; each bind removes every listener in this set
     * from the view first, so at most one of them stays attached.
     */
    private final Set<RecyclerView.OnScrollListener> listeners = new HashSet<>();
    /**
     * Script object whose hash map may hold canDrag, onDrag, beginDrag and endDrag callbacks;
     * while it is null, the touch callback grants no movement and refuses every move.
     */
    private Parser.Node dragConfig;
    private ItemTouchHelper touchHelper;

    /**
     * Builds the ItemTouchHelper once and reuses it. Its callback reads dragConfig each time it
     * runs, so a new or cleared config takes effect without building a new helper.
     */
    private ItemTouchHelper getTouchHelper() {
        if (touchHelper == null) {
            ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // Zero flags mean the item can be neither dragged nor swiped.
                    if (dragConfig == null) return 0;

                    try {
                        List<Parser.Node> params = new ArrayList<>();
                        params.add(new Parser.Node(viewHolder.getAdapterPosition()));

                        // canDrag is evaluated with one argument, the item's adapter position.
                        Parser.Node node = (Parser.Node) dragConfig.getHashMap().get(new Parser.Node("canDrag"));
                        Parser.Node r = legoContext.getScriptEngine().evaluateNodeWithList(node, params);

                        // A truthy result grants drag flags; swipe flags are always 0, so swiping
                        // never starts and onSwiped below has nothing to handle.
                        return makeMovementFlags(r.toBool() ? 15 : 0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failing script is logged and reported, then falls through to 0, so an
                        // error blocks the drag instead of breaking touch handling.
                        LegoLog.error("HListComponent", "ItemTouchHelper.getMovementFlags fail", e);
                        legoContext.getErrorHandler().report(legoContext, legoContext.getContext(), 1002, "ItemTouchHelper.getMovementFlags fail: " + NullSafeOps.safeExceptionMessage(e));
                    }

                    return 0;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                }

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                    // No config means the move is refused and the item stays where it is.
                    if (dragConfig == null) return false;

                    // Positions are read before the script runs; onDrag receives them as (from,
                    // to) and decides whether the move may happen.
                    int fromPosition = source.getAdapterPosition();
                    int toPosition = target.getAdapterPosition();

                    try {
                        List<Parser.Node> params = new ArrayList<>();
                        params.add(new Parser.Node(fromPosition));
                        params.add(new Parser.Node(toPosition));

                        Parser.Node node = (Parser.Node) dragConfig.getHashMap().get(new Parser.Node("onDrag"));
                        Parser.Node r = legoContext.getScriptEngine().evaluateNodeWithList(node, params);

                        // Only a truthy onDrag result reorders the data.
                        if (r.toBool()) {
                            // Adjacent swaps carry the dragged item one step at a time, e.g. from
                            // 1 to 4 swaps (1,2), (2,3), (3,4): the item ends at 4 and items 2..4
                            // shift down by one. Each swap is applied to both the view's cell list
                            // and cells.
                            if (fromPosition < toPosition) {
                                for (int i = fromPosition; i < toPosition; i++) {
                                    List<Node> stringList = ((LegoV8HListView) mView).getCells();
                                    Collections.swap(stringList, i, i + 1);
                                    Collections.swap(cells, i, i + 1);
                                }
                            } else {
                                // Moving backwards, e.g. from 4 to 1, swaps (4,3), (3,2), (2,1),
                                // so items 1..3 shift up by one.
                                for (int i = fromPosition; i > toPosition; i--) {
                                    List<Node> stringList = ((LegoV8HListView) mView).getCells();
                                    Collections.swap(stringList, i, i - 1);
                                    Collections.swap(cells, i, i - 1);

                                }
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                // A single move notification lets RecyclerView animate the item
                                // instead of rebinding the whole list.
                                adapter.notifyItemMoved(fromPosition, toPosition);
                            }

                            // Returning true tells ItemTouchHelper the move was applied, so the
                            // drag goes on from the new position.
                            return true;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        LegoLog.error("HListComponent", "ItemTouchHelper.onMove fail", e);
                        legoContext.getErrorHandler().report(legoContext, legoContext.getContext(), 1002, "ItemTouchHelper.onMove fail: " + NullSafeOps.safeExceptionMessage(e));
                    }

                    return false;
                }

                @Override
                public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // Runs when the dragged item is released.
                    super.clearView(recyclerView, viewHolder);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // notifyItemMoved does not rebind moved holders, so a full rebind after
                        // the drop makes every cell show data for its final index.
                        adapter.notifyDataSetChanged();
                    }

                    // endDrag is optional; it is called with the released item's final adapter
                    // position only when the key is present.
                    if (dragConfig != null && dragConfig.getHashMap() != null && NullSafeOps.safeHashMapGet(dragConfig.getHashMap(), new Parser.Node("endDrag")) != null) {
                        try {
                            List<Parser.Node> params = new ArrayList<>();
                            params.add(new Parser.Node(viewHolder.getAdapterPosition()));

                            Parser.Node node = (Parser.Node) dragConfig.getHashMap().get(new Parser.Node("endDrag"));
                            legoContext.getScriptEngine().evaluateNodeWithList(node, params);


                        } catch (Exception e) {
                            e.printStackTrace();
                            LegoLog.error("HListComponent", "ItemTouchHelper.clearView fail", e);
                            legoContext.getErrorHandler().report(legoContext, legoContext.getContext(), 1002, "ItemTouchHelper.clearView fail: " + NullSafeOps.safeExceptionMessage(e));
                        }
                    }
                }

                @Override
                public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                    super.onSelectedChanged(viewHolder, actionState);
                    // Without a beginDrag callback, selection changes are passed to super and
                    // nothing more.
                    if (dragConfig == null || dragConfig.getHashMap() == null || NullSafeOps.safeHashMapGet(dragConfig.getHashMap(), new Parser.Node("beginDrag")) == null) {
                        return;
                    }
                    // Only entering the drag state calls beginDrag; idle and swipe states are
                    // skipped.
                    if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                        try {
                            List<Parser.Node> params = new ArrayList<>();
                            // A null holder is sent to the script as an undefined value instead of
                            // a position.
                            Parser.Node viewHolderNode = viewHolder != null ? new Parser.Node(viewHolder.getAdapterPosition()) : Parser.Node.undefinedNode();
                            params.add(viewHolderNode);

                            Parser.Node node = (Parser.Node) dragConfig.getHashMap().get(new Parser.Node("beginDrag"));
                            legoContext.getScriptEngine().evaluateNodeWithList(node, params);

                        } catch (Exception e) {
                            e.printStackTrace();
                            LegoLog.error("HListComponent", "ItemTouchHelper.onSelectedChanged fail", e);
                            legoContext.getErrorHandler().report(legoContext, legoContext.getContext(), 1002, "ItemTouchHelper.onSelectedChanged fail: " + NullSafeOps.safeExceptionMessage(e));
                        }
                    }

                }
            };
            touchHelper = new ItemTouchHelper(callback);
        }

        return touchHelper;
    }

    public HListComponent(LegoContext legoContext, Node node) {
        super(legoContext, node);
    }

    /**
     * Reports scroll offsets and deltas to the script node on every scroll, replacing any listener
     * this method added earlier.
     */
    private void bindScrollListener(final Parser.Node node) {
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                boolean isManagerSupport = recyclerView.getLayoutManager() instanceof LinearLayoutManager;

                try {
                    JSONObject jsonObject = new JSONObject();
                    // While the context is alive, pixels are converted to design units through
                    // legoContext; otherwise they are converted to dp through the application
                    // context.
                    boolean useDesignScale = legoContext.isAlive();
                    Application context = LegoDependency.getHost().getApplication();
                    // x and y are the list's total scroll offsets; dx and dy below are the deltas
                    // of this scroll event.
                    jsonObject.put("x", useDesignScale ? DisplayUtil.pxToDesign(legoContext, ((LegoV8HListView) mView).computeHorizontalScrollOffset()) : DisplayUtil.pxToDpDouble(context, ((LegoV8HListView) mView).computeHorizontalScrollOffset()));
                    jsonObject.put("y", useDesignScale ? DisplayUtil.pxToDesign(legoContext, ((LegoV8HListView) mView).computeVerticalScrollOffset()) : DisplayUtil.pxToDpDouble(context, ((LegoV8HListView) mView).computeVerticalScrollOffset()));
                    jsonObject.put("dx", useDesignScale ? DisplayUtil.pxToDesign(legoContext, dx) : DisplayUtil.pxToDpDouble(context, dx));
                    jsonObject.put("dy", useDesignScale ? DisplayUtil.pxToDesign(legoContext, dy) : DisplayUtil.pxToDpDouble(context, dy));
                    // The script receives one JSON object {x, y, dx, dy}.
                    legoContext.getScriptEngine().evaluateNodeWithJson(node, jsonObject);
                } catch (Exception e) {
                    // Failures are only printed, so a faulty handler does not stop scrolling.
                    e.printStackTrace();
                }
            }
        };

        // Removing every tracked listener first keeps repeated attribute updates from stacking
        // callbacks on the view.
        for (RecyclerView.OnScrollListener listener : listeners) {
            ((LegoV8HListView) mView).removeScrollListener(listener);
        }
        listeners.clear();

        listeners.add(scrollListener);
        ((LegoV8HListView) mView).addScrollListener(scrollListener);
    }

    /**
     * Reports the first visible item and its left edge on each scroll; any earlier position
     * listener is removed first.
     */
    private void bindScrollPositionListener(final Parser.Node node) {
        unbindScrollPositionListener();
        scrollPositionListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // These zeros are what the script receives when the layout manager is not linear
                // or the first visible view can't be found.
                int firstVisibleChildPosition = 0;
                int firstVisibleChildOffset = 0;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    // RecyclerView.NO_POSITION (-1) comes back when no item is visible; then no
                    // view is found, the offset stays 0 and -1 is reported.
                    firstVisibleChildPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    View firstVisibleChildView = layoutManager.findViewByPosition(firstVisibleChildPosition);
                    if (firstVisibleChildView != null) {
                        // The left edge is negative while the first item is partly scrolled out,
                        // e.g. -100 px when 100 px of it are hidden; it is converted to design
                        // units or dp below.
                        firstVisibleChildOffset = firstVisibleChildView.getLeft();
                    } else {
                        legoContext.getLogger().e("HListComponent", "onScrollPosition: firstVisibleChildView is null");
                    }

                } else {
                    legoContext.getLogger().e("HListComponent", "onScrollPosition: layoutManager is not LinearLayoutManager, is " + layoutManager);
                }

                try {
                    JSONObject jsonObject = new JSONObject();
                    boolean useDesignScale = legoContext.isAlive();
                    Application context = LegoDependency.getHost().getApplication();
                    jsonObject.put("position", firstVisibleChildPosition);
                    jsonObject.put("offsetX", useDesignScale ? DisplayUtil.pxToDesign(legoContext, firstVisibleChildOffset) : DisplayUtil.pxToDpDouble(context, firstVisibleChildOffset));
                    // Always 0, because this list scrolls horizontally.
                    jsonObject.put("offsetY", 0);
                    legoContext.getScriptEngine().evaluateNodeWithJson(node, jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        ((LegoV8HListView) mView).addScrollListener(scrollPositionListener);
    }

    /**
     * Passes the RecyclerView scroll state (idle, dragging or settling) to the script each time it
     * changes, replacing any earlier state listener.
     */
    private void bindScrollStateListener(final Parser.Node node) {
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

        ((LegoV8HListView) mView).addScrollListener(scrollStateListener);
    }

    /**
     * Detaches the listener and drops the field; the position and state binders call their unbind
     * methods before adding a new listener.
     */
    private void unbindScrollListener() {
        ((LegoV8HListView) mView).removeScrollListener(scrollListener);
        scrollListener = null;
    }

    private void unbindScrollPositionListener() {
        ((LegoV8HListView) mView).removeScrollListener(scrollPositionListener);
        scrollPositionListener = null;
    }

    private void unbindScrollStateListener() {
        ((LegoV8HListView) mView).removeScrollListener(scrollStateListener);
        scrollStateListener = null;
    }

    @Override
    public void applyAttribute(StyleState attribute, IntSet propDiffs) {
        super.applyAttribute(attribute, propDiffs);
        if(attribute == null) {
            return;
        }
        if (attribute.hasProp(272)) {
            ((LegoV8HListView) mView).setNested(attribute.nested);
        }
        if (attribute.hasProp(37)) {
            bindScrollListener(attribute.scrollNode);
        }
        if (attribute.hasProp(336)) {
            bindScrollPositionListener(attribute.scrollPositionNode);
        }
        if (attribute.hasProp(298)) {
            dragConfig = attribute.dragConfig;
            // Attaching to the list it is already attached to is a no-op in ItemTouchHelper, so
            // applying the drag prop again only swaps dragConfig.
            getTouchHelper().attachToRecyclerView(((LegoV8HListView) mView).getListView());
        }
        if (attribute.hasProp(118)) {
            bindScrollStateListener(attribute.scrollStateNode);
        }
        // The update flag passed to the view below is true only when neither the offset prop nor a
        // true loop flag is present.
        boolean enableOffset = attribute.hasProp(133);
        boolean enableLoop = attribute.hasProp(91) && attribute.loop;
        // Reference comparison: changes made inside the same list object are not sent to the view
        // here.
        if (this.cells != attribute.children) {
            ((LegoV8HListView) this.mView).updateCells(attribute.children, !enableOffset && !enableLoop);
            this.cells = attribute.children;
        }
        if (enableOffset) {
            // The offset is negated before scrolling, e.g. 50 scrolls to -50, and the scroll
            // repeats on every call where the prop is set, without animation.
            scrollToOffset(-attribute.offset, false);
        }
        if (attribute.hasProp(323)) {
            ((LegoV8HListView) mView).setUseNewTrack(attribute.useNewTrackFlag == 1);
        }
    }

    @Override
    protected void clearAttribute(IntSet props, IntSet updateProps) {
        super.clearAttribute(props, updateProps);
        if (props.contains(272)) {
            ((LegoV8HListView) mView).setNested(false);
        }
        if (props.contains(37)) {
            unbindScrollListener();
        }
        if (props.contains(336)) {
            unbindScrollPositionListener();
        }
        if (props.contains(298)) {
            dragConfig = null;
        }
        if (props.contains(118)) {
            unbindScrollStateListener();
        }
        if (props.contains(323)) {
            ((LegoV8HListView) mView).setUseNewTrack(false);
        }
    }

    @Override
    protected View createView(LegoContext legoContext, Node node) {
        return createListView(legoContext, node);
    }

    /**
     * Replaces changeCount cells starting at start with updateList and returns the cells it
     * removed. With notifyDatasetChanged set, it sends range notifications to the adapter;
     * otherwise it hands the whole list back to the view.
     */
    public List<Node> updateCells(int start, int changeCount, List<Node> updateList, boolean notifyDatasetChanged) {
        int insertedCount = 0;

        int notifyStartPos = 0;
        int notifyChangeCount = 0;
        int notifyInsertedCount = 0;
        int notifyRemovedCount = 0;
        int beforeUpdateListItemCount = 0;

        // start is capped at the list size, and a negative start counts from the end: size 5 and
        // start -2 give 3. A start still negative after that becomes 0.
        int realStart = Math.min(start, NullSafeOps.safeListSize(cells));
        if (realStart < 0) {
            realStart = realStart + NullSafeOps.safeListSize(cells);
        }

        realStart = Math.max(realStart, 0);
        // changeCount is capped at the cells after realStart, e.g. size 5, start 3, changeCount 10
        // gives 2.
        changeCount = Math.min(changeCount, NullSafeOps.safeListSize(cells) - realStart);

        // The notification plan is computed before the list changes. The first min(changeCount,
        // new size) slots count as changed; extra new cells count as inserted and extra old ones
        // as removed.
        if (notifyDatasetChanged) {
            beforeUpdateListItemCount = NullSafeOps.safeListSize(cells);

            notifyChangeCount = Math.min(changeCount, NullSafeOps.safeListSize(updateList));
            if (changeCount > NullSafeOps.safeListSize(updateList)) {
                notifyRemovedCount = changeCount - NullSafeOps.safeListSize(updateList);
            } else {
                insertedCount = NullSafeOps.safeListSize(updateList) - changeCount;
                notifyInsertedCount = insertedCount;
            }


            notifyStartPos = realStart;

        }

        List<Node> removedCells = new ArrayList<>();

        // Removing repeatedly at the same index deletes a contiguous block; the size check stops
        // early if the list runs short.
        while (changeCount-- > 0 && realStart < NullSafeOps.safeListSize(cells)) {
            removedCells.add(cells.remove(realStart));
        }

        // Inserting from last to first at one index keeps updateList's order, e.g. b then a gives
        // a, b.
        for (int i = NullSafeOps.safeListSize(updateList) - 1; i >= 0; i--) {
            NullSafeOps.safeListAdd(cells, realStart, (Node) NullSafeOps.safeListGet(updateList, i));
        }

        if (!notifyDatasetChanged) {
            ((LegoV8HListView) this.mView).updateCells(cells, false);

        } else {
            ((LegoV8HListView) this.mView).setCells(cells);

            // Example: size 5, realStart 1, changeCount 1 and 3 new cells give a change at 1, an
            // insert of 2 at 2, and then a change starting at 2 of count 5 - 2 = 3.
            RecyclerView.Adapter adapter = ((LegoV8HListView) mView).getListView().getAdapter();
            if (adapter != null) {
                if (notifyChangeCount > 0) {
                    adapter.notifyItemRangeChanged(notifyStartPos, notifyChangeCount);
                    PLog.i("HListComponent", "notifyItemRangeChanged, start:" + notifyStartPos + ", changeCount:" + notifyChangeCount);
                }
                if (notifyInsertedCount > 0) {
                    adapter.notifyItemRangeInserted(notifyStartPos + notifyChangeCount, notifyInsertedCount);
                    PLog.i("HListComponent", "notifyItemRangeInserted, start:" + (notifyStartPos + notifyChangeCount) + ", changeCount:" + notifyInsertedCount);
                }
                if (notifyRemovedCount > 0) {
                    adapter.notifyItemRangeRemoved(notifyStartPos + notifyChangeCount, notifyRemovedCount);
                    PLog.i("HListComponent", "notifyItemRangeRemoved, start:" + (notifyStartPos + notifyChangeCount) + ", changeCount:" + notifyRemovedCount);
                }
                // When the counts differ, later cells move to new indices, so the range from the
                // end of the changed block to the old item count is also marked changed.
                if (notifyInsertedCount != notifyRemovedCount) {
                    adapter.notifyItemRangeChanged(notifyStartPos + notifyChangeCount, beforeUpdateListItemCount - (notifyStartPos + notifyChangeCount));
                    PLog.i("HListComponent", "notifyItemRangeChanged, start:" + (notifyStartPos + notifyChangeCount) + ", changeCount:" + (beforeUpdateListItemCount - (notifyStartPos + notifyChangeCount)));
                }
            }
        }

        // Callers receive the detached cell nodes in their old order.
        return removedCells;
    }

    /**
     * Creates the view and binds it to the context and node; subclasses can override it to supply
     * another list view.
     */
    protected LegoV8HListView createListView(LegoContext legoContext, Node node) {
        LegoV8HListView bar = new LegoV8HListView(legoContext.getContext());
        bar.bind(legoContext, node);
        return bar;
    }

    @Override
    protected NodeDescription getNodeDescription() {
        return description;
    }

    /**
     * Touch handling and coordinate mapping use the inner RecyclerView, not the wrapper view.
     */
    @Override
    protected View getTouchHostView() {
        return ((LegoV8HListView) mView).getListView();
    }

    public static class HListComponentFactory implements ComponentFactory {
        @Override
        public BaseComponent create(LegoContext legoContext, Node node) {
            return createComponent(legoContext, node);
        }

        public HListComponent createComponent(LegoContext legoContext, Node node) {
            return new HListComponent(legoContext, node);
        }
    }

    public void scrollToOffset(int offset, boolean animated) {
        ((LegoV8HListView) this.mView).scrollToOffset(offset, animated);
    }

    /**
     * A smooth scroll uses a LegoSmoothScroller built with the offset and duration; otherwise the
     * list jumps straight to the position with the offset. Layout managers that are not linear are
     * only logged.
     */
    public void scrollToPosition(final int position, final int offset, boolean smoothScroll, float duration) {
        RecyclerView recyclerView = ((LegoV8HListView) this.mView).getListView();
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            if (smoothScroll) {
                LegoSmoothScroller smoothScroller = LegoSmoothScroller.create(legoContext.getContext(), offset, "HListComponent", duration);
                smoothScroller.setTargetPosition(position);
                layoutManager.startSmoothScroll(smoothScroller);
            } else {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, offset);
            }
        } else {
            legoContext.getLogger().e("HListComponent", "scrollToPositionWithOffset: layoutManager is not LinearLayoutManager, is " + layoutManager);
        }

    }

    public List<Integer> getVisibleCells() {
        return ((LegoV8HListView) this.mView).getVisibleCells();
    }

}
