/*
 * Turns a list of section nodes into a RecyclerView made of delegate adapters. attachRecyclerView
 * must run first, since it creates the layout manager, the delegate adapter and the load-more
 * footer adapter that the other methods read. setNodes and the append, insert and replace methods
 * build one BaseCellAdapter per section node through createCellAdapter. That method picks a layout
 * helper from the node's op, wires span-size and visibility callbacks, and fills cells in one of
 * two ways: it runs a section template over each data item, or it wraps each child node. Cells
 * rendered from templates are cached by their __sid__ value across builds. When the footer has a
 * listener, it sits as the last section, and the node edit methods keep new sections in front of
 * it.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.alibaba.android.vlayout.layout.BaseLayoutHelper;
import com.alibaba.android.vlayout.layout.GridLayoutHelper;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.el.v8.regexp.ErrorFactory;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.LegoTask;
import com.valdanor.pinduoduo.lego.bundle.LegoGridLayoutHelper;
import com.valdanor.pinduoduo.lego.bundle.VisibilityLayoutHelper;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LegoListController {

    /**
     * The same helper goes to every BaseCellAdapter created here, so a cell type keeps one id
     * across all sections.
     */
    protected ItemTypeHelper itemTypeHelper = new ItemTypeHelper();
    protected LegoContext legoContext;
    protected LegoListAdapter adapter;
    protected RecyclerView recyclerView;
    // 保存所有节点信息
    protected List<Node> nodes = new ArrayList<>();
    /**
     * Null until attachRecyclerView; setNodes' rebuild path, appendNode, insertNode, replaceNode
     * and removeNode call it without a null check, so they need an attach first.
     */
    LoadMoreAdapter loadMoreAdapter;
    // 按 __sid__ 缓存已生成的 cell 数据
    private Map<String, CellData> cellAdapters = new HashMap<>();


    VirtualLayoutManager layoutManager;


    public LegoListController(LegoContext legoContext) {
        this.legoContext = legoContext;
    }

    /**
     * 提取 com.valdanor.pinduoduo.lego.v8.node.Node 中的 __sid__ 字段
     *
     * @return __sid__ 字段
     */
    private String getSidValue(Parser.Node node) {
        List<Parser.Node> properties = node.keyValueList;
        if (properties == null || NullSafeOps.safeListSize(properties) == 0) {
            return null;
        }

        // keyValueList holds each key at an even index with its value right after, so the loop
        // steps by two; for example, [a, 1, __sid__, "x"] yields "x".
        for (int i = 0; i < NullSafeOps.safeListSize(properties); i += 2) {
            Parser.Node keyNode = NullSafeOps.safeListGet(properties, i);
            if (keyNode != null && NullSafeOps.safeStringEquals("__sid__", keyNode.toString())) {
                Parser.Node valueNode = NullSafeOps.safeListGet(properties, i+1);
                if (valueNode != null) {
                    // 只支持数字和字符串的 key
                    if (valueNode.type == Parser.Node.TYPE_LONG) {
                        // A numeric sid goes through toInt, so 42 becomes "42". A value of any
                        // other type falls through, and the scan goes on to later keys.
                        return String.valueOf(valueNode.toInt());
                    } else if (valueNode.type == Parser.Node.TYPE_STRING) {
                        return valueNode.getString();
                    }
                }
            }
        }
        return null;
    }

    public List<String> getCellIds() {
        return adapter.getCellIds();
    }

    /**
     * 计算某个 section 内偏移位置对应的全局位置
     */
    public int getTotalPosition(int sectionIndex, int offset) {
        // A negative index is only logged; the loop below then adds nothing, and the result is
        // just offset.
        if (sectionIndex < 0 ) {
            LegoLog.error("getTotalPosition", "sectionIndex非法，值为:"+sectionIndex);
        }
        if (sectionIndex >= adapter.getAdaptersCount()) {
            LegoLog.error("getTotalPosition", "sectionIndex:"+sectionIndex+", list的section个数:"+adapter.getAdaptersCount()+", 超过list的section个数了");
            return -1;
        }

        int total = 0;
        // Sums the item counts of all earlier sections; for example, sections of 3 and 5 items
        // with sectionIndex 2 and offset 1 give 3 + 5 + 1 = 9.
        for (int i = 0; i < sectionIndex; i++) {
            total += adapter.findAdapterByIndex(i).getItemCount();
        }

        return total + offset;
    }

    public void requestLoadMore() {
        // This only flags the footer adapter; the check itself runs on its next onScrolled call
        // with dy 0.
        if(loadMoreAdapter != null) {
            loadMoreAdapter.setPendingLoadMore();
        }
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;

        // Each attach makes a new layout manager, and the delegate adapter below is built on it,
        // so the two are replaced together.
        layoutManager = new VirtualLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(null);

        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        // 为每种 cell-type 设置回收池中缓存的 View 个数
        RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool();
        recyclerView.setRecycledViewPool(pool);

        // View types 0 through 29 each keep up to 10 recycled views; any higher type keeps the
        // pool's default limit.
        int maxCacheViewsPerType = 10;
        int maxCellTypeCount = 30;

        for (int i = 0; i < maxCellTypeCount; i++) {
            pool.setMaxRecycledViews(i, maxCacheViewsPerType);
        }

        adapter = new LegoListAdapter(layoutManager, true);
        recyclerView.setAdapter(adapter);

        // 每次 attach 都新建 loadMoreAdapter，并绑定到当前的 recyclerView
        loadMoreAdapter = new LoadMoreAdapter();
        loadMoreAdapter.attachTo(recyclerView);
    }

    protected boolean shouldRebuild(List<Node> nodes) {
        // Subclass hook; true makes setNodes keep the current sections and call onFullUpdate
        // instead, and the base returns false.
        return false;
    }

    protected void onFullUpdate(List<Node> nodes) {

    }

    public void setNodes(List<Node> nodes, boolean hasMore) {
        // Asked before this.nodes is replaced, so an override still sees the previous node list in
        // this.nodes.
        boolean shouldRebuild = shouldRebuild(nodes);

        // A null list leaves this.nodes as it was, although the null branch below removes every
        // section from the adapter.
        if (nodes != null) {
            this.nodes.clear();
            this.nodes.addAll(nodes);
        }
        if (shouldRebuild) {
            onFullUpdate(nodes);
            adapter.notifyDataSetChanged();
            if (loadMoreAdapter != null) {
                loadMoreAdapter.resetLoading();
                loadMoreAdapter.setHasMore(hasMore);
            }
            return;
        }

        List<DelegateAdapter.Adapter> adapters = new ArrayList<>();
        // With null nodes the list empties, the footer section included, and the footer's loading
        // and hasMore state are left untouched.
        if (nodes == null) {
            adapter.setAdapters(adapters);
            adapter.notifyDataSetChanged();
            return;
        }

        // Section i is built with i as its position, which matches its slot in the delegate
        // adapter.
        for (int i = 0; i < NullSafeOps.safeListSize(nodes); i++) {
            Node node = NullSafeOps.safeListGet(nodes, i);
            DelegateAdapter.Adapter cellAdapter = createCellAdapter(node, i);
            adapters.add(cellAdapter);
        }

        // The footer joins only when a load-more listener is set, and then always as the last
        // section; the edit methods below rely on that slot.
        if(this.loadMoreAdapter.hasLoadMoreListener()) {
            adapters.add(this.loadMoreAdapter);
        }


        adapter.setAdapters(adapters);
        adapter.notifyDataSetChanged();

        // Reset after the new sections are set, so a load that was in progress ends; the footer
        // shows the new hasMore value on its next bind.
        if (loadMoreAdapter != null) {
            loadMoreAdapter.resetLoading();
            loadMoreAdapter.setHasMore(hasMore);
        }
    }

    /**
     * Shows the list root's children as the list's sections; the load-more state set by
     * refreshLoadMore is kept.
     */
    public void setRootNode(Node rootNode) {
        // When no footer adapter exists yet, hasMore is passed as false.
        setNodes(rootNode != null ? rootNode.getElements() : null,
            loadMoreAdapter != null && loadMoreAdapter.isHasMore());
    }

    public void refreshLoadMore(boolean hasMore) {
        if (loadMoreAdapter != null) {
            loadMoreAdapter.resetLoading();
            loadMoreAdapter.setHasMore(hasMore);
            // Unlike setNodes, this redraws the footer at once, but only if a footer view holder
            // already exists.
            loadMoreAdapter.refreshFooterState();
        }
    }

    protected DelegateAdapter.Adapter createCellAdapter(Node node, int position) {
        // The helper class returned for the node's op decides which of the callbacks below are
        // wired.
        BaseLayoutHelper layoutHelper = LayoutHelperFactory.createHelper(
            node.getOp(),
            node.getAttributeModel(),
            legoContext
        );

        // span size of each cell in grid layouts
        if (layoutHelper instanceof GridLayoutHelper) {
            ((GridLayoutHelper) layoutHelper).setSpanSizeLookup(new GridLayoutHelper.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // getCellAt treats the position as global and maps it to its section; a
                    // position without a cell counts as span 1.
                    CellData cellData = LegoListController.this.adapter.getCellAt(position);
                    return cellData != null ? cellData.getSpanSize() : 1;
                }
            });
        }

        // The same span lookup for the custom grid helper, which is skipped when the node's op is
        // 19.
        if (layoutHelper instanceof LegoGridLayoutHelper && node.getOp() != 19) {
            ((LegoGridLayoutHelper) layoutHelper).setSpanSizeProvider(new LegoGridLayoutHelper.SpanSizeProvider() {
                @Override
                public int getSpanSize(int position) {
                    CellData cellData = LegoListController.this.adapter.getCellAt(position);
                    return cellData != null ? cellData.getSpanSize() : 1;
                }
            });
        }

        // define the visibility callbacks.
        if (layoutHelper instanceof VisibilityLayoutHelper &&
            node.getAttributeModel().visibilityCallback != null) {
            final Parser.Node callbackNode = node.getAttributeModel().visibilityCallback;
            ((VisibilityLayoutHelper) layoutHelper).setVisibilityListener(new VisibilityLayoutHelper.VisibilityListener() {
                @Override
                public void onItemVisible(int position, View view) {
                    try {
                        legoContext.getScriptEngine().evaluateNodeWithArg(callbackNode, new Parser.Node(true));
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onItemInvisible(int position, View view) {
                    try {
                        legoContext.getScriptEngine().evaluateNodeWithArg(callbackNode, new Parser.Node(false));
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Every cell of the section carries this template name, and getCellIds reports it.
        String name = node.getAttributeModel().templateName;
        BaseCellAdapter cellAdapter = new BaseCellAdapter(
            layoutHelper,
            legoContext,
            itemTypeHelper,
            recyclerView,
            position
        );

        List<CellData> cells = new ArrayList<>();

        // With a section template, cells are data driven: each item of sectionData is passed to
        // the template script, whose result must carry a Node in userData.
        if (node.getAttributeModel().sectionTemplate != null ) {

            List<Parser.Node> properties = node.getAttributeModel().sectionData.listValue;

            Parser.Node section = node.getAttributeModel().sectionTemplate;
            if (properties != null) {
                for (Parser.Node item : properties) {
                    String sid = getSidValue(item);
                    // A cached cell is reused only for a non-empty sid; for example, two items
                    // with sid "a" in one build share a single CellData.
                    if (!TextUtils.isEmpty(sid) && NullSafeOps.safeMapGet(cellAdapters, sid) != null) {
                        cells.add(NullSafeOps.safeMapGet(cellAdapters, sid));
                    } else {
                        // Created before rendering, so the cache step below can spot a failed
                        // render by its missing node.
                        CellData cellData = new CellData();

                        try {
                            Parser.Node parserNode = legoContext.getScriptEngine().evaluateNodeWithArg(section, item);
                            // A result without a Node is turned into an exception, so it takes the
                            // same error path as a script failure, and the item gets no cell.
                            if (parserNode.userData instanceof Node) {
                                Node vn = (Node) parserNode.userData;
                                cellData.setNode(vn);
                                cellData.setCellId(vn.getAttributeModel().cellId);
                                cellData.setPropsNode(vn.getAttributeModel().propsNode);
                                cellData.setEventsNode(vn.getAttributeModel().eventsNode);
                                cellData.setTemplateName(name);

                                if (vn.getAttributeModel().spanSize > 0) {
                                    cellData.setSpanSize(vn.getAttributeModel().spanSize);
                                }

                                cells.add(cellData);
                            } else {
                                throw ErrorFactory.newIllegalStateException("LegoV8Engine", "error parserNode when createAdapterFromSection: " + item);
                            }
                        } catch (Exception e) {
                            // The error goes to the context's error handler, and the loop moves
                            // on, so one bad item drops only its own cell.
                            legoContext.getErrorHandler().showToast(legoContext, legoContext.getContext(), 1004, "render Cell node fail:" + NullSafeOps.safeExceptionMessage(e));
                            e.printStackTrace();
                        }
                        // Only a rendered cell is cached; after a failed render the item is
                        // rendered again on the next build.
                        if (!TextUtils.isEmpty(sid) && cellData.getNode() != null) {
                            NullSafeOps.safeMapPut(cellAdapters, sid, cellData);
                        }
                    }
                }
            }
        } else {
            // 循环遍历所有的节点
            Iterator iterator = NullSafeOps.safeIterator(node.getElements());
            while (iterator.hasNext()) {
                Node vn = (Node) iterator.next();
                CellData cellData = new CellData();
                bindCellAdapter(vn, cellData, name);
                cells.add(cellData);
            }
        }
        
        cellAdapter.setCells(cells);
        // 可以通过 adapter 中的数据，设置对应的节点
        node.tag = cellAdapter;

        return cellAdapter;
    }

    /**
     * Unlike the template path, this also copies the script name; spanSize is copied only when
     * positive, so 0 or less leaves the CellData's own value.
     */
    protected void bindCellAdapter(Node vn, CellData cellData, String name) {

        cellData.setNode(vn);
        cellData.setCellId(vn.getAttributeModel().cellId);
        cellData.setPropsNode(vn.getAttributeModel().propsNode);
        cellData.setEventsNode(vn.getAttributeModel().eventsNode);

        // 脚本名称
        cellData.setScriptName(vn.getAttributeModel().scriptName);

        cellData.setTemplateName(name);

        if (vn.getAttributeModel().spanSize > 0) {
            cellData.setSpanSize(vn.getAttributeModel().spanSize);
        }
    }

    public void appendNode(Node appendNode) {
        nodes.add(appendNode);
        // The new section goes last, or one slot earlier when a footer is present, so the footer
        // stays last; for example, 4 adapters with a footer give slot 3.
        int position = adapter.getAdaptersCount();

        // if the loadMoreAdapter exists, then insert the node at the prev.
        if (loadMoreAdapter.hasLoadMoreListener()) {
            position -= 1;
        }

        DelegateAdapter.Adapter cellAdapter = createCellAdapter(appendNode, position);
        adapter.addAdapter(position, cellAdapter);
        adapter.notifyDataSetChanged();
    }

    public void insertNode(int pos, Node insertNode) {
        // The node-list index is capped at the list size, so a pos past the end appends the node.
        int index = pos > NullSafeOps.safeListSize(nodes) ? NullSafeOps.safeListSize(nodes) : pos;
        NullSafeOps.safeListAdd(nodes, index, insertNode);
        int position = adapter.getAdaptersCount();

        // if the loadMoreAdapter exist, then append the node without the loadMoreAdapter.
        int adapterIndex = pos;
        // The adapter slot is capped on its own: with a footer, any pos past the last section
        // lands just before the footer; for example, 4 adapters and pos 9 give slot 3.
        if (loadMoreAdapter.hasLoadMoreListener() && pos > position - 1) {
            adapterIndex = position -1;
        }

        DelegateAdapter.Adapter cellAdapter = createCellAdapter(insertNode, index);
        adapter.addAdapter(adapterIndex, cellAdapter);
        adapter.notifyDataSetChanged();
    }

    public void replaceNode(int pos, Node replaceNode) {
        int position = adapter.getAdaptersCount();

        // if the loadMoreAdapter exists, then replace the node without the loadMoreAdapter.
        if (loadMoreAdapter.hasLoadMoreListener() && pos > position - 2) {
            return;
        }

        // Without a footer the limit is the adapter count; for example, 3 adapters allow pos 0 to
        // 2.
        if (pos > position-1) {
            return;
        }

        // The node list and the adapter slot are both replaced at pos, so they must line up for
        // the edit to reach the right section.
        nodes.remove(pos);
        NullSafeOps.safeListAdd(nodes, pos, replaceNode);
        adapter.removeAdapter(pos);
        DelegateAdapter.Adapter cellAdapter = createCellAdapter(replaceNode, pos);
        adapter.addAdapter(pos, cellAdapter);
        adapter.notifyDataSetChanged();
    }

    public void removeNode(int pos) {
        int position = adapter.getAdaptersCount();

        // if the loadMoreAdapter exists, then remove the node without the loadMoreAdapter.
        if (loadMoreAdapter.hasLoadMoreListener() && pos > position - 2) {
            return;
        }

        if (pos > position - 1) {
            return;
        }

        // Drops the node and its section at the same index, after the same bounds checks as
        // replaceNode.
        nodes.remove(pos);
        adapter.removeAdapter(pos);
        adapter.notifyDataSetChanged();
    }

    public Node getNode(int pos) {
        // A position past the end gives null instead of an exception.
        if (pos >= NullSafeOps.safeListSize(nodes)) {
            return null;
        }
        return NullSafeOps.safeListGet(nodes, pos);
    }

    public void setLoadMoreListener(LegoTask listener) {
        // Before attachRecyclerView the listener is dropped. Set after setNodes, it does not add
        // the footer section; that happens on the next setNodes.
        if (loadMoreAdapter != null) {
            loadMoreAdapter.setLoadMoreListener(listener);
        }
    }

    public void resetLoadMore() {
        if (loadMoreAdapter != null) {
            loadMoreAdapter.resetLoading();
        }
    }
    public void setFooterText(String footerText) {
        if (loadMoreAdapter != null) {
            loadMoreAdapter.setFooterText(footerText);
        }
    }
    public void setFooterBackgroundColor(int color) {
        if (loadMoreAdapter != null) {
            loadMoreAdapter.setFooterBackgroundColor(color);
        }
    }
    public void setLoadMoreThreshold(int threshold) {
        if (loadMoreAdapter != null) {
            // The footer adapter caps this value at the current item count when it checks.
            loadMoreAdapter.setLoadMoreThreshold(threshold);
        }
    }

    public CellData getCell(int position) {
        // position is global across all sections; slots that hold no cell, such as the footer,
        // give null.
        return adapter.getCellAt(position);
    }
}
