/*
 * Script-callable static functions that add, insert, replace and remove template-driven list cells
 * on a Node whose tag holds its BaseCellAdapter. Each takes the target node as its first argument
 * and builds LegoRecyclerCell objects from the node's template name and render item. It then
 * changes the adapter's cell list, keeps each cell's stored index in step with its adapter
 * position, and sends the matching RecyclerView change notice. The optional animated flag is
 * applied through toggleItemAnimator before any notice. Too few arguments, a non-Node target or a
 * missing adapter make a call do nothing and return undefined.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.list.BaseCellAdapter;
import com.valdanor.pinduoduo.lego.v8.list.LegoListAdapter;
import com.valdanor.pinduoduo.lego.v8.list.recycler.LegoRecyclerAdapter;
import com.valdanor.pinduoduo.lego.v8.list.recycler.LegoRecyclerCell;
import com.valdanor.pinduoduo.lego.v8.node.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

public class ListCellBridge {
    private static String logTag = "M2LegoListEx";

    /**
     * Arguments are the node, the number of cells and an optional animated flag. New cells get
     * indices counting on from the adapter's current item count. With 5 existing items and a count
     * of 3, they get 5, 6 and 7, and the insert notice covers positions 5 to 7.
     */
    public static VMTValue appendCells(VMState thiz, VMTValue[] arguments) {
        int argCnt = arguments == null ? 0 : arguments.length;
        if (argCnt < 2) {
            return VMTValue.undefined(thiz);
        }
        VMTValue self = arguments[0];
        int cellCnt = arguments[1].asInt();
        boolean animated = argCnt > 2 && arguments[2].asBoolean();
        if (self.getObject(thiz) instanceof Node) {
            Node node = (Node) self.getObject(thiz);
            List<LegoRecyclerCell> cells = new ArrayList<>();
            BaseCellAdapter cellAdapter = (BaseCellAdapter) node.tag;
            // A null tag or any adapter other than LegoRecyclerAdapter falls back to true; the
            // value is handed to each cell's setForceRefresh.
            boolean enableCache = cellAdapter instanceof LegoRecyclerAdapter ? ((LegoRecyclerAdapter) cellAdapter).isCacheEnabled() : true;
            if (cellAdapter != null) {
                int offset = cellAdapter.getItemCount();
                for (int i = 0; i < cellCnt; i++) {
                    LegoRecyclerCell cell = new LegoRecyclerCell(thiz.getContext());
                    cell.setTemplateName(node.getAttributeModel().templateName);
                    cell.setTemplateNode(node.getAttributeModel().renderItem);
                    cell.setIndex(offset + i);
                    cell.setForceRefresh(enableCache);
                    cells.add(cell);
                }
                cellAdapter.addCells(cells);
                // itemCount on the node's attribute model rises by the same count, so it moves
                // with the adapter's cell list.
                node.getAttributeModel().itemCount += cellCnt;
                // Set before notifying so that the chosen animator, or none, handles this
                // insertion.
                toggleItemAnimator(animated, cellAdapter.getRecyclerView());
                cellAdapter.notifyItemRangeInserted(offset, cellCnt);
            }
        }
        return VMTValue.undefined(thiz);
    }

    /**
     * Arguments are the node, the insert position within this adapter, the count, and optional
     * animated and autoScroll flags. Inserting 2 at position 3 in a 6-item list gives the new
     * cells indices 3 and 4, and the shifted old cells are re-indexed below.
     */
    public static VMTValue insertCells(VMState thiz, VMTValue[] arguments) {
        int argCnt = arguments == null ? 0 : arguments.length;
        if (argCnt < 3) {
            return VMTValue.undefined(thiz);
        }
        VMTValue self = arguments[0];
        int position = arguments[1].asInt();
        int cellCnt = arguments[2].asInt();
        boolean animated = argCnt > 3 && arguments[3].asBoolean();
        List<LegoRecyclerCell> cells = new ArrayList<>();
        if (self.getObject(thiz) instanceof Node) {
            Node node = (Node) self.getObject(thiz);
            BaseCellAdapter cellAdapter = (BaseCellAdapter) node.tag;
            boolean enableCache = cellAdapter instanceof LegoRecyclerAdapter ? ((LegoRecyclerAdapter) cellAdapter).isCacheEnabled() : true;
            if (cellAdapter != null) {
                for (int i = 0; i < cellCnt; i++) {
                    LegoRecyclerCell cell = new LegoRecyclerCell(thiz.getContext());
                    cell.setTemplateName(node.getAttributeModel().templateName);
                    cell.setTemplateNode(node.getAttributeModel().renderItem);
                    cell.setIndex(position + i);
                    cell.setForceRefresh(enableCache);
                    cells.add(cell);
                }
                cellAdapter.insertCells(position, cells);
                node.getAttributeModel().itemCount += cellCnt;
                // Cells after the inserted block moved down by cellCnt, so each stored index is
                // rewritten to its new adapter position.
                for (int i = position + cellCnt; i < cellAdapter.getItemCount(); i++) {
                    ((LegoRecyclerCell) cellAdapter.getCell(i)).setIndex(i);
                }
                toggleItemAnimator(animated, cellAdapter.getRecyclerView());
                boolean autoScroll = argCnt > 4 ? arguments[4].asBoolean() : false;
                if (autoScroll) {
                    // Remember where the insertion point sits on screen and keep it there after inserting
                    RecyclerView recyclerView = cellAdapter.getRecyclerView();
                    // totalOffset becomes the insertion point's position in the whole
                    // RecyclerView: the item counts of the sub-adapters before this one, plus
                    // position. With earlier adapters of 3 and 5 items and position 2, it is 10.
                    int totalOffset = 0;
                    int top = 0;
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter instanceof LegoListAdapter) {
                            LegoListAdapter rvAdapter = (LegoListAdapter) adapter;
                            for (int adapterIndex = 0; adapterIndex < rvAdapter.getAdaptersCount(); adapterIndex++) {
                                DelegateAdapter.Adapter item = rvAdapter.findAdapterByIndex(adapterIndex);
                                if (item == cellAdapter) {
                                    totalOffset += position;
                                    break;
                                }
                                totalOffset += item.getItemCount();
                            }
                        }
                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        if (layoutManager != null) {
                            // Looked up before notifying, while the item at the insertion point
                            // still sits at totalOffset; top stays 0 when that view is not laid
                            // out.
                            View startView = layoutManager.findViewByPosition(totalOffset);
                            if (startView != null) {
                                top = startView.getTop();
                            }
                        }
                    }
                    cellAdapter.notifyItemRangeInserted(position, cellCnt);
                    if (recyclerView != null) {
                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        // After the insert, that item sits at totalOffset + cells.size(), which is
                        // 14 with 4 new cells in the example. Scrolling it back to its old top
                        // keeps the content still; only a VirtualLayoutManager is scrolled.
                        if (layoutManager instanceof VirtualLayoutManager) {
                            ((VirtualLayoutManager) layoutManager).scrollToPositionWithOffset(totalOffset + cells.size(), top);
                        }
                    }
                } else {
                    cellAdapter.notifyItemRangeInserted(position, cellCnt);
                }
            }
        }
        return VMTValue.undefined(thiz);
    }

    /**
     * Arguments are the node, an array of positions and an optional animated flag. Each valid
     * position gets a fresh cell by removing and re-inserting at the same index. The cell count
     * and itemCount stay unchanged, and only a change notice is sent for that position.
     */
    public static VMTValue replaceCells(VMState thiz, VMTValue[] arguments) {
        int argCnt = arguments == null ? 0 : arguments.length;
        if (argCnt < 2) {
            return VMTValue.undefined(thiz);
        }
        VMTValue self = arguments[0];
        VMTValue positions = arguments[1];
        boolean animated = argCnt > 2 && arguments[2].asBoolean();
        if (self.getObject(thiz) instanceof Node) {
            Node node = (Node) self.getObject(thiz);
            BaseCellAdapter cellAdapter = (BaseCellAdapter) node.tag;
            boolean enableCache = cellAdapter instanceof LegoRecyclerAdapter ? ((LegoRecyclerAdapter) cellAdapter).isCacheEnabled() : true;
            if (cellAdapter != null) {
                int i;
                toggleItemAnimator(animated, cellAdapter.getRecyclerView());
                VMTValue[] position = positions.getArray(thiz);
                int posCount = position != null ? position.length : 0;
                for (i = 0; i < posCount; i++) {
                    int p = position[i].asInt();
                    // Positions at or past the current item count are logged and skipped; the rest
                    // of the array is still processed.
                    if (p >= cellAdapter.getItemCount()) {
                        LegoLog.warn("replaceCell", "replace parameter out of bound, index:" + p);
                    } else {
                        LegoRecyclerCell cell = new LegoRecyclerCell(thiz.getContext());
                        cell.setTemplateName(node.getAttributeModel().templateName);
                        cell.setTemplateNode(node.getAttributeModel().renderItem);
                        cell.setIndex(p);
                        cell.setForceRefresh(enableCache);
                        cellAdapter.removeCell(p);
                        List<LegoRecyclerCell> cells = new ArrayList<>();
                        cells.add(cell);
                        cellAdapter.insertCells(p, cells);
                        cellAdapter.notifyItemChanged(p);
                    }
                }
            }
        }
        return VMTValue.undefined(thiz);
    }

    /**
     * Arguments are the node, an array of positions and an optional animated flag. Each removal is
     * followed at once by its own remove notice, matching the adapter state at that moment.
     * Afterwards every remaining cell is re-indexed: removing 1 and 3 from five cells leaves old
     * cells 0, 2 and 4 indexed 0, 1 and 2.
     */
    public static VMTValue removeCells(VMState thiz, VMTValue[] arguments) {
        int argCnt = arguments == null ? 0 : arguments.length;
        if (argCnt < 2) {
            return VMTValue.undefined(thiz);
        }
        VMTValue self = arguments[0];
        VMTValue positions = arguments[1];
        boolean animated = argCnt > 2 && arguments[2].asBoolean();
        if (self.getObject(thiz) instanceof Node) {
            Node node = (Node) self.getObject(thiz);
            BaseCellAdapter cellAdapter = (BaseCellAdapter) node.tag;
            if (cellAdapter != null) {
                int i;
                VMTValue[] position = positions.getArray(thiz);
                int posCount = position != null ? position.length : 0;
                Integer[] positionNum = new Integer[posCount];
                for (i = 0; i < posCount; i++) {
                    positionNum[i] = Integer.valueOf(position[i].asInt());
                }
                // Remove from the highest position down so earlier removals do not shift later ones
                Arrays.sort(positionNum, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer o1, Integer o2) {
                        // The reversed comparison sorts in descending order, so [1, 4, 2] becomes
                        // [4, 2, 1].
                        return o2.intValue() - o1.intValue();
                    }
                });
                toggleItemAnimator(animated, cellAdapter.getRecyclerView());
                for (i = 0; i < posCount; i++) {
                    int p = positionNum[i].intValue();
                    cellAdapter.removeCell(p);
                    cellAdapter.notifyItemRemoved(p);
                }
                node.getAttributeModel().itemCount -= posCount;
                for (int cellIndex = 0; cellIndex < cellAdapter.getItemCount(); cellIndex++) {
                    ((LegoRecyclerCell) cellAdapter.getCell(cellIndex)).setIndex(cellIndex);
                }
            }
        }
        return VMTValue.undefined(thiz);
    }

    /**
     * Passing true installs a new DefaultItemAnimator; passing false turns animations off for the
     * next change. A null RecyclerView (adapter not yet attached) is skipped.
     */
    private static void toggleItemAnimator(boolean animated, RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        if (animated) {
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        } else if (recyclerView.getItemAnimator() != null) {
            recyclerView.setItemAnimator(null);
        }
    }
}
