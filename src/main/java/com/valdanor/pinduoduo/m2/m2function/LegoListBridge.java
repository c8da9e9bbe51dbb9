/*
 * Static bridge functions that let script running in the expression engine edit and scroll list
 * components. Each function reads its arguments from the ExpressionContext through OpDispatcher
 * and checks the argument count and the payload type. It then works on a list Node, a
 * ListComponent, an HListComponent or a RecylerHListComponent, and pushes one result, usually
 * undefined, before every normal return. Cell edits take one of two paths chosen by
 * LegoAbFlags.isUseNewOpFunction7000(). One path hands the work to NodeOps. The other edits the
 * node's element list directly and mirrors the change into the BaseCellAdapter kept in the node's
 * tag, using CellData built by fillCellData. Scroll offsets given in script units are converted to
 * pixels with RpDpParser against the context host before they reach a component.
 */
package com.valdanor.pinduoduo.m2.m2function;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.lego.v8.component.HListComponent;
import com.valdanor.pinduoduo.lego.v8.component.RecylerHListComponent;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.list.CellData;
import com.valdanor.pinduoduo.lego.v8.component.ListComponent;
import com.valdanor.pinduoduo.lego.v8.list.BaseCellAdapter;
import com.valdanor.pinduoduo.lego.v8.list.LegoListAdapter;
import com.valdanor.pinduoduo.lego.v8.style.RpDpParser;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.lego.ops.NodeOps;

/**
 * Holds no fields, only static entry points that take the ExpressionContext, plus a LegoContext
 * for those that log. Argument 0 is always the target object, and its payload type decides whether
 * anything happens.
 */
public class  LegoListBridge {
    /**
     * Has an empty body, so calling it only has the effect of loading this class.
     */
    public static void init() {
    }

    /**
     * Argument 0 wraps the list Node and argument 1 a script array of cell nodes. If there are
     * fewer than two arguments, argument 0 is not a Node, or argument 1 has no array part, nothing
     * changes and undefined is returned.
     */
    public static void appendCells(ExpressionContext ctx) {
        if (OpDispatcher.getArgCount(ctx) < 2) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue thisValue = OpDispatcher.getArg(0, ctx);
        JsValue arg1 = OpDispatcher.getArg(1, ctx);
        if (thisValue.payload instanceof Node) {
            Node listNode = (Node) thisValue.payload;
            if (arg1.arrayPart != null) {
                // Presized to the script array's length because every entry is added on both
                // paths.
                List<Node> list = new ArrayList<>(arg1.arraySize);

                // The new path casts each entry's payload to Node without a type check, so every
                // entry must wrap a Node. Then it leaves all element and adapter work to
                // NodeOps.appendNodes.
                if (LegoAbFlags.isUseNewOpFunction7000()) {
                    for (int i = 0; i < arg1.arraySize; i++) {
                        JsValue v = (JsValue) arg1.arrayPart[i];
                        list.add((Node) v.payload);
                    }

                    NodeOps.appendNodes(listNode, list);
                    OpDispatcher.pushUndefined(ctx);
                    return;
                }

                // On the direct path, cellDatas and list are filled in the same order, so adapter
                // cell k matches the k-th appended element.
                List<CellData> cellDatas = new ArrayList<>();
                for (int i = 0; i < arg1.arraySize; i++) {
                    JsValue v = (JsValue) arg1.arrayPart[i];
                    CellData data = new CellData();
                    // The template name is taken from the list node's attribute model, so every
                    // appended cell gets the list's template name, not one of its own.
                    fillCellData((Node) v.payload, data, listNode.getAttributeModel().templateName);
                    cellDatas.add(data);
                    list.add((Node) v.payload);
                }
                listNode.getElements().addAll(list);
                // The adapter lives in the node's tag. With a null tag only the element list
                // grows, and nothing is redrawn.
                BaseCellAdapter adapter = (BaseCellAdapter) listNode.tag;
                if (adapter != null) {
                    adapter.addCells(cellDatas);
                    // The whole adapter is refreshed rather than only the appended range.
                    adapter.notifyDataSetChanged();
                }
            }
        }
        OpDispatcher.pushUndefined(ctx);

    }

    /**
     * Argument 0 must wrap a ListComponent. The payload of argument 1 is cast to Node without a
     * check and given to setRootNode.
     */
    public static void appendSection(ExpressionContext ctx) {
        if (OpDispatcher.getArgCount(ctx) < 2) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue thisValue = OpDispatcher.getArg(0, ctx);
        JsValue listNode = OpDispatcher.getArg(1, ctx);
        if (thisValue.payload instanceof ListComponent) {
            ListComponent list = (ListComponent) thisValue.payload;
            list.setRootNode((Node) listNode.payload);
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Returns a script array with one object per visible cell. The array is empty when no argument
     * is given or argument 0 is not a ListComponent.
     */
    public static void getVisibleCells(ExpressionContext ctx) throws JSONException {
        JSONArray ret = new JSONArray();
        if (OpDispatcher.getArgCount(ctx) == 0) {
            OpDispatcher.pushValue(ValueConverter.jsonToValue(ret), ctx);
            return;
        }
        JsValue list = OpDispatcher.getArg(0, ctx);
        if (list.payload instanceof ListComponent) {
            for (ListComponent.VisibleCellInfo cellInfo : ((ListComponent) list.payload).getVisibleCells()) {
                JSONObject cellInfoO = new JSONObject();
                // firstPosition is written as sectionIndex and lastPosition as cellIndex.
                // scrollToCell reads the same two keys back into the same fields, so results can
                // be passed straight back to it.
                cellInfoO.put("sectionIndex", cellInfo.firstPosition);
                cellInfoO.put("cellIndex", cellInfo.lastPosition);
                ret.put(cellInfoO);
            }
        }
        OpDispatcher.pushValue(ValueConverter.jsonToValue(ret), ctx);
    }

    /**
     * Returns a flat script array of visible item positions for either horizontal list type, or an
     * empty array for anything else.
     */
    public static void getHorizontalVisibleCells(ExpressionContext ctx) {
        JSONArray ret = new JSONArray();
        if (OpDispatcher.getArgCount(ctx) == 0) {
            OpDispatcher.pushValue(ValueConverter.jsonToValue(ret), ctx);
            return;
        }
        JsValue list = OpDispatcher.getArg(0, ctx);
        if (list.payload instanceof RecylerHListComponent || list.payload instanceof HListComponent) {
            // RecylerHListComponent is tested first and uses getVisibleCells3. Any other payload
            // that passed the check must be an HListComponent and uses getVisibleCells.
            for (Integer pos : list.payload instanceof RecylerHListComponent
                    ? ((RecylerHListComponent) list.payload).getVisibleCells3() : ((HListComponent) list.payload).getVisibleCells()) {
                ret.put(pos);
            }
        }
        OpDispatcher.pushValue(ValueConverter.jsonToValue(ret), ctx);
    }

    /**
     * Arguments are the list Node, the insert index, a script array of cell nodes, and an optional
     * fourth boolean for smooth scrolling that defaults to false. Fewer than three arguments, or a
     * non-Node target, returns undefined with no change.
     */
    public static void insertCells(ExpressionContext ctx) {
        if (OpDispatcher.getArgCount(ctx) < 3) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue thisValue = OpDispatcher.getArg(0, ctx);
        if (thisValue.payload instanceof Node) {
            Node listNode = (Node) thisValue.payload;
            JsValue arg2 = OpDispatcher.getArg(2, ctx);
            int index = OpDispatcher.getArg(1, ctx).toInt();
            // Element count of the list node; SafeCalls.size is used for the count rather than
            // calling size() directly.
            int length = SafeCalls.size(listNode.getElements());
            // Only the upper bound is clamped. With 5 elements and an index of 9, the index
            // becomes 5 and the cells go at the end.
            if (index > length) index = length;
            if (arg2 != null) {
                List<Node> list = new ArrayList<>(arg2.arraySize);
                // The new path passes the same optional fourth-argument flag to
                // NodeOps.insertNodes, which takes care of both the elements and the view.
                if (LegoAbFlags.isUseNewOpFunction7000()) {
                    for (int i = 0; i < arg2.arraySize; i++) {
                        JsValue v = (JsValue) arg2.arrayPart[i];
                        list.add((Node) v.payload);
                    }

                    NodeOps.insertNodes(listNode, index, list, OpDispatcher.getArgCount(ctx) >= 4 ? OpDispatcher.getArg(3, ctx).toBoolean() : false);
                    OpDispatcher.pushUndefined(ctx);
                    return;
                }

                // One CellData is made for every array entry. An entry without a Node payload
                // still adds an unfilled CellData, but adds nothing to the node list.
                List<CellData> cellDatas = new ArrayList<>();
                for (int i = 0; i < arg2.arraySize; i++) {
                    JsValue v = (JsValue) arg2.arrayPart[i];
                    CellData data = new CellData();
                    // The instanceof JsValue test is false for a null entry, so null entries are
                    // also kept out of the node list.
                    if (v instanceof JsValue && v.payload instanceof Node) {
                        fillCellData((Node) v.payload, data, listNode.getAttributeModel().templateName);
                        list.add((Node) v.payload);
                    }
                    cellDatas.add(data);
                }
                // The nodes go into the element list at the same clamped index that the adapter
                // receives next.
                listNode.getElements().addAll(index, list);
                BaseCellAdapter adapter = (BaseCellAdapter) listNode.tag;
                if (adapter != null) {
                    // The scroll flag is read only after the adapter has taken the cells, since it
                    // matters only when there is an adapter to redraw.
                    adapter.insertCells(index, cellDatas);
                    boolean smoothScroll = OpDispatcher.getArgCount(ctx) >= 4 ? OpDispatcher.getArg(3, ctx).toBoolean() : false;
                    if (smoothScroll) {
                        // Keep the item at the insert position where it is on screen after the insert.
                        int distance = 0;
                        // offset stays 0 if the RecyclerView, layout manager or item view is
                        // missing. Then the later scroll puts the target item at the top edge.
                        int offset = 0;
                        RecyclerView recyclerView = adapter.getRecyclerView();
                        if (recyclerView != null) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter instanceof LegoListAdapter) {
                                LegoListAdapter viewTypeAdapter = (LegoListAdapter) recyclerAdapter;
                                // distance becomes the insert position across all sections of the
                                // shared adapter. For example, sections of 3 and 4 items before
                                // this one plus an index of 2 give 9. If this adapter is not
                                // found, distance is the total item count of all sections.
                                for (int i = 0; i < viewTypeAdapter.getAdaptersCount(); i++) {
                                    DelegateAdapter.Adapter section = viewTypeAdapter.findAdapterByIndex(i);
                                    if (section == adapter) {
                                        distance += index;
                                        break;
                                    }
                                    distance += section.getItemCount();
                                }
                            }
                            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                            if (layoutManager != null) {
                                // This reads the on-screen top of the item that sits at the insert
                                // position before the change. findViewByPosition returns null when
                                // that item is not laid out.
                                View child = layoutManager.findViewByPosition(distance);
                                if (child != null) {
                                    offset = child.getTop();
                                }
                            }
                        }
                        // The view's top must be read before this refresh, because after it the
                        // positions shift by the number of inserted cells.
                        adapter.notifyDataSetChanged();
                        if (recyclerView != null) {
                            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                            // The earlier item has moved down by the number of inserted CellData
                            // entries. Scrolling to that new position with its old top keeps it
                            // still on screen. For example, a distance of 9 with 2 cells inserted
                            // scrolls to 11. This happens only with a VirtualLayoutManager.
                            if (layoutManager instanceof VirtualLayoutManager) {
                                ((VirtualLayoutManager) layoutManager).scrollToPositionWithOffset(distance + SafeCalls.size(cellDatas), offset);
                            }
                        }
                    } else {
                        // Without smooth scrolling the list is simply refreshed, and the layout
                        // manager decides what stays in view.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Argument 0 must wrap a ListComponent and argument 2 a Node. Argument 1 is taken as an int
     * index and passed to insertNode. If either type check fails, nothing is inserted.
     */
    public static void insertSection(ExpressionContext ctx) {
        if (OpDispatcher.getArgCount(ctx) < 3) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue listNode = OpDispatcher.getArg(0, ctx);
        JsValue cellInfo = OpDispatcher.getArg(1, ctx);
        JsValue height = OpDispatcher.getArg(2, ctx);
        if (listNode.payload instanceof ListComponent) {
            ListComponent list = (ListComponent) listNode.payload;
            if (height.payload instanceof Node) {
                list.insertNode(cellInfo.toInt(), (Node) height.payload);
            }
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Removes the element at the index in argument 1 from the list Node in argument 0. An index at
     * or past the element count returns undefined before any change.
     */
    public static void removeCell(ExpressionContext ctx) {
        if (OpDispatcher.getArgCount(ctx) < 2) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue thisValue = OpDispatcher.getArg(0, ctx);
        Object innerListNode = thisValue.payload;
        if (innerListNode instanceof Node) {
            Node listNode = (Node) innerListNode;
            int index = OpDispatcher.getArg(1, ctx).toInt();
            if (index >= SafeCalls.size(listNode.getElements())) {
                OpDispatcher.pushUndefined(ctx);
                return;
            }
            // The new path leaves both the element and the view update to NodeOps.removeNode.
            if (LegoAbFlags.isUseNewOpFunction7000()) {
                NodeOps.removeNode(listNode, index);
                OpDispatcher.pushUndefined(ctx);
                return;
            }
            // index is an int, so remove(int) deletes by position, not by matching an object.
            listNode.getElements().remove(index);
            BaseCellAdapter adapter = (BaseCellAdapter) listNode.tag;
            if (adapter != null) {
                // The adapter drops the cell at the same index, so it stays in step with the
                // element list.
                adapter.removeCell(index);
                adapter.notifyDataSetChanged();
            }

        }
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Argument 0 must wrap a ListComponent. The int value of argument 1 is the position passed to
     * removeNode.
     */
    public static void removeSection(ExpressionContext ctx) {
        if (OpDispatcher.getArgCount(ctx) < 2) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue listNode = OpDispatcher.getArg(0, ctx);
        JsValue cellInfo = OpDispatcher.getArg(1, ctx);
        if (listNode.payload instanceof ListComponent) {
            ListComponent list = (ListComponent) listNode.payload;
            list.removeNode(cellInfo.toInt());
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Replaces the element at the index in argument 1 with the Node in argument 2. The index must
     * be below the element count, and a non-Node argument 2 changes nothing.
     */
    public static void replaceCell(ExpressionContext ctx) {
        if (OpDispatcher.getArgCount(ctx) < 3) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue thisValue = OpDispatcher.getArg(0, ctx);
        Object innerListNode = thisValue.payload;
        if (innerListNode instanceof Node) {
            Node listNode = (Node) innerListNode;
            int index = OpDispatcher.getArg(1, ctx).toInt();
            if (index >= SafeCalls.size(listNode.getElements())) {
                OpDispatcher.pushUndefined(ctx);
                return;
            }
            JsValue arg2 = OpDispatcher.getArg(2, ctx);
            if (arg2.payload instanceof Node) {
                Node newNode = (Node) arg2.payload;

                if (LegoAbFlags.isUseNewOpFunction7000()) {
                    NodeOps.replaceNode(listNode, index, newNode);
                    OpDispatcher.pushUndefined(ctx);
                    return;
                }

                // On the direct path the element list gets the new node in place. Its CellData is
                // built even when there is no adapter.
                listNode.getElements().set(index, newNode);
                BaseCellAdapter adapter = (BaseCellAdapter) listNode.tag;
                List<CellData> list = new ArrayList<>();
                CellData data = new CellData();
                fillCellData(newNode, data, listNode.getAttributeModel().templateName);
                list.add(data);
                if (adapter != null) {
                    // Removing and then inserting at the same index leaves the adapter's cell
                    // count unchanged, which amounts to a replace in place.
                    adapter.removeCell(index);
                    adapter.insertCells(index, list);
                    adapter.notifyDataSetChanged();
                }
            }
        }
        OpDispatcher.pushUndefined(ctx);
    }


    /**
     * Same argument layout as insertSection, but calls replaceNode at the int position from
     * argument 1.
     */
    public static void replaceSection(ExpressionContext ctx) {
        if (OpDispatcher.getArgCount(ctx) < 3) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue listObj = OpDispatcher.getArg(0, ctx);
        JsValue cellInfo = OpDispatcher.getArg(1, ctx);
        JsValue height = OpDispatcher.getArg(2, ctx);
        if (listObj.payload instanceof ListComponent) {
            ListComponent list = (ListComponent) listObj.payload;
            if (height.payload instanceof Node) {
                list.replaceNode(cellInfo.toInt(), (Node) height.payload);
            }
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Argument 1 is converted to JSON and cast to JSONObject, so it must be a script object. Its y
     * value is turned into pixels, negated and given to scrollTo. For example, {y: 100, behavior:
     * "smooth"} calls scrollTo with the negated pixel value of 100 and true.
     */
    public static void scrollTo(ExpressionContext ctx) {
        if (OpDispatcher.getArgCount(ctx) < 2) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue comp = OpDispatcher.getArg(0, ctx);
        if (comp.payload instanceof ListComponent) {
            ListComponent list = (ListComponent) comp.payload;
            JsValue offsetLV = OpDispatcher.getArg(1, ctx);
            JSONObject offset = (JSONObject) ValueConverter.valueToJson(offsetLV, null);
            // A missing or non-numeric y skips the scroll, though undefined is still returned.
            if (offset.opt("y") instanceof Number) {
                // optString gives an empty string for a missing behavior key, so anything except
                // the exact word smooth means no smooth scroll.
                list.scrollTo(-RpDpParser.toPixels(((Number) offset.opt("y")).floatValue(), ctx.getHost()), SafeCalls.safeEquals("smooth", offset.optString("behavior")));
            }
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Logs the call, then reads position and offsetY from the object in argument 1. Optional
     * argument 2 is the smooth flag and optional argument 3 the duration. Both position and
     * offsetY must be numbers, or no scroll is made.
     */
    public static void scrollToPositionWithOffset(ExpressionContext ctx, LegoContext legoContext) {
        legoContext.getLogger().info("LegoList", "ListDOMElement_scrollToPositionWithOffset");
        int argNum = OpDispatcher.getArgCount(ctx);
        if (argNum < 2) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue comp = OpDispatcher.getArg(0, ctx);
        if (comp.payload instanceof ListComponent) {
            ListComponent list = (ListComponent) comp.payload;
            JsValue offsetLV = OpDispatcher.getArg(1, ctx);
            JSONObject offset = (JSONObject) ValueConverter.valueToJson(offsetLV, null);
            Object position = offset.opt("position");
            Object offset1 = offset.opt("offsetY");
            boolean smoothScroll = false;

            if (argNum >= 3) {
                smoothScroll = OpDispatcher.getArg(2, ctx).toBoolean();
            }

            // Without a fourth argument, the duration stays -1 and is passed as is to
            // scrollToOffset.
            float duration = -1;
            if (argNum >= 4)
                duration = OpDispatcher.getArg(3, ctx).toFloat();

            if (position instanceof Number && offset1 instanceof Number) {
                // position is cut to an int, so 4.7 becomes 4. offsetY is converted with
                // toPixelFloat and then truncated, and unlike scrollTo it is not negated.
                list.scrollToOffset(((Number) position).intValue(), (int) RpDpParser.toPixelFloat(((Number) offset1).floatValue(), ctx.getHost()), smoothScroll, duration);
            }

        }
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Scrolls the ListComponent to the anchor named by the string in argument 1. Optional argument
     * 2 is the smooth flag, which defaults to false. Optional argument 3 is an extra offset in
     * script units, which defaults to 0.
     */
    public static void scrollToAnchor(ExpressionContext ctx) {
        int argNum = OpDispatcher.getArgCount(ctx);
        if (argNum < 2) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue comp = OpDispatcher.getArg(0, ctx);
        if (comp.payload instanceof ListComponent) {
            ListComponent list = (ListComponent) comp.payload;
            JsValue destOffset = OpDispatcher.getArg(1, ctx);
            boolean smoothScroll = argNum < 3 ? false : OpDispatcher.getArg(2, ctx).toBoolean();
            int offsetValue = 0;
            if (argNum >= 4) {
                double offsetDp = OpDispatcher.getArg(3, ctx).toDouble();
                offsetValue = RpDpParser.toPixels(offsetDp, ctx.getHost());
            }
            // The pixel offset is passed negated, the same sign rule used by scrollTo and
            // scrollToCell.
            list.scrollToAnchor(destOffset.getStringValue(), smoothScroll, -offsetValue);
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Returns the Node at the index in argument 1 of the ListComponent in argument 0. It returns
     * undefined when the component returns null, the target is of another type, or fewer than two
     * arguments are given.
     */
    public static void getSectionNode(ExpressionContext ctx) {
        if (OpDispatcher.getArgCount(ctx) < 2) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue comp = OpDispatcher.getArg(0, ctx);
        JsValue indexLv = OpDispatcher.getArg(1, ctx);
        if (comp.payload instanceof ListComponent) {
            ListComponent list = (ListComponent) comp.payload;

            Node cell = list.getNode(indexLv.toInt());
            // The node is wrapped with the JsValue constructor here, while the splice functions
            // use JsValue.newUserdata for their returned nodes.
            OpDispatcher.pushValue(cell == null ? JsValue.getUndefined() : new JsValue(cell), ctx);
            return;
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Calls updateCells on the HListComponent with a start index, a count, a list of nodes and a
     * reverse flag, and returns the nodes it gives back as a script array. Any target other than
     * an HListComponent returns undefined.
     */
    public static void horizontalSpliceCells(ExpressionContext ctx) {
        int numArgs = OpDispatcher.getArgCount(ctx);
        if (numArgs >= 2) {
            Object innerComponent = OpDispatcher.getArg(0, ctx).payload;
            if (innerComponent instanceof HListComponent) {
                HListComponent component = (HListComponent) OpDispatcher.getArg(0, ctx).payload;
                int start = OpDispatcher.getArg(1, ctx).toInt();
                // When argument 2 is absent, ret stays Integer.MAX_VALUE and is passed unchanged
                // to updateCells.
                int ret = Integer.MAX_VALUE;
                if (numArgs > 2) {
                    ret = OpDispatcher.getArg(2, ctx).toInt();
                }
                List<Node> filter = new ArrayList<>();
                if (numArgs > 3) {
                    JsValue jsArray = OpDispatcher.getArg(3, ctx);
                    if (jsArray != null) {
                        for (int i = 0; i < jsArray.arraySize; i++) {
                            JsValue v = (JsValue) jsArray.arrayPart[i];
                            // Entries whose payload is not a Node are left out of filter, so
                            // filter can be shorter than the script array.
                            if (v.payload instanceof Node)
                                filter.add((Node) v.payload);
                        }
                    }
                }
                boolean reverse = false;
                if (numArgs > 4) {
                    // A value that does not convert to a JSONObject is replaced by an empty one,
                    // whose optBoolean gives false. So reverse is true only when the object has
                    // enable set to true.
                    Object params = ValueConverter.valueToJson(OpDispatcher.getArg(4, ctx), ctx);
                    JSONObject obj = params instanceof JSONObject ? (JSONObject) params : new JSONObject();
                    reverse = obj.optBoolean("enable");
                }
                List<Node> ret2 = component.updateCells(start, ret, filter, reverse);
                // The script array is presized to the returned list's size and filled in iteration
                // order, so script indices match the list order.
                JsValue jsArray = JsValue.newPresizedArrayWithPrototype(SafeCalls.size(ret2), ctx);
                Iterator ii = SafeCalls.iterator(ret2);
                while (ii.hasNext()) {
                    jsArray.appendFast(JsValue.newUserdata((Node) ii.next(), ctx));
                }
                OpDispatcher.pushValue(jsArray, ctx);
                return;
            }

        }
        OpDispatcher.pushUndefined(ctx);

    }

    /**
     * Works like scrollTo, but reads x instead of y and calls scrollToOffset on an HListComponent
     * with the negated pixel value and the smooth flag.
     */
    public static void horizontalScrollTo(ExpressionContext ctx) {
        if (OpDispatcher.getArgCount(ctx) < 2) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue comp = OpDispatcher.getArg(0, ctx);
        if (comp.payload instanceof HListComponent) {
            HListComponent list = (HListComponent) comp.payload;
            JsValue offsetLV = OpDispatcher.getArg(1, ctx);
            JSONObject offset = (JSONObject) ValueConverter.valueToJson(offsetLV, null);
            if (offset.opt("x") instanceof Number) {
                list.scrollToOffset(-RpDpParser.toPixels(((Number) offset.opt("x")).floatValue(), ctx.getHost()), SafeCalls.safeEquals("smooth", offset.optString("behavior")));
            }
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Works like scrollToPositionWithOffset, but reads offsetX and calls scrollToPosition on an
     * HListComponent. The converted offset is not negated.
     */
    public static void horizontalScrollToPositionWithOffset(ExpressionContext ctx, LegoContext legoContext) {
        legoContext.getLogger().info("LegoList", "HorizontalListDOMElement_scrollToPositionWithOffset");
        int argNum = OpDispatcher.getArgCount(ctx);
        if (argNum < 2) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue comp = OpDispatcher.getArg(0, ctx);
        if (comp.payload instanceof HListComponent) {
            HListComponent list = (HListComponent) comp.payload;
            JsValue offsetLV = OpDispatcher.getArg(1, ctx);
            JSONObject offset = (JSONObject) ValueConverter.valueToJson(offsetLV, null);
            Object position = offset.opt("position");
            Object offset1 = offset.opt("offsetX");
            boolean smoothScroll = false;

            if (argNum >= 3) {
                smoothScroll = OpDispatcher.getArg(2, ctx).toBoolean();
            }

            float duration = -1;
            if (argNum >= 4)
                duration = OpDispatcher.getArg(3, ctx).toFloat();

            if (position instanceof Number && offset1 instanceof Number) {
                list.scrollToPosition(((Number) position).intValue(), (int) RpDpParser.toPixelFloat(((Number) offset1).floatValue(), ctx.getHost()), smoothScroll, duration);
            }

        }
        OpDispatcher.pushUndefined(ctx);
    }


    /**
     * Works like horizontalSpliceCells, but argument 3 is an int skip count that defaults to 0
     * instead of an array of nodes. The values go to RecylerHListComponent.updateItems.
     */
    public static void recyclerHorizontalSpliceCells(ExpressionContext ctx, LegoContext legoContext) {
        legoContext.getLogger().infoFormat("LegoList", 151101, "RecylerHorizontalListDOMElement_spliceCell");
        int numArgs = OpDispatcher.getArgCount(ctx);
        if (numArgs >= 2) {
            Object innerComponent = OpDispatcher.getArg(0, ctx).payload;
            if (innerComponent instanceof RecylerHListComponent) {
                RecylerHListComponent component = (RecylerHListComponent) OpDispatcher.getArg(0, ctx).payload;
                int start = OpDispatcher.getArg(1, ctx).toInt();
                int ret = Integer.MAX_VALUE;
                if (numArgs > 2) {
                    ret = OpDispatcher.getArg(2, ctx).toInt();
                }
                int skip = 0;
                if (numArgs > 3)
                    skip = OpDispatcher.getArg(3, ctx).toInt();
                boolean reverse = false;
                if (numArgs > 4) {
                    Object params = ValueConverter.valueToJson(OpDispatcher.getArg(4, ctx), ctx);
                    JSONObject obj = params instanceof JSONObject ? (JSONObject) params : new JSONObject();
                    reverse = obj.optBoolean("enable");
                }
                List<Node> ret2 = component.updateItems(start, ret, skip, reverse);
                JsValue jsArray = JsValue.newPresizedArrayWithPrototype(SafeCalls.size(ret2), ctx);
                Iterator ii = SafeCalls.iterator(ret2);
                while (ii.hasNext()) {
                    jsArray.appendFast(JsValue.newUserdata((Node) ii.next(), ctx));
                }
                OpDispatcher.pushValue(jsArray, ctx);
                return;
            }
        }
        OpDispatcher.pushUndefined(ctx);

    }


    /**
     * Reads x from the object in argument 1, converts it to pixels, negates it and calls scrollTo
     * on a RecylerHListComponent. The behavior value smooth turns on smooth scrolling.
     */
    public static void recyclerHorizontalScrollTo(ExpressionContext ctx, LegoContext legoContext) {
        legoContext.getLogger().infoFormat("LegoList", 151103, "RecylerHorizontalListDOMElement_scrollTo");
        if (OpDispatcher.getArgCount(ctx) < 2) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue comp = OpDispatcher.getArg(0, ctx);
        if (comp.payload instanceof RecylerHListComponent) {
            RecylerHListComponent list = (RecylerHListComponent) comp.payload;
            JsValue offsetLV = OpDispatcher.getArg(1, ctx);
            JSONObject offset = (JSONObject) ValueConverter.valueToJson(offsetLV, null);
            if (offset.opt("x") instanceof Number) {
                list.scrollTo(-RpDpParser.toPixels(((Number) offset.opt("x")).floatValue(), ctx.getHost()), SafeCalls.safeEquals("smooth", offset.optString("behavior")));
            }
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Works like horizontalScrollToPositionWithOffset, but applies to a RecylerHListComponent.
     */
    public static void recyclerHorizontalScrollToPositionWithOffset(ExpressionContext ctx, LegoContext legoContext) {
        legoContext.getLogger().info("LegoList", "RecylerHorizontalListDOMElement_scrollToPositionWithOffset");
        int argNum = OpDispatcher.getArgCount(ctx);
        if (argNum < 2) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue comp = OpDispatcher.getArg(0, ctx);
        if (comp.payload instanceof RecylerHListComponent) {
            RecylerHListComponent list = (RecylerHListComponent) comp.payload;
            JsValue offsetLV = OpDispatcher.getArg(1, ctx);
            JSONObject offset = (JSONObject) ValueConverter.valueToJson(offsetLV, null);
            Object position = offset.opt("position");
            Object offset1 = offset.opt("offsetX");
            boolean smoothScroll = false;

            if (argNum >= 3) {
                smoothScroll = OpDispatcher.getArg(2, ctx).toBoolean();
            }

            float duration = -1;
            if (argNum >= 4)
                duration = OpDispatcher.getArg(3, ctx).toFloat();

            if (position instanceof Number && offset1 instanceof Number) {
                list.scrollToPosition(((Number) position).intValue(), (int) RpDpParser.toPixelFloat(((Number) offset1).floatValue(), ctx.getHost()), smoothScroll, duration);
            }

        }
        OpDispatcher.pushUndefined(ctx);
    }


    /**
     * Needs three arguments. Argument 1 is a distance in script units, converted to pixels without
     * negation, and argument 2 is the smooth flag. Both go to scrollByOffset.
     */
    public static void recyclerHorizontalScrollBy(ExpressionContext ctx, LegoContext legoContext) {
        legoContext.getLogger().infoFormat("LegoList", 151102, "RecylerHorizontalListDOMElement_scrollBy");
        if (OpDispatcher.getArgCount(ctx) < 3) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue comp = OpDispatcher.getArg(0, ctx);
        if (comp.payload instanceof RecylerHListComponent) {
            RecylerHListComponent list = (RecylerHListComponent) comp.payload;
            list.scrollByOffset(RpDpParser.toPixels(OpDispatcher.getArg(1, ctx).toDouble(), ctx.getHost()), OpDispatcher.getArg(2, ctx).toBoolean());
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Accepts the object shape produced by getVisibleCells. sectionIndex goes into firstPosition
     * and cellIndex into lastPosition, and a missing key becomes -1. For example, {sectionIndex:
     * 2} gives positions 2 and -1.
     */
    public static void scrollToCell(ExpressionContext ctx) {
        int argNum = OpDispatcher.getArgCount(ctx);
        if (argNum < 2) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue comp = OpDispatcher.getArg(0, ctx);
        if (comp.payload instanceof ListComponent) {
            ListComponent list = (ListComponent) comp.payload;
            JsValue cellInfoJS = OpDispatcher.getArg(1, ctx);
            JSONObject cellInfoJE = (JSONObject) ValueConverter.valueToJson(cellInfoJS, null);
            ListComponent.VisibleCellInfo cellInfo = new ListComponent.VisibleCellInfo();
            cellInfo.firstPosition = cellInfoJE.optInt("sectionIndex", -1);
            cellInfo.lastPosition = cellInfoJE.optInt("cellIndex", -1);
            boolean smoothScroll = argNum < 3 ? false : OpDispatcher.getArg(2, ctx).toBoolean();
            int offsetValue = 0;
            if (argNum >= 4) {
                double offsetDp = OpDispatcher.getArg(3, ctx).toDouble();
                offsetValue = RpDpParser.toPixels(offsetDp, ctx.getHost());
            }
            // The offset follows the same rules as scrollToAnchor: script units are converted to
            // pixels, negated, and left at 0 when argument 3 is absent.
            list.scrollToCell(cellInfo, smoothScroll, -offsetValue);
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Copies a cell node's attributes into CellData. spanSize is set only when positive, so 0 or
     * negative leaves the CellData default.
     */
    private static void fillCellData(Node node, CellData data, String type) {
        // The CellData keeps a reference to the node itself as well as the fields copied from the
        // node's attribute model.
        data.setNode(node);
        data.setCellId(node.getAttributeModel().cellId);
        data.setPropsNode(node.getAttributeModel().propsNode);
        data.setEventsNode(node.getAttributeModel().eventsNode);
        data.setScriptName(node.getAttributeModel().scriptName);
        // The template name comes from the caller, and every caller passes the list node's
        // templateName, not a value taken from the cell node.
        data.setTemplateName(type);
        if (node.getAttributeModel().spanSize > 0)
            data.setSpanSize(node.getAttributeModel().spanSize);
    }
}
