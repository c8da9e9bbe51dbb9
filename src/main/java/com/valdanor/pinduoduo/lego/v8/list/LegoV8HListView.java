/*
 * A horizontal list of Lego nodes. bind creates a HorizontalRecyclerView with a horizontal
 * LinearLayoutManager and an adapter that renders each Node into a LegoRootViewV8. The list is
 * wrapped in a LegoScrollingWrapperView for an elastic edge unless the node's attributes turn
 * overscroll off. updateCells copies the node list and refreshes the adapter. bind must run first,
 * because most methods use recyclerView and only bind creates it. A list lifecycle listener from
 * the host dependency hears attach and detach, and scrollToOffset posts its work to a handler
 * created on first use.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.view.LegoRootViewV8;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.util.ArrayList;
import java.util.List;

public class LegoV8HListView extends FrameLayout implements ListHost {
    /**
     * A copy made on each update, so later changes to the caller's list are not seen until the
     * next update.
     */
    private List<Node> cells;
    private HorizontalRecyclerView recyclerView;

    private ListLifecycleListener listTracker;

    /**
     * Supplies the view type for each cell from its cellId and position.
     */
    private ItemTypeHelper offsetCalculator = new ItemTypeHelper();
    private LegoContext legoContext;

    private String listId;
    private PddHandler handler;

    public LegoV8HListView(Context context) {
        this(context, null);
    }

    public LegoV8HListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LegoV8HListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initRecyclerView(Node node) {
        recyclerView = new HorizontalRecyclerView(getContext());
        recyclerView.setLoadWhenScrollSlow(false);
        // Removes every listener registered so far, including the one the superclass constructor
        // adds to record offsets. For this list, getOffsetX and getOffsetY therefore stay 0.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // 0 = horizontal
        layoutManager.setOrientation(0);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new CellAdapter());
        // The list is added directly only when the node sets prop 335 and its overscroll attribute
        // is false. Otherwise the list sits inside a LegoScrollingWrapperView.
        if (node.getAttributeModel().hasProp(335) && !node.getAttributeModel().overscroll) {
            addView(recyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

        } else {
            LegoScrollingWrapperView scrollingWrapper = new LegoScrollingWrapperView(getContext(), null);
            scrollingWrapper.addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            addView(scrollingWrapper, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

        }

        // A fresh id is made on each bind. The lifecycle listener is created last because it
        // receives recyclerView.
        this.listId = ListIdUtil.generateListId();
        this.listTracker = LegoDependency.getHost().createListLifecycleListener(recyclerView, this);
    }

    /**
     * Must run before updateCells, the scroll methods, getListView or getVisibleCells, all of
     * which use recyclerView.
     */
    public void bind(LegoContext legoContext, Node node) {
        this.legoContext = legoContext;
        initRecyclerView(node);
    }

    public void addScrollListener(RecyclerView.OnScrollListener listener) {
        this.recyclerView.addOnScrollListener(listener);
    }

    public void removeScrollListener(RecyclerView.OnScrollListener listener) {
        this.recyclerView.removeOnScrollListener(listener);
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return recyclerView.computeHorizontalScrollOffset();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return recyclerView.computeVerticalScrollOffset();
    }

    /**
     * The target is -offset, and the list moves by the difference from its current offset: with
     * offset -300 and a current offset of 100, it scrolls 200 px. The current offset is read when
     * the posted task runs, not when this method is called.
     */
    public void scrollToOffset(final int offset, final boolean animated) {
        if (this.handler == null) {
            this.handler = LegoHandler.createLegoHandler();
        }
        this.handler.post("LegoV8HListView#scrollTo", new Runnable() {
            @Override
            public void run() {
                int target = -offset;
                if (animated) {
                    int currentOffset = computeHorizontalScrollOffset();
                    recyclerView.smoothScrollBy(target - currentOffset, 0);
                } else {
                    int currentOffset = computeHorizontalScrollOffset();
                    recyclerView.scrollBy(target - currentOffset, 0);
                }

            }
        });
    }

    public void updateCells(List<Node> cells, boolean fullyUpdate) {
        if (fullyUpdate) {
            // A full update returns to the first item before the data is replaced.
            recyclerView.scrollToPosition(0);
        }
        this.cells = new ArrayList<Node>(cells);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter!=null){
            // Rebinds every visible cell; bindCellHolder skips re-rendering a node that is
            // unchanged and not dirty.
            adapter.notifyDataSetChanged();
        }
    }

    public List<Node> getCells() {
        return cells;
    }

    public LegoContext getLegoContext() {
        return legoContext;
    }

    public String getListId() {
        return listId;
    }

    public RecyclerView getListView() {
        return recyclerView;
    }

    /**
     * Returns positions from the first to the last visible item. With no visible items both calls
     * return -1, so the result is a list holding only -1.
     */
    public List<Integer> getVisibleCells() {
        List<Integer> indexList = new ArrayList<>();
        // The cast relies on the LinearLayoutManager set in initRecyclerView.
        LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (mLayoutManager != null) {
            int mFirstVisivlePosition = mLayoutManager.findFirstVisibleItemPosition();
            int mLastVisivlePosition = mLayoutManager.findLastVisibleItemPosition();
            for (int i = mFirstVisivlePosition; i <= mLastVisivlePosition; i++) {
                indexList.add(i);
            }
        }
        return indexList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // listTracker is null before bind, so an attach that happens earlier is not reported.
        if (listTracker != null) {
            listTracker.onAttach();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (listTracker != null) {
            listTracker.onDetach();
        }
    }

    private class CellAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return NullSafeOps.safeListSize(cells);
        }

        @Override
        public int getItemViewType(int position) {
            // The view type comes from the node's cellId and its position.
            return offsetCalculator.getTypeId(NullSafeOps.safeListGet(cells, position).getAttributeModel().cellId, 0, position);
        }

        public CellHolder createCellHolder(ViewGroup parent, int viewType) {
            // Each holder's view is created from legoContext, so bind must set it before the
            // list's first layout.
            return new CellHolder(legoContext);
        }

        public void bindCellHolder(CellHolder holder, int position) {
            final Node current = NullSafeOps.safeListGet(cells, position);
            // The attach listener is reset and pointed at this node's appear and disappear nodes
            // on every bind, even when rendering is skipped below.
            holder.attacthListener.reset();
            holder.attacthListener.appearNode = current.getAttributeModel().appearNode;
            holder.attacthListener.disappearNode = current.getAttributeModel().disappearNode;
            Object tag = holder.rootView.getTag();
            // Skips rendering when this view already shows the same Node instance and that node is
            // not dirty. A reused holder that showed another node, or a dirty node, is rendered
            // again and re-tagged.
            if (tag instanceof Node && ((Node) tag) == current && !current.isDirty()) {
                return;
            }
            // The dirty flag is cleared before rendering, so the next bind of this node can skip
            // it.
            current.clearDirty();
            holder.rootView.render(current);
            holder.rootView.setTag(current);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCellHolder((CellHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCellHolder(parent, viewType);
        }

    }

    private static class CellHolder extends RecyclerView.ViewHolder {

        /**
         * Also registered in the constructor as an attach-state listener on rootView.
         */
        protected LegoCellViewHolder.CellAttachListener attacthListener;
        private LegoRootViewV8 rootView;
        private LegoContext legoContext;

        public CellHolder(LegoContext legoContext) {
            super(LegoRootViewV8.create(legoContext));
            this.rootView = (LegoRootViewV8) this.itemView;
            this.rootView.addOnAttachStateChangeListener(this.attacthListener = new LegoCellViewHolder.CellAttachListener(legoContext));
            this.legoContext = legoContext;
        }
    }

    /**
     * Unlike updateCells, this neither notifies the adapter nor scrolls, so the new cells appear
     * only after a later refresh.
     */
    public void setCells(List<Node> cells) {
        this.cells = new ArrayList<>(cells);
    }

    /**
     * Has no effect before bind, while recyclerView does not exist yet.
     */
    public void setNested(boolean nested) {
        if (recyclerView != null) {
            recyclerView.setNested(nested);
        }
    }

    /**
     * Has no effect before bind, while listTracker is still null.
     */
    public void setUseNewTrack(boolean use) {
        if (listTracker != null) {
            listTracker.setNewTrack(use);
        }
    }


}
