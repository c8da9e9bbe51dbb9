/*
 * View holder for LegoRecyclerCell items. bindCell is routed to bindRecyclerCell, which repeats
 * the base holder's reuse-or-render logic but has no runtime fallback when the cell yields no
 * node. The holder remembers the cell it last bound. When that cell has forceRefresh set and a
 * different cell is bound, the old cell's cached node is cleared.
 */
package com.valdanor.pinduoduo.lego.v8.list.recycler;

import android.os.SystemClock;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.list.CellData;
import com.valdanor.pinduoduo.lego.v8.list.LegoCellViewHolder;
import com.valdanor.pinduoduo.lego.v8.node.Node;

public class LegoRecyclerViewHolder extends LegoCellViewHolder {

    private LegoRecyclerCell currentCell;

    public LegoRecyclerViewHolder(ViewGroup parent, LegoContext context) {
        super(parent, context);
    }

    public void bindRecyclerCell(LegoRecyclerCell data, int from, int itemType) {
        // 上一个 cell 需要强制刷新时，清除其缓存节点
        if (currentCell != null && currentCell != data && currentCell.forceRefresh) {
            // With its node cleared, the old cell's next getter evaluates its template again
            // through ensureNode.
            currentCell.setNode(null);
        }
        // Tracked before the early return below, so even a reused bind updates the current cell.
        this.currentCell = data;
        long start = SystemClock.elapsedRealtime();
        attachListener.reset();
        attachListener.appearNode = data.getPropsNode();
        attachListener.disappearNode = data.getEventsNode();
        Node node = data.getNode();
        boolean isUsingCache = false;
        Object tagNode = rootView.getTag();
        if (tagNode instanceof Node) {
            Node lastNode = (Node) tagNode;
            // 如果节点没有标记为dirty，没有变化，就直接使用上一个
            if (lastNode == node && !node.isDirty()) {
                // 之前已经使用过了这个node，就直接使用，不要重新加载
                isUsingCache = true;
                return;
            }
            // 节点被标记为 dirty 就重新加载
        }
        // A null node renders nothing, leaving the previous content and tag in the view.
        if (node != null) {
            // 使用渲染好的数据
            node.clearDirty();
            rootView.render(node);
            // 记录当前node
            rootView.setTag(node);
        }
        context.getDataProvider().recordMetric(
                data.getCellId(), SystemClock.elapsedRealtime() - start, isUsingCache);
    }

    @Override
    public void bindCell(CellData newCellData, int from, int itemType) {
        // Any CellData that is not a LegoRecyclerCell fails this cast with a ClassCastException.
        bindRecyclerCell((LegoRecyclerCell) newCellData, from, itemType);
    }

}
