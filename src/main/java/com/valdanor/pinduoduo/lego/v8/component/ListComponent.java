/*
 * Binds a list node to a LegoV8ListView and relays state in both directions. applyAttribute walks
 * the changed property keys and pushes each value into the view, turning script callback nodes
 * into RecyclerView scroll listeners, a load-more task or a header position listener.
 * clearAttribute walks removed keys and restores view defaults. The last children list pushed is
 * kept in cells so the view's nodes are rebuilt only when a new list instance arrives, while
 * replaceNode, insertNode and removeNode edit the view first and then mirror the edit in
 * attr.children. Listener callbacks hand pixel values to the script engine after converting them
 * to design units through DisplayUtil.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.valdanor.el.v8.core.ExpressionEvaluator;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.LegoTask;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.list.LegoPtrHeader;
import com.valdanor.pinduoduo.lego.v8.list.LegoV8ListView;
import com.valdanor.pinduoduo.lego.v8.list.ListViewCallback;
import com.valdanor.pinduoduo.lego.v8.list.LoadMoreController;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;

import java.util.List;

import org.json.JSONObject;

public class ListComponent extends BaseComponent implements ListViewCallback, LoadMoreController {
    /**
     * Shared by every instance; RecyclerListComponent returns its own description by overriding
     * getNodeDescription.
     */
    static NodeDescription nodeDescription = new NodeDescription("list", 18);
    /**
     * Each of these three fields holds the one listener currently registered for its callback, so
     * a rebind or a clear can remove exactly that instance from the view.
     */
    RecyclerView.OnScrollListener scrollListener;
    RecyclerView.OnScrollListener scrollPositionListener;
    RecyclerView.OnScrollListener scrollStateListener;
    /**
     * The last children list passed to updateNodes, compared by identity and not by contents in
     * applyAttribute.
     */
    List<Node> cells;
    final boolean listScrollable;

    @Override
    protected NodeDescription getNodeDescription() {
        return nodeDescription;
    }

    /**
     * The cast requires mView to be a LegoV8ListView, which both createListView versions in this
     * document produce; the view then reports list events back to this component.
     */
    public ListComponent(LegoContext legoContext, Node node){
        super(legoContext, node);
        ((LegoV8ListView) mView).setListEventListener(this);
        listScrollable = false;
    }

    /**
     * Unregisters the current scroll-state listener and forgets it, so a later bind starts from an
     * empty slot; used when that property is cleared.
     */
    private void removeScrollStateListener() {
        ((LegoV8ListView) this.mView).removeScrollListener(scrollStateListener);
        scrollStateListener = null;
    }

    /**
     * Removes any earlier scroll listener so that only one such callback fires per list. The new
     * listener sends the script node, on every scroll event, a JSON object holding the list's
     * distance from its start and the scroll deltas, all in design units.
     */
    private void bindScrollListener(final Parser.Node callbackNode) {
        if (scrollListener != null) {
            ((LegoV8ListView) this.mView).removeScrollListener(scrollListener);
        }

        scrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Stays 0 when the layout manager is not a VirtualLayoutManager, so the script
                // then receives 0 for both x and y.
                int verticalOffset = 0;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof VirtualLayoutManager) {
                    verticalOffset = ((VirtualLayoutManager)layoutManager).getOffsetToStart();
                }

                // While the context is alive, values go through pxToDesign, and otherwise through
                // pxToDesignRounded. Both branches build the same four keys, and both catch any
                // exception so that a script failure does not leave the scroll callback.
                if (legoContext.isAlive()) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("x", DisplayUtil.pxToDesign(ListComponent.this.legoContext, verticalOffset));
                        jsonObject.put("y", DisplayUtil.pxToDesign(ListComponent.this.legoContext, verticalOffset));
                        jsonObject.put("dx", DisplayUtil.pxToDesign(ListComponent.this.legoContext, dx));
                        jsonObject.put("dy", DisplayUtil.pxToDesign(ListComponent.this.legoContext, dy));
                        ListComponent.this.legoContext.getScriptEngine().evaluateNodeWithJson(callbackNode, jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("x", DisplayUtil.pxToDesignRounded(ListComponent.this.legoContext, verticalOffset));
                        jsonObject.put("y", DisplayUtil.pxToDesignRounded(ListComponent.this.legoContext, verticalOffset));
                        jsonObject.put("dx", DisplayUtil.pxToDesignRounded(ListComponent.this.legoContext, dx));
                        jsonObject.put("dy", DisplayUtil.pxToDesignRounded(ListComponent.this.legoContext, dy));
                        ListComponent.this.legoContext.getScriptEngine().evaluateNodeWithJson(callbackNode, jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        ((LegoV8ListView) this.mView).addScrollListener(scrollListener);
    }

    /**
     * Removes any earlier position listener. On each scroll, the new one reports the adapter
     * position of the first visible item and that item's top edge in design units, with offsetX
     * fixed at 0.
     */
    private void bindScrollPositionListener(final Parser.Node callbackNode) {
        if (scrollPositionListener != null) {
            ((LegoV8ListView) this.mView).removeScrollListener(scrollPositionListener);
        }

        scrollPositionListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Both values stay 0 when the layout manager is not a VirtualLayoutManager or the
                // first visible view is missing; the problem is logged and the callback still
                // fires with those zeros. Example: first visible item 5 with its top at -40 px
                // gives position 5 and offsetY equal to -40 px converted to design units.
                int position = 0, offsetY = 0;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof VirtualLayoutManager) {
                    position = ((VirtualLayoutManager)layoutManager).findFirstVisibleItemPosition();
                    View firstVisibleChildView =  layoutManager.findViewByPosition(position);
                    if (firstVisibleChildView != null) {
                        offsetY = firstVisibleChildView.getTop();
                    } else {
                        legoContext.getLogger().e("PListComponent","onScrollPosition: firstVisibleChildView is null");
                    }
                } else {
                    legoContext.getLogger().e("PListComponent", "onScrollPosition: layoutManager is not VirtualLayoutManager, is " + layoutManager);
                }

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("position", position);
                    jsonObject.put("offsetY", DisplayUtil.pxToDesign(ListComponent.this.legoContext, offsetY));
                    jsonObject.put("offsetX", 0);
                    ListComponent.this.legoContext.getScriptEngine().evaluateNodeWithJson(callbackNode, jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ((LegoV8ListView) this.mView).addScrollListener(scrollPositionListener);
    }

    /**
     * Removes any earlier state listener. The script receives only the new RecyclerView scroll
     * state as a number node, with no JSON wrapper and no unit conversion.
     */
    private void bindScrollStateListener(final Parser.Node callbackNode) {
        if (scrollStateListener != null) {
            ((LegoV8ListView) this.mView).removeScrollListener(scrollStateListener);
        }
        scrollStateListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                try {
                    ListComponent.this.legoContext.getScriptEngine().evaluateNodeWithArg(callbackNode, new Parser.Node(newState));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ((LegoV8ListView) this.mView).addScrollListener(scrollStateListener);
    }

    /**
     * Unregisters and forgets the scroll listener; called when its property is cleared.
     */
    private void removeScrollListener() {
        ((LegoV8ListView) this.mView).removeScrollListener(scrollListener);
        scrollListener = null;
    }

    /**
     * Unregisters and forgets the position listener; called when its property is cleared.
     */
    private void removeScrollPositionListener() {
        ((LegoV8ListView) this.mView).removeScrollListener(scrollPositionListener);
        scrollPositionListener = null;
    }

    /**
     * Runs the base class first and then, for a non-null attr, handles each changed key by pushing
     * its value into the view. The load-more enabled flag is only noted inside the loop, so it can
     * be combined with the children update afterwards.
     */
    @Override
    public void applyAttribute(final StyleState attr, IntSet changedProps) {
        super.applyAttribute(attr, changedProps);
        if (attr == null) return;

        boolean loadMoreEnabledChanged = false;
        // Only keys that changed in this update are visited, so unchanged properties keep whatever
        // the view already holds.
        for (int key : changedProps.toArray()) {
            switch (key) {
                case 122: {
                    ((LegoV8ListView) mView).setTopViewOffset(attr.topViewOffset);
                    break;
                }
                case 328: {
                    ((LegoV8ListView) mView).setCanScrollVertically(attr.canScrollVertically);
                    break;
                }
                case 62: {
                    loadMoreEnabledChanged = true;
                    break;
                }
                // Wraps the load-more node in a LegoTask. The task captures attr, so it evaluates
                // whatever loadMoreNode that attr object holds at the time the view runs it.
                case 61: {
                    ((LegoV8ListView) mView).setLoadMore(new LegoTask() {
                        @Override
                        public void run() {
                            try {
                                legoContext.getScriptEngine().evaluateNodeWithArg(attr.loadMoreNode, (Parser.Node) null);
                            } catch (Exception E) {
                                E.printStackTrace();
                            }
                        }
                    });
                    break;
                }
                // The three scroll callbacks are rebound whenever their node changes, and each
                // bind method drops the old listener first.
                case 37: {
                    bindScrollListener(attr.scrollNode);
                    break;
                }
                case 118: {
                    bindScrollStateListener(attr.scrollStateNode);
                    break;
                }
                case 336:{
                    bindScrollPositionListener(attr.scrollPositionNode);
                    break;
                }
                case 301: {
                    ((LegoV8ListView) mView).setPageEnable(attr.pageEnable);
                    break;
                }
                // Registers this component as the context's page reference; clearAttribute undoes
                // this with clearPageRef.
                case 125: {
                    legoContext.setPageRef(this);
                    break;
                }
                case 346: {
                    ((LegoV8ListView) mView).setLoadMoreColor(attr.loadMoreColor);
                    break;
                }
                case 115:{
                    ((LegoV8ListView) mView).setShowScrollBar(attr.scrollBarEnabled);
                    break;
                }
                case 120:{
                    ((LegoV8ListView) mView).setShowTopButton(attr.showTopButton);
                    break;
                }
                case 116:{
                    ((LegoV8ListView) mView).setLoadMoreOffset(attr.loadMoreOffset);
                    break;
                }
                // Copies the node into a final local so the listener keeps the node set now. A
                // null node makes the listener do nothing, a null script engine skips evaluation,
                // and the header height is sent in design units.
                case 327:{
                    final Parser.Node positionChangeNode = attr.positionChangeNode;
                    ((LegoV8ListView) mView).setPositionChangeListener(new LegoPtrHeader.PositionChangeListener() {
                        @Override
                        public void onPositionChanged(int height) {
                            if(positionChangeNode == null){
                                return;
                            }
                            double scaleHeight = DisplayUtil.pxToDesign(legoContext, height);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("height", scaleHeight);
                                ExpressionEvaluator expressionEvaluator = legoContext.getScriptEngine();
                                if(expressionEvaluator != null){
                                    expressionEvaluator.evaluateNodeWithJson(positionChangeNode, jsonObject);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                }
                case 123:{
                    ((LegoV8ListView) mView).setFootTips(attr.footTips);
                    break;
                }
                // Only a flag value of exactly 1 turns new tracking on; any other number turns it
                // off.
                case 323:{
                    ((LegoV8ListView) mView).setUseNewTrack(attr.useNewTrackFlag == 1);
                    break;
                }
                case 171:{
                    // the explicit vertical-scroll attribute takes precedence over the default
                    if(listScrollable && !changedProps.contains(328)) {
                        ((LegoV8ListView) mView).setCanScrollVertically(attr.scrollEnabled);
                    }
                    break;
                }
            }
        }

        // A new list instance rebuilds the view's nodes and carries the current load-more flag
        // with it, so setLoadMoreEnabled is needed only when the instance is unchanged. In-place
        // edits by insertNode, replaceNode, removeNode and setRootNode keep the same instance, so
        // they never trigger updateNodes here.
        if (cells != attr.children) {
            ((LegoV8ListView) mView).updateNodes(attr.children, attr.loadMoreEnabled);
            // Remembered so that a later call with this same instance skips updateNodes.
            cells = attr.children;
        } else if (loadMoreEnabledChanged) {
            ((LegoV8ListView) mView)
                    .setLoadMoreEnabled(attr.loadMoreEnabled);
        }
    }


    /**
     * Counterpart of applyAttribute for removed keys. Each key either restores a view default
     * (scroll bar hidden, top button shown, load-more offset 4, load-more color 0, vertical
     * scrolling on) or unregisters the listener or task bound for it.
     */
    @Override
    protected void clearAttribute(IntSet changedProps, IntSet oldProps) {
        super.clearAttribute(changedProps, oldProps);
        boolean loadMoreEnabledChanged = false;
        for (int key : changedProps.toArray()) {
            switch (key) {
                case 171: {
                    if(listScrollable) {
                        ((LegoV8ListView) mView).setCanScrollVertically(true);
                    }
                    break;
                }
                case 62:{
                    loadMoreEnabledChanged = true;
                    break;
                }
                case 122:{
                    ((LegoV8ListView) mView).setTopViewOffset(0);
                    break;
                }
                case 61: {
                    ((LegoV8ListView) mView).setLoadMore(null);
                    break;
                }
                case 37: {
                    removeScrollListener();
                    break;
                }
                case 118: {
                    removeScrollStateListener();
                    break;
                }
                case 336: {
                    removeScrollPositionListener();
                    break;
                }
                case 125: {
                    legoContext.clearPageRef();
                    break;
                }
                case 346: {
                    ((LegoV8ListView) mView).setLoadMoreColor(0);
                    break;
                }
                case 115:{
                    ((LegoV8ListView) mView).setShowScrollBar(false);
                    break;
                }
                case 120:{
                    ((LegoV8ListView) mView).setShowTopButton(true);
                    break;
                }
                case 116:{
                    ((LegoV8ListView) mView).setLoadMoreOffset(4);
                    break;
                }
                case 327:{
                    ((LegoV8ListView) mView).setPositionChangeListener(null);
                    break;
                }
                case 123:{
                    ((LegoV8ListView) mView).setFootTips(null);
                    break;
                }
                case 323:{
                    ((LegoV8ListView) mView).setUseNewTrack(false);
                    break;
                }
                case 328:{
                    ((LegoV8ListView) mView).setCanScrollVertically(true);
                    break;
                }
            }
        }

        // Removing the load-more key always leaves load-more disabled, whereas applyAttribute uses
        // the value in attr.
        if (loadMoreEnabledChanged) {
            ((LegoV8ListView) mView)
                    .setLoadMoreEnabled(false);
        }
    }

    /**
     * Touch handling targets the inner list view that the wrapper returns, not the wrapper itself.
     */
    @Override
    protected View getTouchHostView() {
        return ((LegoV8ListView) mView).getListView();
    }

    /**
     * Builds through createListView, so a subclass can change the view type by overriding that one
     * method.
     */
    @Override
    protected View createView(LegoContext legoContext, Node node) {
       return createListView(legoContext,node);
    }

    @Override
    public List<VisibleCellInfo> getVisibleCells() {
        return ((LegoV8ListView) mView).getVisibleCells();
    }

    /**
     * Binds the new view to the context and node before returning it; overrides do the same.
     */
    protected LegoV8ListView createListView(LegoContext legoContext, Node node){
        LegoV8ListView listView=new LegoV8ListView(legoContext.getContext());
        listView.bind(legoContext,node);
        return listView;
    }

    /**
     * create returns the base type the factory interface needs, while createComponent gives direct
     * callers the concrete type.
     */
    public static class Factory implements ComponentFactory {

        @Override
        public BaseComponent create(LegoContext legoContext, Node node) {
            return createComponent(legoContext, node);
        }

        public ListComponent createComponent(LegoContext legoContext, Node node){
            return new ListComponent(legoContext,node);
        }
    }

    @Override
    public void scrollToTopOffset(int topOffset, boolean smooth) {
        ((LegoV8ListView) mView).scrollToTopOffset(topOffset,smooth);
    }

    @Override
    public void scrollToAnchor(String anchorName, boolean smooth, int topOffset) {
        ((LegoV8ListView) mView).scrollToAnchor(anchorName, smooth, topOffset);
    }

    @Override
    public void notifyCellChanged(VisibleCellInfo info, boolean calculateSize, int initialEstimatedSize ) {
        ((LegoV8ListView) mView).notifyCellChanged(info, calculateSize, initialEstimatedSize);
    }

    /**
     * Scrolls the list to an absolute vertical offset. As in the horizontal lists the offset comes
     * negated (-y); the step taken is the gap from the current offset to the start.
     */
    public void scrollTo(final int offset, final boolean smooth) {
        // The cast assumes the wrapper's list view is a RecyclerView.
        final RecyclerView recyclerView = (RecyclerView) ((LegoV8ListView) mView).getListView();
        // Posted so that the current offset is read when the runnable runs on the view's thread,
        // not at call time.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // Current distance from the start: the VirtualLayoutManager offset when available,
                // otherwise RecyclerView's computed vertical scroll offset.
                int current = layoutManager instanceof VirtualLayoutManager
                        ? ((VirtualLayoutManager) layoutManager).getOffsetToStart()
                        : recyclerView.computeVerticalScrollOffset();
                // Example: offset -300 with current 100 gives dy = 300 - 100 = 200, a downward
                // scroll of 200 px that ends 300 px from the start.
                int dy = -offset - current;
                if (smooth) {
                    recyclerView.smoothScrollBy(0, dy);
                } else {
                    recyclerView.scrollBy(0, dy);
                }
            }
        });
    }

    /**
     * Scrolls to the cell of a section (firstPosition = section index, lastPosition = cell index
     * in it), leaving offset pixels above it; an unknown section does nothing.
     */
    public void scrollToCell(VisibleCellInfo cellInfo, boolean smooth, int offset) {
        LegoV8ListView listView = (LegoV8ListView) mView;
        // The engine flattens the section index and the cell index into one adapter position; a
        // negative result means the pair was not found.
        int position = listView.getV8Engine().getTotalPosition(cellInfo.firstPosition, cellInfo.lastPosition);
        if (position < 0) {
            return;
        }
        listView.scrollToPositionWithOffset(smooth, position, offset, 1f);
    }

    @Override
    public void scrollToOffset(int position,int offset,boolean isSmooth,float duration){
        ((LegoV8ListView) getView()).scrollToOffset(position,offset,isSmooth,duration);
    }

    /**
     * Evaluates the loading node when attr exists and swallows script failures. The loading
     * observer is notified afterwards in every case, including when attr is null.
     */
    @Override
    public void showLoading() {
        if(attr != null) {
            try {
                legoContext.getScriptEngine().evaluateNodeWithArg(attr.loadingNode, (Parser.Node) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        legoContext.getLoadingObserver().onLoadingShown();
    }

    /**
     * True only when key 36 is among the explicitly set properties and the loading node is present
     * and not undefined; nothing here tracks an ongoing load.
     */
    @Override
    public boolean isLoading() {
        return (attr != null && attr.setProps.contains(36) && attr.loadingNode != null && attr.loadingNode.type != Parser.Node.TYPE_UNDEFINED);
    }

    /**
     * Evaluates the refresh node, not the loading node, and only when that node is non-null.
     */
    @Override
    public void hideLoading() {
        if(attr != null && attr.refreshNode!=null) {
            try {
                legoContext.getScriptEngine().evaluateNodeWithArg(attr.refreshNode, (Parser.Node) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The message reaches the section node wrapped as {"__params":{"sectionId":message}}; script
     * failures are printed and swallowed.
     */
    @Override
    public void showMessage(String message) {
        if(attr != null && attr.sectionNode!=null) {
            try {
                JSONObject jsonObject = new JSONObject();
                JSONObject params;
                if (jsonObject.has("__params")) {
                    params = jsonObject.getJSONObject("__params");
                } else {
                    params = new JSONObject();
                }
                params.put("sectionId", message);
                jsonObject.put("__params", params);
                legoContext.getScriptEngine().evaluateNodeWithJson(attr.sectionNode, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Depends only on whether key 124 is among the explicitly set properties, not on any value
     * stored for it.
     */
    @Override
    public boolean hasMore() {
        return (attr != null && attr.setProps.contains(124));
    }

    /**
     * Updates the view and then appends to attr.children, which requires attr to be non-null; the
     * list instance stays the same, so the next applyAttribute does not rebuild through
     * updateNodes.
     */
    @Override
    public void setRootNode(Node rootNode) {
        ((LegoV8ListView) mView).setRootNode(rootNode);
        attr.children.add(rootNode);
    }

    /**
     * The view is always updated, but the mirrored list is left unchanged when index is not below
     * its size.
     */
    @Override
    public void replaceNode(int index, Node node) {
        ((LegoV8ListView) mView).replaceNode(index, node);
        List<Node> list = attr.children;
        if (index >= NullSafeOps.size(list)) {
            return;
        }
        list.set(index, node);
    }

    /**
     * Clamps an index past the end to the list size; for example, index 10 with 3 children appends
     * at position 3 in the mirrored list.
     */
    @Override
    public void insertNode(int index, Node node) {
        ((LegoV8ListView) mView).insertNode(index, node);
        List<Node> list = attr.children;
        NullSafeOps.add(list, index > NullSafeOps.size(list) ? NullSafeOps.size(list) : index, node);
    }

    /**
     * The view always removes the node, but the mirrored list is left unchanged when index is not
     * below its size.
     */
    @Override
    public void removeNode(int index) {
        ((LegoV8ListView) mView).removeNode(index);
        List<Node> list = attr.children;
        if (index >= NullSafeOps.size(list)) {
            return;
        }
        list.remove(index);
    }

    @Override
    public Node getNode(int startIndex) {
       return ((LegoV8ListView) mView).getNode(startIndex);
    }

    /**
     * Runs the base teardown and then tells the view to finish refreshing.
     */
    @Override
    public void finish() {
        super.finish();
        ((LegoV8ListView) mView).finishRefresh();
    }
}
