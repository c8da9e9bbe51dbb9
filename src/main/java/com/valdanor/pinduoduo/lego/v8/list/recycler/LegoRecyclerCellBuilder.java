/*
 * List controller that turns section nodes into LegoRecyclerAdapter sections of LegoRecyclerCell
 * items. createCellAdapter builds one adapter per section node. It picks a layout helper, hooks up
 * span sizes and visibility callbacks, and fills cells either from a renderItem template repeated
 * itemCount times or from the node's child elements. shouldRebuild reports whether a new node list
 * matches the current one position by position on template name. onFullUpdate refills the existing
 * section adapters, found by index, in place. nativeCacheDisabled is copied into new cells as
 * forceRefresh and into new adapters.
 */
package com.valdanor.pinduoduo.lego.v8.list.recycler;

import android.text.TextUtils;
import android.view.View;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.layout.BaseLayoutHelper;
import com.alibaba.android.vlayout.layout.GridLayoutHelper;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.bundle.LegoGridLayoutHelper;
import com.valdanor.pinduoduo.lego.bundle.VisibilityLayoutHelper;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.list.CellData;
import com.valdanor.pinduoduo.lego.v8.list.LayoutHelperFactory;
import com.valdanor.pinduoduo.lego.v8.list.LegoListController;
import com.valdanor.pinduoduo.lego.v8.node.Node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LegoRecyclerCellBuilder extends LegoListController {
    private boolean nativeCacheDisabled = false;

    public LegoRecyclerCellBuilder(LegoContext legoContext) {
        super(legoContext);
    }

    public void setNativeCacheDisabled(boolean flag) {
        this.nativeCacheDisabled = flag;
    }

    /**
     * Returns true only when both lists are non-empty, have the same size, and every pair at the
     * same index has equal, non-empty template names. Example: old [a, b] and new [a, b] gives
     * true, new [a, c] gives false, and new [a] gives false because the sizes differ.
     */
    @Override
    protected boolean shouldRebuild(List<Node> newNodes) {
        if (nodes == null || NullSafeOps.safeListSize(nodes) == 0) {
            return false;
        }
        if (newNodes == null || NullSafeOps.safeListSize(newNodes) == 0) {
            return false;
        }
        if (NullSafeOps.safeListSize(nodes) != NullSafeOps.safeListSize(newNodes)) {
            return false;
        }
        for (int index = 0; index < NullSafeOps.safeListSize(newNodes); index++) {
            Node node = NullSafeOps.safeListGet(newNodes, index);
            Node oldNode = NullSafeOps.safeListGet(nodes, index);
            String templateName = node.getAttributeModel().templateName;
            String oldTemplateName = oldNode.getAttributeModel().templateName;
            // An empty name on either side never counts as a match, even when both are empty.
            if (TextUtils.isEmpty(templateName) || TextUtils.isEmpty(oldTemplateName)) {
                return false;
            }
            if (!NullSafeOps.safeStringEquals(templateName, oldTemplateName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the cells of each existing section adapter without creating adapters. New node i
     * goes to the adapter found at index i, so the section order must match the current one.
     */
    @Override
    protected void onFullUpdate(List<Node> newNodes) {
        for (int index = 0; index < NullSafeOps.safeListSize(newNodes); index++) {
            DelegateAdapter.Adapter cellAdapter = adapter.findAdapterByIndex(index);
            Node node = NullSafeOps.safeListGet(newNodes, index);
            String templateName = node.getAttributeModel().templateName;
            List<LegoRecyclerCell> cellDatas = new ArrayList<>();
            Parser.Node templateNode = node.getAttributeModel().renderItem;
            if (templateNode != null) {
                // All cells share one template and differ by index, 0 to itemCount - 1. A count of
                // 0 or less leaves the section empty.
                for (int i = 0; i < node.getAttributeModel().itemCount; i++) {
                    LegoRecyclerCell cellData = new LegoRecyclerCell(legoContext);
                    cellData.setTemplateName(templateName);
                    cellData.setTemplateNode(templateNode);
                    cellData.setIndex(i);
                    // With native cache disabled, each cell evaluates its template again on every
                    // getCellId call.
                    cellData.setForceRefresh(nativeCacheDisabled);
                    cellDatas.add(cellData);
                }
            } else {
                // Without a template, each child node becomes a cell through the inherited
                // bindCellAdapter.
                Iterator iterator = NullSafeOps.safeIterator(node.getElements());
                while (iterator.hasNext()) {
                    Node child = (Node) iterator.next();
                    LegoRecyclerCell cellData = new LegoRecyclerCell(legoContext);
                    bindCellAdapter(child, cellData, templateName);
                    cellDatas.add(cellData);
                }
            }
            // Sections whose adapter is of another type are skipped, keeping their old cells.
            if (cellAdapter instanceof LegoRecyclerAdapter) {
                LegoRecyclerAdapter recyclerAdapter = (LegoRecyclerAdapter) cellAdapter;
                recyclerAdapter.setCells(cellDatas);
                // 重新绑定这个 tag
                node.tag = cellAdapter;
                // The whole cell list was swapped, so a full data-set change is signalled and not
                // per-item updates.
                cellAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the adapter for the section at index. Helper hooks are added by type, then cells are
     * created the same way as in onFullUpdate, and the node is tagged with its adapter.
     */
    @Override
    protected DelegateAdapter.Adapter createCellAdapter(Node node, int index) {
        BaseLayoutHelper layoutHelper = LayoutHelperFactory.createHelper(node.getOp(),
                node.getAttributeModel(), legoContext);
        if (layoutHelper instanceof GridLayoutHelper) {
            ((GridLayoutHelper) layoutHelper).setSpanSizeLookup(new GridLayoutHelper.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    CellData cellData = adapter.getCellAt(position);
                    return cellData != null ? cellData.getSpanSize() : 1;
                }
            });
        }
        // Same span lookup for LegoGridLayoutHelper, except when the node's op is 19.
        if ((layoutHelper instanceof LegoGridLayoutHelper) && (node.getOp() != 19)) {
            ((LegoGridLayoutHelper) layoutHelper).setSpanSizeProvider(new LegoGridLayoutHelper.SpanSizeProvider() {
                @Override
                public int getSpanSize(int position) {
                    CellData cellData = adapter.getCellAt(position);
                    return cellData != null ? cellData.getSpanSize() : 1;
                }
            });
        }
        // The same expression runs for every item in the section, with true when the item becomes
        // visible and false when it becomes invisible. Position and view are not passed on, and
        // errors are only printed.
        if (layoutHelper instanceof VisibilityLayoutHelper && node.getAttributeModel().visibilityCallback != null) {
            Parser.Node viewEvent = node.getAttributeModel().visibilityCallback;
            ((VisibilityLayoutHelper) layoutHelper).setVisibilityListener(new VisibilityLayoutHelper.VisibilityListener() {
                @Override
                public void onItemVisible(int position, View child) {
                    try {
                        legoContext.getScriptEngine().evaluateNodeWithArg(viewEvent, new Parser.Node(true));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onItemInvisible(int position, View child) {
                    try {
                        legoContext.getScriptEngine().evaluateNodeWithArg(viewEvent, new Parser.Node(false));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        String templateName = node.getAttributeModel().templateName;
        // index becomes the adapter's section index.
        LegoRecyclerAdapter cellAdapter = new LegoRecyclerAdapter(layoutHelper, legoContext, itemTypeHelper, recyclerView, index);
        // The adapter's cache flag takes the same value that new cells get as forceRefresh.
        cellAdapter.setCacheEnabled(nativeCacheDisabled);
        List<LegoRecyclerCell> cellDatas = new ArrayList<>();
        Parser.Node templateNode = node.getAttributeModel().renderItem;
        if (templateNode != null) {
            for (int i = 0; i < node.getAttributeModel().itemCount; i++) {
                LegoRecyclerCell cellData = new LegoRecyclerCell(legoContext);
                cellData.setTemplateName(templateName);
                cellData.setTemplateNode(templateNode);
                cellData.setIndex(i);
                cellData.setForceRefresh(nativeCacheDisabled);
                cellDatas.add(cellData);
            }
        } else {
            Iterator iterator = NullSafeOps.safeIterator(node.getElements());
            while (iterator.hasNext()) {
                Node child = (Node) iterator.next();
                LegoRecyclerCell cellData = new LegoRecyclerCell(legoContext);
                bindCellAdapter(child, cellData, templateName);
                cellDatas.add(cellData);
            }
        }
        cellAdapter.setCells(cellDatas);
        // Links the node to its adapter, as onFullUpdate does when it refills.
        node.tag = cellAdapter;
        return cellAdapter;
    }

}
