/*
 * Bridges script-side list DOM calls onto native list components: each public static method
 * receives the VM state plus an argument array whose first entry is the target object. Each method
 * checks the target's runtime type and reads its remaining arguments positionally. It then
 * forwards to ListViewCallback, Node, HListComponent or RecylerHListComponent and returns a VM
 * value, usually undefined. Node element edits either go through NodeOps when
 * LegoAbFlags.isUseNewOpFunction7000() is on, or change the node's element list and the
 * BaseCellAdapter in node.tag directly. Lengths, offsets and positions from scripts are turned
 * into pixels by RpDpParser, and list scroll offsets are negated.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.valdanor.pinduoduo.lego.v8.component.HListComponent;
import com.valdanor.pinduoduo.lego.v8.component.RecylerHListComponent;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.list.BaseCellAdapter;
import com.valdanor.pinduoduo.lego.v8.list.CellData;
import com.valdanor.pinduoduo.lego.v8.list.LegoListAdapter;
import com.valdanor.pinduoduo.lego.v8.list.ListViewCallback;
import com.valdanor.pinduoduo.lego.v8.style.RpDpParser;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.core.ExpressionEvaluator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;
import xmg.mobilebase.lego.c_m2.ValueConverter;
import xmg.mobilebase.lego.ops.NodeOps;

public class ListDomBindings {
    /**
     * Expects args[0] to be a ListViewCallback and args[1] the node; with fewer than two args, or
     * any other target, it does nothing and returns undefined.
     */
    public static VMTValue appendCell(VMState state, VMTValue[] args) {
        if (args.length < 2) {
            return VMTValue.undefined(state);
        }
        VMTValue thisArg = args[0];
        VMTValue valueArg = args[1];
        // Only the target is type-checked here; the value is cast straight to Node, so it must be
        // a Node or null, or the cast throws.
        if (thisArg.getObject(state) instanceof ListViewCallback) {
            ((ListViewCallback) thisArg.getObject(state)).setRootNode((Node) valueArg.getObject(state));
        }
        // Every path returns undefined, so scripts cannot tell whether the node was applied.
        return VMTValue.undefined(state);
    }


    /**
     * Takes (list, index, node) and forwards to replaceNode at the given index, unlike
     * insertCellAlt, which calls insertNode with the same arguments.
     */
    public static VMTValue insertCell(VMState state, VMTValue[] args) {
        if (args.length < 3) {
            return VMTValue.undefined(state);
        }
        VMTValue thisArg = args[0];
        VMTValue indexArg = args[1];
        VMTValue valueArg = args[2];
        // Both the target and the value are type-checked, so a non-Node value is ignored silently
        // rather than failing a cast.
        if (thisArg.getObject(state) instanceof ListViewCallback && valueArg.getObject(state) instanceof Node) {
            ((ListViewCallback) thisArg.getObject(state)).replaceNode(indexArg.asInt(), (Node) valueArg.getObject(state));
        }
        return VMTValue.undefined(state);

    }


    /**
     * Same argument layout and checks as insertCell, but forwards to insertNode at
     * indexArg.asInt().
     */
    public static VMTValue insertCellAlt(VMState state, VMTValue[] args) {
        if (args.length < 3) {
            return VMTValue.undefined(state);
        }
        VMTValue thisArg = args[0];
        VMTValue indexArg = args[1];
        VMTValue valueArg = args[2];

        if (thisArg.getObject(state) instanceof ListViewCallback && valueArg.getObject(state) instanceof Node) {
            ((ListViewCallback) thisArg.getObject(state)).insertNode(indexArg.asInt(), (Node) valueArg.getObject(state));
        }
        return VMTValue.undefined(state);
    }


    /**
     * Takes (list, index) and forwards the index to removeNode; range handling is left to the
     * callback.
     */
    public static VMTValue removeCell(VMState state, VMTValue[] args) {
        if (args.length < 2) {
            return VMTValue.undefined(state);
        }
        VMTValue thisArg = args[0];
        VMTValue indexArg = args[1];

        if (thisArg.getObject(state) instanceof ListViewCallback) {
            ((ListViewCallback) thisArg.getObject(state)).removeNode(indexArg.asInt());
        }
        return VMTValue.undefined(state);
    }

    /**
     * Returns the callback's node at args[1] wrapped as a VM object, or undefined when the target
     * is not a ListViewCallback or no node is returned.
     */
    public static VMTValue getCell(VMState state, VMTValue[] args) {
        if (args.length < 2) {
            return VMTValue.undefined(state);
        }
        VMTValue thisArg = args[0];
        VMTValue indexArg = args[1];

        if (thisArg.getObject(state) instanceof ListViewCallback) {
            Node ret = ((ListViewCallback) thisArg.getObject(state)).getNode(indexArg.asInt());
            if (ret == null) {
                return VMTValue.undefined(state);
            } else {
                return VMTValue.fromJavaObject(state, ret);
            }
        }

        return VMTValue.undefined(state);
    }


    /**
     * Appends an array of nodes to a list node's children, args being (listNode, nodesArray); a
     * missing array (getArray null) leaves everything unchanged.
     */
    public static VMTValue appendElements(VMState state, VMTValue[] args) {
        if (args.length < 2) {
            return VMTValue.undefined(state);
        }
        VMTValue thisArg = args[0];
        VMTValue valueArg = args[1];

        if (thisArg.getObject(state) instanceof Node) {
            Node thisNode = (Node) thisArg.getObject(state);

            // getArray(state) is called again on each access below; the checks assume it returns
            // the same array each time.
            if (valueArg.getArray(state) != null) {
                int size = valueArg.getArray(state).length;
                List<Node> nodesToAppend = new ArrayList<>(size);
                // The flag is read on every call, so the NodeOps path or the direct
                // element-and-adapter path is chosen per call, not fixed once.
                if (LegoAbFlags.isUseNewOpFunction7000()) {
                    // On this path entries are cast to Node without a type check, so every array
                    // item must be a Node or null.
                    for (int i = 0; i < size; i++) {
                        nodesToAppend.add((Node) valueArg.getArray(state)[i].getObject(state));
                    }
                    NodeOps.appendNodes(thisNode, nodesToAppend);
                    return VMTValue.undefined(state);
                }

                // Builds one CellData per appended node so the adapter's cell list grows in step
                // with the node's element list.
                List<CellData> cellsToAppend = new ArrayList<>();
                for (int i = 0; i < valueArg.getArray(state).length; i++) {
                    VMTValue val = valueArg.getArray(state)[i];
                    CellData d = new CellData();
                    cellsToAppend.add(d);
                    // The template name always comes from the parent list node, not from the child
                    // being appended.
                    bindCellAttributes((Node) val.getObject(state), d, thisNode.getAttributeModel().templateName);
                    nodesToAppend.add((Node) val.getObject(state));
                }
                // Elements are extended before the adapter is told, so positions in the element
                // list and the adapter match when notifyDataSetChanged redraws.
                List<Node> old = thisNode.getElements();
                old.addAll(nodesToAppend);

                // node.tag is assumed to hold the list's BaseCellAdapter when it is set; without
                // one, only the element list changes and nothing is redrawn here.
                BaseCellAdapter adapter = thisNode.tag != null ? (BaseCellAdapter) thisNode.tag : null;
                if (adapter != null) {
                    adapter.addCells(cellsToAppend);
                    adapter.notifyDataSetChanged();
                }
            }
        }
        return VMTValue.undefined(state);
    }


    /**
     * Inserts an array of nodes into a list node at an index, args being (listNode, index,
     * nodesArray[, scrollToPosition]), with scrollToPosition defaulting to false.
     */
    public static VMTValue insertElements(VMState state, VMTValue[] args) {
        if (args.length < 3) {
            return VMTValue.undefined(state);
        }
        VMTValue thisArg = args[0];

        if (thisArg.getObject(state) instanceof Node) {
            Node thisNode = (Node) thisArg.getObject(state);

            VMTValue valueArg = args[2];
            // An index past the end is clamped to the current element count, e.g. index 9 with 5
            // elements becomes 5, which makes the insert an append; only the upper end is clamped.
            int index = args[1].asInt();
            int size = thisNode.getElements().size();
            if (index > size) {
                index = size;
            }
            if (valueArg.getArray(state) != null) {
                int len = valueArg.getArray(state).length;
                List<CellData> cellsToAppend = new ArrayList<>();
                List<Node> nodesToAppend = new ArrayList<>(len);
                // The new path forwards the clamped index, the nodes and the scroll flag to
                // NodeOps.insertNodes and skips all adapter work below.
                if (LegoAbFlags.isUseNewOpFunction7000()) {
                    for (int i = 0; i < len; i++) {
                        nodesToAppend.add((Node) valueArg.getArray(state)[i].getObject(state));
                    }
                    final int finalIndex = index;
                    final boolean scrollToPosition = args.length >= 4 ? args[3].asBoolean() : false;
                    NodeOps.insertNodes(thisNode, finalIndex, nodesToAppend, scrollToPosition);
                    return VMTValue.undefined(state);
                }

                // Each array item adds a CellData to cellsToAppend, Node or not, but only Node
                // items are bound and added to nodesToAppend, so cellsToAppend.size() equals the
                // array length.
                for (int i = 0; i < valueArg.getArray(state).length; i++) {
                    VMTValue val = valueArg.getArray(state)[i];
                    CellData d = new CellData();
                    if (val instanceof VMTValue) {
                        if (val.getObject(state) instanceof Node) {
                            bindCellAttributes((Node) val.getObject(state), d, thisNode.getAttributeModel().templateName);
                            nodesToAppend.add((Node) val.getObject(state));
                        }
                    }

                    cellsToAppend.add(d);
                }
                // List.addAll(index, ...) shifts the existing elements at and after index to the
                // right, matching insertCells on the adapter below.
                List<Node> old = thisNode.getElements();
                old.addAll(index, nodesToAppend);

                BaseCellAdapter adapter = thisNode.tag != null ? (BaseCellAdapter) thisNode.tag : null;
                final int finalIndex1 = index;
                if (adapter != null) {
                    adapter.insertCells(finalIndex1, cellsToAppend);
                    // When scrolling is requested, the view is re-anchored so the content visible
                    // before the insert stays in place after the new cells are added above it.
                    boolean scrollToPosition = args.length >= 4 ? args[3].asBoolean() : false;
                    if (scrollToPosition) {
                        RecyclerView recyclerView = adapter.getRecyclerView();
                        int scrollToOffset = 0;
                        int curOffset = 0;
                        if (recyclerView != null) {
                            RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                            if (rvAdapter instanceof LegoListAdapter) {
                                // Converts the index local to this adapter into a position in the
                                // whole RecyclerView by adding the item counts of every
                                // sub-adapter that comes before it.
                                int itemsBefore = 0;
                                // Example: sub-adapters with 3 and 5 items, then this adapter, and
                                // an insert at index 2 give itemsBefore = 3 + 5 + 2 = 10; if this
                                // adapter is never found, the sum is the total item count.
                                for (int cellIndex = 0; cellIndex < ((LegoListAdapter) rvAdapter).getAdaptersCount(); cellIndex++) {
                                    DelegateAdapter.Adapter tmpAdapter = ((LegoListAdapter) rvAdapter).findAdapterByIndex(cellIndex);
                                    if (tmpAdapter == adapter) {
                                        itemsBefore += finalIndex1;
                                        break;
                                    } else {
                                        itemsBefore += tmpAdapter.getItemCount();
                                    }
                                }
                                // Without a LegoListAdapter this stays 0, so the anchor is the
                                // first global position.
                                scrollToOffset = itemsBefore;
                            }
                            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                            if (layoutManager != null) {
                                // The top of the view now at the insert position is read before
                                // the data change, so it reflects where that item sits on screen
                                // before the update.
                                View view = layoutManager.findViewByPosition(scrollToOffset);
                                if (view != null) {
                                    curOffset = view.getTop();
                                }
                            }
                        }

                        // Notifying first lets the layout manager see the new item count before
                        // the scroll is applied.
                        adapter.notifyDataSetChanged();
                        if (recyclerView != null) {
                            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                            // Scrolls to the old anchor shifted by the number of inserted cells,
                            // with the old top offset; e.g. anchor 10 with 4 cells goes to
                            // position 14 at the same pixel offset, keeping the previous content
                            // still. Only a VirtualLayoutManager gets this correction.
                            if (layoutManager instanceof VirtualLayoutManager) {
                                ((VirtualLayoutManager) layoutManager)
                                        .scrollToPositionWithOffset(scrollToOffset + cellsToAppend.size(), curOffset);
                            }
                        }
                    } else {
                        // Without the scroll flag, the list just redraws and keeps whatever scroll
                        // position the RecyclerView chooses.
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

        return VMTValue.undefined(state);
    }


    /**
     * Replaces one child of a list node, args being (listNode, index, node); an index at or beyond
     * the element count returns without any change.
     */
    public static VMTValue replaceElement(VMState state, VMTValue[] args) {
        if (args.length < 3) {
            return VMTValue.undefined(state);
        }
        VMTValue thisArg = args[0];

        if (thisArg.getObject(state) instanceof Node) {
            Node thisNode = (Node) thisArg.getObject(state);

            int index = args[1].asInt();
            if (index >= thisNode.getElements().size()) {
                return VMTValue.undefined(state);
            }
            VMTValue valueArg = args[2];

            // A value that is not a Node is ignored, leaving both the element list and the adapter
            // as they were.
            if (valueArg.getObject(state) instanceof Node) {
                Node newNode = (Node) valueArg.getObject(state);

                if (LegoAbFlags.isUseNewOpFunction7000()) {
                    NodeOps.replaceNode(thisNode, index, newNode);
                    return VMTValue.undefined(state);
                }

                // set keeps the element count the same, so no other positions shift.
                thisNode.getElements().set(index, newNode);

                BaseCellAdapter adapter = thisNode.tag != null ? (BaseCellAdapter) thisNode.tag : null;
                List<CellData> cellsToAppend = new ArrayList<>();
                CellData d = new CellData();
                // The CellData is built even when there is no adapter; it is only used if node.tag
                // holds one.
                bindCellAttributes(newNode, d, thisNode.getAttributeModel().templateName);
                cellsToAppend.add(d);
                if (adapter != null) {
                    // Removing and then inserting one cell at the same index keeps the adapter's
                    // cell count and order matching the element list.
                    adapter.removeCell(index);
                    adapter.insertCells(index, cellsToAppend);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        return VMTValue.undefined(state);
    }


    /**
     * Removes one child of a list node at args[1]; an index at or beyond the element count returns
     * without any change.
     */
    public static VMTValue removeElement(VMState state, VMTValue[] args) {
        if (args.length < 2) {
            return VMTValue.undefined(state);
        }
        VMTValue thisArg = args[0];

        if (thisArg.getObject(state) instanceof Node) {
            Node thisNode = (Node) thisArg.getObject(state);

            int index = args[1].asInt();
            if (index >= thisNode.getElements().size()) {
                return VMTValue.undefined(state);
            }
            if (LegoAbFlags.isUseNewOpFunction7000()) {
                NodeOps.removeNode(thisNode, index);
                return VMTValue.undefined(state);
            }

            // remove is called with an int, so it removes by position, not by object; later
            // elements shift left by one, as does the adapter below.
            thisNode.getElements().remove(index);
            BaseCellAdapter adapter = thisNode.tag != null ? (BaseCellAdapter) thisNode.tag : null;
            if (adapter != null) {
                adapter.removeCell(index);
                adapter.notifyDataSetChanged();
            }


        }
        return VMTValue.undefined(state);
    }

    /**
     * Scroll the list to the provided y
     */
    public static VMTValue scrollListByY(VMState state, VMTValue[] args) {
        // args[1] must convert to a JSONObject with an optional numeric "y"; anything other than a
        // JSONObject fails the cast, and a missing or non-numeric y does nothing.
        if (args.length < 2) {
            return VMTValue.undefined(state);
        }

        VMTValue thisArg = args[0];

        if (thisArg.getObject(state) instanceof ListViewCallback) {
            ListViewCallback target = (ListViewCallback) thisArg.getObject(state);

            JSONObject optionJson = (JSONObject) ValueConverter.toJava(state, args[1]);

            if (optionJson.opt("y") instanceof Number) {
                // y is given in script units, turned into pixels for the current context and
                // negated before being passed as the top offset; behavior "smooth" asks for an
                // animated scroll, and any other value asks for a direct jump.
                float y = ((Number) optionJson.opt("y")).floatValue();
                target.scrollToTopOffset(-RpDpParser.toPixels(y, state.getContext()),
                        "smooth".equals(optionJson.optString("behavior")));
            }
        }

        return VMTValue.undefined(state);
    }


    /**
     * Args are (list, anchor[, smooth[, offset]]): smooth defaults to false, and offset defaults
     * to 0 and is otherwise turned into pixels and negated.
     */
    public static VMTValue scrollToIndexWithOffset(VMState state, VMTValue[] args) {
        int len = args.length;
        if (len < 2) {
            return VMTValue.undefined(state);
        }

        VMTValue thisArg = args[0];
        if (thisArg.getObject(state) instanceof ListViewCallback) {
            ListViewCallback target = (ListViewCallback) thisArg.getObject(state);
            // The anchor is passed as a string from args[1].asString(), so numeric anchors arrive
            // in their string form.
            target.scrollToAnchor(args[1].asString(), len < 3 ? false : args[2].asBoolean(),
                    -(len < 4 ? 0 : RpDpParser.toPixels(args[3].asDouble(), state.getContext())));
        }

        return VMTValue.undefined(state);
    }

    /**
     * Always returns a VM array: it is empty when args is null or empty or the target is not a
     * ListViewCallback.
     */
    public static VMTValue getVisibleCells(VMState state, VMTValue[] args) {
        JSONArray retArray = new JSONArray();
        if (args != null && args.length > 0) {
            VMTValue thisArg = args[0];
            Object thisObj = thisArg.getObject(state);
            if (thisObj instanceof ListViewCallback) {
                ListViewCallback target = (ListViewCallback) thisObj;
                List<ListViewCallback.VisibleCellInfo> list = target.getVisibleCells();
                for (ListViewCallback.VisibleCellInfo info : list) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // Each info's firstPosition goes out as "sectionIndex" and its
                        // lastPosition as "cellIndex", the same keys scrollToCell reads back into
                        // a VisibleCellInfo.
                        jsonObject.put("sectionIndex", info.firstPosition);
                        jsonObject.put("cellIndex", info.lastPosition);
                    } catch (JSONException ignore) {
                    }
                    retArray.put(jsonObject);
                }
            }
        }


        return ValueConverter.fromJava(state, retArray);
    }

    /**
     * Splices cells of a horizontal list, args being (component, deleteCount[, insertCount[,
     * items[, options]]]), and returns the nodes the component reports as deleted as a VM array.
     */
    public static VMTValue spliceCellHorizontal(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        if (args == null) {
            context.getLogger().e("CM2LegoList", "HorizontalListDOMElement_spliceCell args is null");
            return VMTValue.undefined(state);
        }
        int len = args.length;
        if (len < 2) {
            return VMTValue.undefined(state);
        }

        Object thisComponent = args[0].getObject(state);

        if (!(thisComponent instanceof HListComponent)) {
            return VMTValue.undefined(state);
        }

        HListComponent horizontalListComponent = (HListComponent) thisComponent;
        int deleteCount = args[1].asInt();
        // When insertCount is absent it defaults to Integer.MAX_VALUE; its meaning is left to
        // HListComponent.updateCells.
        int insertCount = (len > 2) ? args[2].asInt() : Integer.MAX_VALUE;

        List<Node> elements = new ArrayList<>();
        // Items that are not Nodes are dropped, so the list passed on may be shorter than the
        // script array.
        if (len > 3) {
            VMTValue itemsArrayValue = args[3];
            if (itemsArrayValue != null && itemsArrayValue.getArray(state) != null) {
                for (int index = 0; index < itemsArrayValue.size(state); index++) {
                    VMTValue item = itemsArrayValue.getArray(state)[index];
                    if (item.getObject(state) instanceof Node) {
                        elements.add((Node) item.getObject(state));
                    }
                }
            }
        }

        boolean enableRefresh = false;
        if (len > 4) {
            Object options = ValueConverter.toJava(state, args[4]);
            if (options instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) options;
                enableRefresh = jsonObject.optBoolean("enable");
            } else {
                // A non-object options value falls back to optBoolean on an empty JSONObject,
                // which is false, so refresh stays off.
                enableRefresh = new JSONObject().optBoolean("enable");
            }
        }

        // The returned list's entries are each wrapped as VM objects in order, so scripts receive
        // the deleted nodes in the component's order.
        List<Node> deletedNodes = horizontalListComponent.updateCells(deleteCount, insertCount, elements, enableRefresh);
        VMTValue[] deletedValuesArray = new VMTValue[deletedNodes.size()];
        for (int i = 0; i < deletedNodes.size(); i++) {
            deletedValuesArray[i] = VMTValue.fromJavaObject(state, deletedNodes.get(i));
        }

        return VMTValue.fromArray(state, deletedValuesArray);
    }

    /**
     * Scrolls a horizontal list, args being (component, {x, behavior}); a script engine is
     * required before anything else is read, and the call is logged and ignored without one.
     */
    public static VMTValue scrollHorizontalTo(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        if (args == null) {
            context.getLogger().e("CM2LegoList", "HorizontalListDOMElement_scrollTo args is null");
            return VMTValue.undefined(state);
        }
        ExpressionEvaluator evaluator = context.getScriptEngine();
        if (evaluator == null) {
            context.getLogger().e("CM2LegoList", "HorizontalListDOMElement_scrollTo expression is null");
            return VMTValue.undefined(state);
        }
        // The expression context's host, not state.getContext(), is what the pixel conversion
        // below uses.
        ExpressionContext exp = evaluator.state;

        if (args.length < 2) {
            return VMTValue.undefined(state);
        }

        VMTValue thisArg = args[0];

        if (thisArg.getObject(state) instanceof HListComponent) {
            HListComponent thisTarget = (HListComponent) thisArg.getObject(state);
            Object param = ValueConverter.toJava(state, args[1]);
            if (!(param instanceof JSONObject)) {
                return VMTValue.undefined(state);
            }
            JSONObject optionJson = (JSONObject) param;

            // Only the "x" key is read; a missing or non-numeric x does nothing, and the value is
            // turned into pixels and negated before scrollToOffset.
            if (optionJson.opt("x") instanceof Number) {
                float y = ((Number) optionJson.opt("x")).floatValue();
                thisTarget.scrollToOffset(-RpDpParser.toPixels(y, exp.getHost()),
                        "smooth".equals(optionJson.optString("behavior")));
            }
        }
        return VMTValue.undefined(state);
    }

    /**
     * Counterpart of spliceCellHorizontal for the recycler-based horizontal list, but args[3] is a
     * count of items to insert rather than a node array.
     */
    public static VMTValue spliceRecyclerCell(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        context.getLogger().infoFormat("CM2LegoList", 151101, "RecylerHorizontalListDOMElement_spliceCell");
        if (args == null) {
            context.getLogger().e("CM2LegoList", "RecylerHorizontalListDOMElement_spliceCell args is null");
            return VMTValue.undefined(state);
        }
        int len = args.length;
        if (len < 2) {
            return VMTValue.undefined(state);
        }

        Object thisComponent = args[0].getObject(state);

        if (!(thisComponent instanceof RecylerHListComponent)) {
            return VMTValue.undefined(state);
        }

        RecylerHListComponent recyclerHListComponent = (RecylerHListComponent) thisComponent;
        int deleteCount = args[1].asInt();
        // insertCount defaults to Integer.MAX_VALUE and insertItemCount to 0 when absent.
        int insertCount = (len > 2) ? args[2].asInt() : Integer.MAX_VALUE;
        int insertItemCount = len > 3 ? args[3].asInt() : 0;
        boolean enableRefresh = false;
        // Options are read the same way as in spliceCellHorizontal: only "enable" on a JSONObject
        // can turn refresh on.
        if (len > 4) {
            Object options = ValueConverter.toJava(state, args[4]);
            if (options instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) options;
                enableRefresh = jsonObject.optBoolean("enable");
            } else {
                enableRefresh = new JSONObject().optBoolean("enable");
            }
        }
        List<Node> deletedNodes = recyclerHListComponent.updateItems(deleteCount, insertCount, insertItemCount, enableRefresh);
        VMTValue[] deletedValuesArray = new VMTValue[deletedNodes.size()];
        for (int i = 0; i < deletedNodes.size(); i++) {
            deletedValuesArray[i] = VMTValue.fromJavaObject(state, deletedNodes.get(i));
        }

        return VMTValue.fromArray(state, deletedValuesArray);
    }

    /**
     * Same argument checks and "x" handling as scrollHorizontalTo, but the negated pixel value
     * goes to scrollByOffset on the recycler-based component.
     */
    public static VMTValue scrollRecyclerTo(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        context.getLogger().infoFormat("CM2LegoList", 151103, "RecylerHorizontalListDOMElement_scrollTo");
        if (args == null) {
            context.getLogger().e("CM2LegoList", "RecylerHorizontalListDOMElement_scrollTo args is null");
            return VMTValue.undefined(state);
        }
        ExpressionEvaluator evaluator = context.getScriptEngine();
        if (evaluator == null) {
            context.getLogger().e("CM2LegoList", "RecylerHorizontalListDOMElement_scrollTo expression is null");
            return VMTValue.undefined(state);
        }
        ExpressionContext exp = evaluator.state;
        if (args.length < 2) {
            return VMTValue.undefined(state);
        }

        VMTValue thisArg = args[0];

        if (thisArg.getObject(state) instanceof RecylerHListComponent) {
            RecylerHListComponent thisTarget = (RecylerHListComponent) thisArg.getObject(state);
            Object param = ValueConverter.toJava(state, args[1]);
            if (!(param instanceof JSONObject)) {
                return VMTValue.undefined(state);
            }
            JSONObject optionJson = (JSONObject) param;

            if (optionJson.opt("x") instanceof Number) {
                float y = ((Number) optionJson.opt("x")).floatValue();
                thisTarget.scrollByOffset(-RpDpParser.toPixels(y, exp.getHost()),
                        "smooth".equals(optionJson.optString("behavior")));
            }
        }
        return VMTValue.undefined(state);
    }

    /**
     * Args are (list, {sectionIndex, cellIndex}[, smooth[, offset]]); args[1] must convert to a
     * JSONObject, or the cast fails.
     */
    public static VMTValue scrollToCell(VMState state, VMTValue[] args) {
        int len = ValueConverter.lengthOf(args);
        if (len < 2) {
            return VMTValue.undefined(state);
        }

        VMTValue thisArg = args[0];
        if (thisArg.getObject(state) instanceof ListViewCallback) {
            ListViewCallback target = (ListViewCallback) thisArg.getObject(state);

            JSONObject optionJson = (JSONObject) ValueConverter.toJava(state, args[1]);
            ListViewCallback.VisibleCellInfo info = new ListViewCallback.VisibleCellInfo();
            // A missing key becomes -1, so a call with only sectionIndex passes cellIndex -1; how
            // -1 is treated is up to the callback.
            info.firstPosition = optionJson.optInt("sectionIndex", -1);
            info.lastPosition = optionJson.optInt("cellIndex", -1);

            // The smooth flag defaults to false, and the offset defaults to 0 and is otherwise
            // turned into pixels and negated, as in scrollToIndexWithOffset.
            target.notifyCellChanged(info, len < 3 ? false : args[2].asBoolean(),
                    -(len < 4 ? 0 : RpDpParser.toPixels(args[3].asDouble(), state.getContext())));
        }

        return VMTValue.undefined(state);
    }


    /**
     * Needs all three args (component, distance, animated); with fewer, nothing happens.
     */
    public static VMTValue scrollRecyclerBy(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        context.getLogger().infoFormat("CM2LegoList", 151102, "RecylerHorizontalListDOMElement_scrollBy");

        int len = ValueConverter.lengthOf(args);
        if (len < 3) {
            return VMTValue.undefined(state);
        }

        VMTValue thisArg = args[0];
        if (thisArg.getObject(state) instanceof RecylerHListComponent) {
            RecylerHListComponent target = (RecylerHListComponent) thisArg.getObject(state);
            // Unlike the other scroll methods, the distance is turned into pixels but not negated
            // before scrollTo.
            target.scrollTo(RpDpParser.toPixels(args[1].asDouble(), context), args[2].asBoolean());
        }

        return VMTValue.undefined(state);
    }


    /**
     * Returns the visible indexes of either horizontal list type as a VM array, empty when there
     * are no args or the target is neither type.
     */
    public static VMTValue getVisibleIndexes(VMState state, VMTValue[] args) {
        JSONArray jsonArray = new JSONArray();
        int len = ValueConverter.lengthOf(args);
        if (len == 0) {
            return ValueConverter.fromJava(state, jsonArray);
        }
        VMTValue thisArg = args[0];
        if (thisArg.getObject(state) instanceof RecylerHListComponent || thisArg.getObject(state) instanceof HListComponent) {
            // The recycler-based component reports through getVisibleCells3, the other through
            // getVisibleCells; both yield integer lists copied in order.
            List<Integer> list = thisArg.getObject(state) instanceof RecylerHListComponent ? ((RecylerHListComponent) thisArg.getObject(state)).getVisibleCells3() : ((HListComponent) thisArg.getObject(state)).getVisibleCells();
            for (Integer integer : list) {
                jsonArray.put(integer);
            }
        }

        return ValueConverter.fromJava(state, jsonArray);
    }

    /**
     * Args are (component, {position, offsetX}[, scrollToEnd[, duration]]); args[1] must convert
     * to a JSONObject, or the cast fails.
     */
    public static VMTValue scrollHorizontalToPosition(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        context.getLogger().i("CM2LegoList", "HorizontalListDOMElement_scrollToPositionWithOffset");

        int len = ValueConverter.lengthOf(args);
        if (len < 2) {
            return VMTValue.undefined(state);
        }

        VMTValue thisArg = args[0];
        if (thisArg.getObject(state) instanceof HListComponent) {
            HListComponent thisTarget = (HListComponent) thisArg.getObject(state);
            JSONObject optionJson = (JSONObject) ValueConverter.toJava(state, args[1]);
            Object index = optionJson.opt("position");
            Object offset = optionJson.opt("offsetX");
            boolean scrollToEnd = false;
            if (len >= 3) {
                scrollToEnd = args[2].asBoolean();
            }
            // A duration of -1 stands for none given; any value from args[3] is passed through
            // unchanged.
            float duration = -1;
            if (len >= 4) {
                duration = args[3].asFloat();
            }
            // Both position and offsetX must be numbers, or the call does nothing; e.g. offsetX
            // 10.6 converts to a float pixel value, which the int cast then truncates toward zero.
            if (index instanceof Number && offset instanceof Number) {
                thisTarget.scrollToPosition(((Number) index).intValue(),
                        (int) RpDpParser.toPixelFloat(((Number) offset).floatValue(), context),
                        scrollToEnd, duration);
            }
        }

        return VMTValue.undefined(state);
    }

    /**
     * Same argument layout and rules as scrollHorizontalToPosition, applied to the recycler-based
     * horizontal component.
     */
    public static VMTValue scrollRecyclerToPosition(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        context.getLogger().i("CM2LegoList", "RecylerHorizontalListDOMElement_scrollToPositionWithOffset");

        int len = ValueConverter.lengthOf(args);
        if (len < 2) {
            return VMTValue.undefined(state);
        }

        VMTValue thisArg = args[0];
        if (thisArg.getObject(state) instanceof RecylerHListComponent) {
            RecylerHListComponent thisTarget = (RecylerHListComponent) thisArg.getObject(state);
            JSONObject optionJson = (JSONObject) ValueConverter.toJava(state, args[1]);
            Object index = optionJson.opt("position");
            Object offset = optionJson.opt("offsetX");
            boolean scrollToEnd = false;
            if (len >= 3) {
                scrollToEnd = args[2].asBoolean();
            }
            float duration = -1;
            if (len >= 4) {
                duration = args[3].asFloat();
            }
            if (index instanceof Number && offset instanceof Number) {
                thisTarget.scrollToPosition(((Number) index).intValue(),
                        (int) RpDpParser.toPixelFloat(((Number) offset).floatValue(), context),
                        scrollToEnd, duration);
            }
        }
        return VMTValue.undefined(state);
    }

    /**
     * Vertical counterpart of the position scrolls: it reads "offsetY" instead of "offsetX" and
     * calls scrollToOffset on a ListViewCallback, with the offset not negated.
     */
    public static VMTValue scrollListToPosition(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        context.getLogger().i("CM2LegoList", "ListDOMElement_scrollToPositionWithOffset");

        int len = ValueConverter.lengthOf(args);
        if (len < 2) {
            return VMTValue.undefined(state);
        }

        VMTValue thisArg = args[0];
        if (thisArg.getObject(state) instanceof ListViewCallback) {
            ListViewCallback target = (ListViewCallback) thisArg.getObject(state);
            JSONObject optionJson = (JSONObject) ValueConverter.toJava(state, args[1]);
            Object index = optionJson.opt("position");
            Object offset = optionJson.opt("offsetY");
            boolean scrollToEnd = false;
            if (len >= 3) {
                scrollToEnd = args[2].asBoolean();
            }
            float duration = -1;
            if (len >= 4) {
                duration = args[3].asFloat();
            }
            if (index instanceof Number && offset instanceof Number) {
                target.scrollToOffset(((Number) index).intValue(),
                        (int) RpDpParser.toPixelFloat(((Number) offset).floatValue(), context),
                        scrollToEnd, duration);
            }
        }
        return VMTValue.undefined(state);
    }

    /**
     * Fills a CellData from a node's attribute model so an adapter cell mirrors the node; used
     * only by the direct path when NodeOps is not in use.
     */
    private static void bindCellAttributes(Node node, CellData cellData, String defaultTemplateName) {
        cellData.setNode(node);
        cellData.setCellId(node.getAttributeModel().cellId);
        cellData.setPropsNode(node.getAttributeModel().propsNode);
        cellData.setEventsNode(node.getAttributeModel().eventsNode);
        cellData.setScriptName(node.getAttributeModel().scriptName);
        // The template name is the parent list's, passed in, so every cell added in one call
        // shares it.
        cellData.setTemplateName(defaultTemplateName);
        // Only a positive spanSize is copied; 0 or a negative value leaves the CellData's own
        // default in place.
        if (node.getAttributeModel().spanSize > 0) {
            cellData.setSpanSize(node.getAttributeModel().spanSize);
        }
    }
}
