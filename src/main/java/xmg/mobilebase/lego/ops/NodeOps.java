package xmg.mobilebase.lego.ops;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.valdanor.pinduoduo.lego.v8.list.BaseCellAdapter;
import com.valdanor.pinduoduo.lego.v8.list.CellData;
import com.valdanor.pinduoduo.lego.v8.list.LegoListAdapter;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;

import java.util.ArrayList;
import java.util.List;

/**
 * The list-node operations of the new op path (LegoAbFlags.isUseNewOpFunction7000): a list section
 * node's element list and the cell adapter held in its tag change together, and the adapter is told
 * exactly which cells changed.
 */
public class NodeOps {

    public static void appendNodes(Node listNode, List<Node> nodes) {
        listNode.getElements().addAll(nodes);
        BaseCellAdapter adapter = adapterOf(listNode);
        if (adapter != null) {
            int offset = adapter.getItemCount();
            adapter.addCells(toCells(listNode, nodes));
            adapter.notifyItemRangeInserted(offset, nodes.size());
        }
    }

    /**
     * With keepPosition the content on screen at the insertion point stays where it is (the list is
     * scrolled by the inserted cells).
     */
    public static void insertNodes(Node listNode, int index, List<Node> nodes, boolean keepPosition) {
        listNode.getElements().addAll(index, nodes);
        BaseCellAdapter adapter = adapterOf(listNode);
        if (adapter == null) {
            return;
        }
        RecyclerView recyclerView = adapter.getRecyclerView();
        int globalPosition = keepPosition ? globalPosition(recyclerView, adapter, index) : -1;
        int top = 0;
        if (globalPosition >= 0 && recyclerView.getLayoutManager() != null) {
            View view = recyclerView.getLayoutManager().findViewByPosition(globalPosition);
            if (view != null) {
                top = view.getTop();
            }
        }
        adapter.insertCells(index, toCells(listNode, nodes));
        adapter.notifyItemRangeInserted(index, nodes.size());
        if (globalPosition >= 0 && recyclerView.getLayoutManager() instanceof VirtualLayoutManager) {
            ((VirtualLayoutManager) recyclerView.getLayoutManager())
                    .scrollToPositionWithOffset(globalPosition + nodes.size(), top);
        }
    }

    public static void replaceNode(Node listNode, int index, Node node) {
        listNode.getElements().set(index, node);
        BaseCellAdapter adapter = adapterOf(listNode);
        if (adapter != null) {
            List<Node> replacement = new ArrayList<>(1);
            replacement.add(node);
            adapter.removeCell(index);
            adapter.insertCells(index, toCells(listNode, replacement));
            adapter.notifyItemChanged(index);
        }
    }

    public static void removeNode(Node listNode, int index) {
        listNode.getElements().remove(index);
        BaseCellAdapter adapter = adapterOf(listNode);
        if (adapter != null) {
            adapter.removeCell(index);
            adapter.notifyItemRemoved(index);
        }
    }

    private static BaseCellAdapter adapterOf(Node listNode) {
        return listNode.tag instanceof BaseCellAdapter ? (BaseCellAdapter) listNode.tag : null;
    }

    /** One cell per node, each taking the section's template name. */
    private static List<CellData> toCells(Node listNode, List<Node> nodes) {
        String templateName = listNode.getAttributeModel().templateName;
        List<CellData> cells = new ArrayList<>(nodes.size());
        for (Node node : nodes) {
            StyleState style = node.getAttributeModel();
            CellData cell = new CellData();
            cell.setNode(node);
            cell.setCellId(style.cellId);
            cell.setPropsNode(style.propsNode);
            cell.setEventsNode(style.eventsNode);
            cell.setScriptName(style.scriptName);
            cell.setTemplateName(templateName);
            if (style.spanSize > 0) {
                cell.setSpanSize(style.spanSize);
            }
            cells.add(cell);
        }
        return cells;
    }

    /** The list-wide position of a cell of this section adapter, or -1 when the list is unknown. */
    private static int globalPosition(RecyclerView recyclerView, BaseCellAdapter adapter, int index) {
        if (recyclerView == null || !(recyclerView.getAdapter() instanceof LegoListAdapter)) {
            return -1;
        }
        LegoListAdapter listAdapter = (LegoListAdapter) recyclerView.getAdapter();
        int before = 0;
        for (int i = 0; i < listAdapter.getAdaptersCount(); i++) {
            DelegateAdapter.Adapter section = listAdapter.findAdapterByIndex(i);
            if (section == adapter) {
                return before + index;
            }
            before += section.getItemCount();
        }
        return -1;
    }
}
