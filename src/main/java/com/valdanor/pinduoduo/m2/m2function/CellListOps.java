/*
 * Script-callable operations that change the cell list behind a list node. Each one reads its
 * arguments from the expression context and finds the node's cell adapter in node.tag. It then
 * edits the adapter's cells and the node's attribute-model itemCount, and sends the matching
 * RecyclerView change notice. Every operation pushes undefined as its result, even when there are
 * too few arguments or the target is not a node with an adapter. The optional animator flag is
 * applied through setAnimator before the notice, so a change is animated only when the caller asks
 * for it.
 */
package com.valdanor.pinduoduo.m2.m2function;

import static com.valdanor.pinduoduo.m2.value.OpDispatcher.getArg;
import static com.valdanor.pinduoduo.m2.value.OpDispatcher.getArgCount;
import static com.valdanor.pinduoduo.m2.value.OpDispatcher.pushUndefined;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.list.BaseCellAdapter;
import com.valdanor.pinduoduo.lego.v8.list.LegoListAdapter;
import com.valdanor.pinduoduo.lego.v8.list.recycler.LegoRecyclerAdapter;
import com.valdanor.pinduoduo.lego.v8.list.recycler.LegoRecyclerCell;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.m2.value.JsValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class CellListOps {

  /**
   * Appends addCount fresh template cells after the adapter's current last item; the arguments are
   * (node, addCount, optional animator). For example, with 5 items and addCount 3, the new cells
   * get indices 5, 6 and 7, and positions 5 to 7 are reported as inserted.
   */
  public static void appendCells(ExpressionContext L, LegoContext context) {
    if (getArgCount(L) < 2) {
      pushUndefined(L);
      return;
    }

    JsValue customThisArg = getArg(0, L);
    int addCount = getArg(1, L).toInt();
    boolean animator = getArgCount(L) > 2 ? getArg(2, L).toBoolean() : false;

    if (customThisArg.payload instanceof Node) {
      Node node = (Node) customThisArg.payload;
      List<LegoRecyclerCell> waitForAppend = new ArrayList<>();

      BaseCellAdapter adapter = (BaseCellAdapter) node.tag;
      // Stays true for adapters that are not a LegoRecyclerAdapter; the value becomes each new
      // cell's force-refresh flag.
      boolean cacheEnable = true;
      if (adapter instanceof LegoRecyclerAdapter) {
        cacheEnable = ((LegoRecyclerAdapter) adapter).isCacheEnabled();
      }
      if (adapter != null) {
        // Read before addCells, because the item count grows once the cells are added.
        int anchorIndex = adapter.getItemCount();
        for (int i = 0; i < addCount; i++) {
          LegoRecyclerCell cell = new LegoRecyclerCell(context);
          cell.setTemplateName(node.getAttributeModel().templateName);
          cell.setTemplateNode(node.getAttributeModel().renderItem);
          cell.setIndex(anchorIndex + i);
          cell.setForceRefresh(cacheEnable);
          waitForAppend.add(cell);
        }
        adapter.addCells(waitForAppend);
        // Kept in step with the adapter so the model's count matches the cells the adapter holds.
        node.getAttributeModel().itemCount += addCount;

        setAnimator(animator, adapter.getRecyclerView());
        int startPos = anchorIndex;
        adapter.notifyItemRangeInserted(startPos, addCount);
      }
    }

    pushUndefined(L);
  }

  /**
   * Rebuilds the cell at each index in the array argument as a fresh template cell; the arguments
   * are (node, indexArray, optional animator). Indices at or above the current item count are
   * logged and skipped.
   */
  public static void replaceCells(ExpressionContext L, LegoContext context) {
    if (getArgCount(L) < 2) {
      pushUndefined(L);
      return;
    }

    JsValue customThisArg = getArg(0, L);
    JsValue indexList = getArg(1, L);
    boolean animator = getArgCount(L) > 2 ? getArg(2, L).toBoolean() : false;

    if (customThisArg.payload instanceof Node) {
      Node node = (Node) customThisArg.payload;
      BaseCellAdapter adapter = (BaseCellAdapter) node.tag;

      boolean cacheEnable = true;
      if (adapter instanceof LegoRecyclerAdapter) {
        cacheEnable = ((LegoRecyclerAdapter) adapter).isCacheEnabled();
      }
      if (adapter != null) {
        setAnimator(animator, adapter.getRecyclerView());

        for (int i = 0; i < indexList.arraySize; i++) {
          int index = ((JsValue) indexList.arrayPart[i]).toInt();
          if (index >= adapter.getItemCount()) {
            LegoLog.warn("replaceCell", "replace参数越界, index:" + index);
            continue;
          }
          LegoRecyclerCell cell = new LegoRecyclerCell(context);
          cell.setTemplateName(node.getAttributeModel().templateName);
          cell.setTemplateNode(node.getAttributeModel().renderItem);
          cell.setIndex(index);
          cell.setForceRefresh(cacheEnable);
          // Removing and then inserting at the same index keeps the cell count and all later
          // positions unchanged, so a single item-changed notice is enough.
          adapter.removeCell(index);

          List<LegoRecyclerCell> cells = new ArrayList<>();
          cells.add(cell);
          adapter.insertCells(index, cells);
          adapter.notifyItemChanged(index);
        }
      }
    }

    pushUndefined(L);
  }

  /**
   * Inserts deleteCount new template cells at index; the arguments are (node, index, deleteCount,
   * optional animator, optional focus). For example, index 2 with deleteCount 3 inserts cells at 2
   * to 4 and renumbers the former cells from position 5 onward.
   */
  public static void spliceCells(ExpressionContext L, LegoContext context) {
    int argCount = getArgCount(L);
    if (argCount < 3) {
      pushUndefined(L);
      return;
    }

    JsValue thisNode = getArg(0, L);
    int index = getArg(1, L).toInt();
    int deleteCount = getArg(2, L).toInt();
    boolean animator = getArgCount(L) > 3 ? getArg(3, L).toBoolean() : false;
    List<LegoRecyclerCell> waitForAppend = new ArrayList<>();

    if (thisNode.payload instanceof Node) {
      Node node = (Node) thisNode.payload;

      BaseCellAdapter adapter = (BaseCellAdapter) node.tag;
      boolean cacheEnable = true;
      if (adapter instanceof LegoRecyclerAdapter) {
        cacheEnable = ((LegoRecyclerAdapter) adapter).isCacheEnabled();
      }

      if (adapter != null) {
        for (int i = 0; i < deleteCount; i++) {
          LegoRecyclerCell cell = new LegoRecyclerCell(context);
          cell.setTemplateName(node.getAttributeModel().templateName);
          cell.setTemplateNode(node.getAttributeModel().renderItem);
          cell.setIndex(index + i);
          cell.setForceRefresh(cacheEnable);
          waitForAppend.add(cell);
        }

        adapter.insertCells(index, waitForAppend);
        // Grows by deleteCount, the number of cells just inserted.
        node.getAttributeModel().itemCount += deleteCount;

        // Cells after the inserted block have shifted down by deleteCount, so their stored indices
        // are rewritten to their new positions.
        for (int i = index + deleteCount; i < adapter.getItemCount(); i++) {
          LegoRecyclerCell cell = (LegoRecyclerCell) adapter.getCell(
            i
          );
          cell.setIndex(i);
        }

        setAnimator(animator, adapter.getRecyclerView());
        boolean isFocus = argCount > 4 ? getArg(4, L).toBoolean() : false;

        if (isFocus) {
          // keep the first inserted cell's on-screen offset after the insertion
          int position = 0;
          int offset = 0;
          RecyclerView recyclerView = adapter.getRecyclerView();
          if (recyclerView != null) {
            RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
            if (adapter1 instanceof LegoListAdapter) {
              LegoListAdapter legoAdapter = (LegoListAdapter) adapter1;

              // Adds up the item counts of the sub-adapters placed before this adapter, then adds
              // index, which turns the local index into a RecyclerView position. For example,
              // earlier sub-adapters of 4 and 6 items with index 2 give position 12.
              for (int i = 0; i < legoAdapter.getAdaptersCount(); ++i) {
                DelegateAdapter.Adapter subAdapter = legoAdapter.findAdapterByIndex(i);
                if (subAdapter == adapter) {
                  position += index;
                  break;
                }
                position += subAdapter.getItemCount();
              }
            }

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager != null) {
              // The top is read before the insert notice, while the previously visible item still
              // sits at this position.
              View view = layoutManager.findViewByPosition(position);
              if (view != null) {
                offset = view.getTop();
              }
            }
          }

          adapter.notifyItemRangeInserted(index, deleteCount);

          if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // After the insert, that item sits waitForAppend.size() positions later, so scrolling
            // it back to its earlier top offset keeps the visible content in place.
            if (layoutManager instanceof VirtualLayoutManager) {
              ((VirtualLayoutManager) layoutManager).scrollToPositionWithOffset(position + NullSafeOps.safeListSize(waitForAppend), offset);
            }
          }
        } else {
          adapter.notifyItemRangeInserted(index, deleteCount);
        }
      }
    }

    pushUndefined(L);
  }

  /**
   * Deletes the cells at the listed indices; the arguments are (node, indexArray, optional
   * animator). Afterwards every remaining cell is renumbered from 0.
   */
  public static void removeCells(ExpressionContext L, LegoContext context) {
    if (getArgCount(L) < 2) {
      pushUndefined(L);
      return;
    }

    JsValue thisNode = getArg(0, L);
    JsValue indexList = getArg(1, L);
    boolean animator = false;

    if (getArgCount(L) > 2) {
      animator = getArg(2, L).toBoolean();
    }

    if (thisNode.payload instanceof Node) {
      Node node = (Node) thisNode.payload;

      BaseCellAdapter adapter = (BaseCellAdapter) node.tag;
      if (adapter != null) {
        Integer[] indexs = new Integer[indexList.arraySize];

        for (int i = 0; i < indexList.arraySize; i++) {
          indexs[i] = ((JsValue) indexList.arrayPart[i]).toInt();
        }

        // remove from the highest index down so lower indices stay valid
        Arrays.sort(
          indexs,
          new Comparator<Integer>() {
            @Override
            public int compare(Integer first, Integer second) {
              // Subtracting first from second sorts the indices in descending order.
              return UnboxGuard.unboxInteger(
                second
              ) -
              UnboxGuard.unboxInteger(
                first
              );
            }
          }
        );

        setAnimator(animator, adapter.getRecyclerView());
        for (int i = 0; i < indexs.length; i++) {
          adapter.removeCell(
            UnboxGuard.unboxInteger(
              indexs[i]
            )
          );
          adapter.notifyItemRemoved(
            UnboxGuard.unboxInteger(
              indexs[i]
            )
          );
        }
        // Lowered by the number of indices given, with repeated indices each counted.
        node.getAttributeModel().itemCount -= indexs.length;

        // Renumbering runs after all removals, since each removal shifts the later cells down.
        for (int i = 0; i < adapter.getItemCount(); i++) {
          LegoRecyclerCell cell = (LegoRecyclerCell) adapter.getCell(i);
          cell.setIndex(i);
        }
      }
    }

    pushUndefined(L);
  }

  /**
   * Installs a new DefaultItemAnimator when animator is true, and otherwise clears any existing
   * animator; a null RecyclerView is ignored.
   */
  private static void setAnimator(boolean animator, RecyclerView view) {
    if (view == null) {
      return;
    }
    if (animator) {
      view.setItemAnimator(new DefaultItemAnimator());
    } else if (view.getItemAnimator() != null) {
      view.setItemAnimator(null);
    }
  }
}
