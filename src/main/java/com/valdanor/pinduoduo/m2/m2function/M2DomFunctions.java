package com.valdanor.pinduoduo.m2.m2function;

import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.convert.JsonValues;
import com.valdanor.el.v8.core.CallFrame;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.lego.app.LegoApp;
import com.valdanor.pinduoduo.lego.service.LegoDisplayConfig;
import com.valdanor.pinduoduo.lego.v8.attribute.LegoAttributes;
import com.valdanor.pinduoduo.lego.v8.component.LegoComponent;
import com.valdanor.pinduoduo.lego.v8.component.LegoContainer;
import com.valdanor.pinduoduo.lego.v8.dom.ComponentBuilder;
import com.valdanor.pinduoduo.lego.v8.dom.DefaultComponentBuilder;
import com.valdanor.pinduoduo.lego.v8.dom.LegoTree;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.utils.LegoDimenUtils;
import com.valdanor.pinduoduo.m2.runtime.M2Args;
import com.valdanor.pinduoduo.m2.runtime.M2Value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class M2DomFunctions {


    /**
     * Returns the component held at position pos, or null when args is null, pos is past the last
     * argument, or the value is not a LegoComponent; e.g. with 2 arguments, pos 2 fails 2 <= 1 and
     * gives null.
     */
    private static LegoComponent getElementArg(CallFrame args, int pos) {
        if (args != null && pos <= M2Args.count(args) - 1) {
            Object ele = M2Args.get(pos, args).object;
            if (ele instanceof LegoComponent) {
                return (LegoComponent) ele;
            }
        }
        return null;
    }

    /**
     * Builds a fresh component from a Node value using a builder bound to the given tree; any
     * non-Node value, or a null M2Value, yields null, which callers either skip or pass on as is.
     */
    private static LegoComponent toDomElement(LegoTree tree, M2Value eleVal) {
        if (eleVal != null && eleVal.object instanceof Node) {
            Node node = (Node) eleVal.object;
            ComponentBuilder builder = new DefaultComponentBuilder();
            builder.setTree(tree);
            return builder.build(node);
        }

        return null;
    }


    /**
     * Answers with a script array holding one wrapped value per child of argument 0, in list
     * order, or undefined when argument 0 is not a component.
     */
    public static void getChildren(CallFrame args) {
        LegoComponent lego = getElementArg(args, 0);
        if (lego != null) {
            List<LegoComponent> sub = lego.getChildList();
            // The array is sized from the list, and a null list gives an empty array through
            // SafeCalls.
            M2Value vs = M2Value.newArray(SafeCalls.size(sub), args);
            Iterator iterator = SafeCalls.iterator(sub);
            while (iterator.hasNext()) {
                LegoComponent legoComponent = (LegoComponent) iterator.next();
                vs.push((Object) new M2Value(legoComponent));
            }
            M2Args.returnValue(vs, args);
        } else {
            M2Args.returnUndefined(args);
        }
    }

    /**
     * The sibling, child and parent getters below share one shape: they hand the component's own
     * answer straight back, and give undefined only when argument 0 is not a component.
     */
    public static void getNextSibling(CallFrame args) {
        LegoComponent lego = getElementArg(args, 0);
        if (lego != null) {
            M2Args.returnValue(lego.getNextSibling(), args);
        } else {
            M2Args.returnUndefined(args);
        }
    }

    public static void getPreviousSibling(CallFrame args) {
        LegoComponent lego = getElementArg(args, 0);
        if (lego != null) {
            M2Args.returnValue(lego.getPreviousSibling(), args);
        } else {
            M2Args.returnUndefined(args);
        }
    }

    public static void getFirstChild(CallFrame args) {
        LegoComponent lego = getElementArg(args, 0);
        if (lego != null) {
            M2Args.returnValue(lego.getFirstChild(), args);
        } else {
            M2Args.returnUndefined(args);
        }
    }

    public static void getParent(CallFrame args) {
        LegoComponent lego = getElementArg(args, 0);
        if (lego != null) {
            M2Args.returnValue(lego.getParent(), args);
        } else {
            M2Args.returnUndefined(args);
        }
    }

    public static void getLastChild(CallFrame args) {
        LegoComponent lego = getElementArg(args, 0);
        if (lego != null) {
            M2Args.returnValue(lego.getLastChild(), args);
        } else {
            M2Args.returnUndefined(args);
        }
    }

    /**
     * A missing or non-component argument reads as not enabled, so the script always gets a
     * boolean.
     */
    public static void isEnabled(CallFrame args) {
        LegoComponent lego = getElementArg(args, 0);
        if (lego != null) {
            M2Args.returnValue(lego.isEnabled(), args);
        } else {
            M2Args.returnValue(false, args);
        }
    }

    /**
     * Argument 1 is built into a new component and inserted before the component in argument 2; if
     * argument 1 is not a Node, null is passed as the new child, and if argument 2 is absent or
     * not a component, null is passed as the reference.
     */
    public static void insertChild(CallFrame args, LegoTree tree) {
        LegoComponent lego = getElementArg(args, 0);
        LegoComponent refLego = getElementArg(args, 2);
        if (lego != null) {
            M2Args.returnValue(lego.insertBefore(toDomElement(tree, M2Args.get(1, args)), refLego), args);
        } else {
            M2Args.returnUndefined(args);
        }
    }

    public static void replaceWith(CallFrame args, LegoTree tree) {
        LegoComponent lego = getElementArg(args, 0);
        // The replacement is built before argument 0 is checked, so a Node in argument 1 is turned
        // into a component even when the call then returns undefined.
        LegoComponent referLego = toDomElement(tree, M2Args.get(1, args));
        if (lego != null) {
            M2Args.returnValue(lego.replaceWith(referLego), args);
        } else {
            M2Args.returnUndefined(args);
        }
    }

    /**
     * Every argument from index 1 on is built into a component, and those that are not Nodes are
     * dropped rather than failing the call; the result is always undefined.
     */
    public static void setChildren(CallFrame args, LegoTree tree) {
        LegoComponent lego = getElementArg(args, 0);
        if (lego != null) {
            List<LegoComponent> children = new ArrayList<>();
            for (int i = 1; i < M2Args.count(args); i++) {
                LegoComponent childLego = toDomElement(tree, M2Args.get(i, args));
                if (childLego != null) {
                    children.add(childLego);
                }
            }
            lego.setChildren(children);
        }
        M2Args.returnUndefined(args);
    }

    /**
     * Same collection of children as setChildren, but handed to setChildrenWithFlag with the flag
     * set to true.
     */
    public static void setChildrenWithFlag(CallFrame args, LegoTree tree) {
        LegoComponent lego = getElementArg(args, 0);
        if (lego != null) {
            List<LegoComponent> children = new ArrayList<>();
            for (int i = 1; i < M2Args.count(args); i++) {
                LegoComponent childLego = toDomElement(tree, M2Args.get(i, args));
                if (childLego != null) {
                    children.add(childLego);
                }
            }
            lego.setChildrenWithFlag(children, true);
        }
        M2Args.returnUndefined(args);
    }

    /**
     * Replaces argument 0 with the components built from arguments 1 onward, then splices the
     * matching Nodes into the parent's model in its place.
     */
    public static void replaceChildren(CallFrame args, LegoTree tree) {
        LegoComponent lego = getElementArg(args, 0);
        if (lego != null) {
            List<LegoComponent> children = new ArrayList<>();
            // The node and parent are read before replaceWithChildren runs, so the old node's
            // position in the parent model can still be found afterwards.
            Node node = lego.getNode();
            LegoComponent parent = lego.getParent();
            List<Node> nodes = new ArrayList<>();
            for (int i = 1; i < M2Args.count(args); i++) {
                M2Value childValue = M2Args.get(i, args);
                LegoComponent childLego = toDomElement(tree, childValue);
                if (childLego != null) {
                    children.add(childLego);
                }
                // Nodes are collected separately from the built components so that the model
                // receives exactly the Node arguments, in argument order.
                if (childValue != null && childValue.object instanceof Node) {
                    nodes.add((Node) childValue.object);
                }
            }
            lego.replaceWithChildren(children);
            if (parent != null) {
                Node parentNode = parent.getNode();
                // Splice example: parent elements [A, old, B] and nodes [X, Y] give index 1,
                // addAll makes [A, X, Y, old, B], and removing old leaves [A, X, Y, B]. If the old
                // node is not in the list, index is -1 and the model is left untouched.
                int index = parentNode.getElements().indexOf(node);
                if (index >= 0) {
                    parentNode.getElements().addAll(index, nodes);
                    parentNode.getElements().remove(node);
                }
            }
        }

        M2Args.returnUndefined(args);
    }

    /**
     * The component's index is turned into an int by SafeCalls.intValue and widened to long for
     * the script; a missing element answers 0.
     */
    public static void getNodeIndex(CallFrame args) {
        LegoComponent lego = getElementArg(args, 0);
        if (lego != null) {
            M2Args.returnValue((long) SafeCalls.intValue(lego.getIndex()), args);
        } else {
            M2Args.returnValue(0L, args);
        }
    }

    /**
     * Builds the same array of wrapped children as getChildren.
     */
    public static void getChildList(CallFrame args) {
        LegoComponent lego = getElementArg(args, 0);
        if (lego != null) {
            List<LegoComponent> sub = lego.getChildList();
            M2Value vs = M2Value.newArray(SafeCalls.size(sub), args);
            Iterator iterator = SafeCalls.iterator(sub);
            while (iterator.hasNext()) {
                LegoComponent legoComponent = (LegoComponent) iterator.next();
                vs.push((Object) new M2Value(legoComponent));
            }
            M2Args.returnValue(vs, args);
        } else {
            M2Args.returnUndefined(args);
        }
    }


    /**
     * Builds children from arguments 1 onward, skipping non-Nodes, and appends them after the
     * existing children; the result is always undefined.
     */
    public static void appendChildren(CallFrame args, LegoTree tree) {
        LegoComponent lego = getElementArg(args, 0);
        if (lego != null) {
            List<LegoComponent> children = new ArrayList<>();
            for (int i = 1; i < M2Args.count(args); i++) {
                LegoComponent childLego = toDomElement(tree, M2Args.get(i, args));
                if (childLego != null) {
                    children.add(childLego);
                }
            }
            lego.appendChildren(children);
        }
        M2Args.returnUndefined(args);
    }

    /**
     * Same collection as appendChildren, but the children go in front of the existing ones.
     */
    public static void prependChildren(CallFrame args, LegoTree tree) {
        LegoComponent lego = getElementArg(args, 0);
        if (lego != null) {
            List<LegoComponent> children = new ArrayList<>();
            for (int i = 1; i < M2Args.count(args); i++) {
                LegoComponent childLego = toDomElement(tree, M2Args.get(i, args));
                if (childLego != null) {
                    children.add(childLego);
                }
            }
            lego.prependChildren(children);
        }

        M2Args.returnUndefined(args);
    }

    /**
     * Undefined when argument 0 is not a component; otherwise the component's tag name as given.
     */
    public static void getTagName(CallFrame args) {
        LegoComponent lego = getElementArg(args, 0);
        if (lego != null) {
            M2Args.returnValue(lego.getTagName(), args);
        } else {
            M2Args.returnUndefined(args);
        }
    }

    public static void getParentElement(CallFrame args) {
        LegoComponent lego = getElementArg(args, 0);
        if (lego != null) {
            M2Args.returnValue(lego.getParentElement(), args);
        } else {
            M2Args.returnUndefined(args);
        }
    }


    /**
     * Answers a rect object with screen position and size of the component's view, all in
     * converted units, or undefined when argument 0 is not a component.
     */
    public static void getBoundingRect(CallFrame d, LegoTree tree) throws JSONException {
        if (M2Args.count(d) >= 1) {
            Object ele = M2Args.get(0, d).object;
            if (ele instanceof LegoComponent) {
                LegoComponent legoComponent = (LegoComponent) ele;
                View ui = legoComponent.getView();
                int[] positions = new int[2];
                // getLocationOnScreen fills positions with the view's x and y on the whole screen,
                // in pixels.
                ui.getLocationOnScreen(positions);
                //处理rect
                LegoDomRect domRect = new LegoDomRect();
                domRect.x = toPixelDouble(LegoApp.getInstance().getContext(), SafeCalls.get(positions, 0), tree);
                domRect.y = toPixelDouble(LegoApp.getInstance().getContext(), SafeCalls.get(positions, 1), tree);
                domRect.left = domRect.x;
                domRect.top = domRect.y;
                domRect.width = toPixelDouble(LegoApp.getInstance().getContext(), ui.getWidth(), tree);
                domRect.height = toPixelDouble(LegoApp.getInstance().getContext(), ui.getHeight(), tree);
                // Right and bottom are summed after conversion, so they share the converted unit;
                // e.g. left 10 and width 100 give right 110.
                domRect.right = domRect.left + domRect.width;
                domRect.bottom = domRect.top + domRect.height;
                // The rect goes through Gson to a JSON string and then a JSONObject so
                // JsonValues.fromJson can make a script object keyed by the SerializedName names.
                String json = new Gson().toJson(domRect);
                JSONObject object = new JSONObject(json);
                M2Args.returnValue(JsonValues.fromJson(object), d);
                return;
            }
        }
        M2Args.returnUndefined(d);
    }

    /**
     * Answers the parent of the component in argument 0, or undefined when argument 0 is not a
     * component.
     */
    public static void getOwnerDocument(CallFrame d) {
        if (M2Args.count(d) >= 1) {
            Object ele = M2Args.get(0, d).object;
            if (ele instanceof LegoComponent) {
                M2Args.returnValue(((LegoComponent) ele).getParent(), d);
                return;
            }
        }
        M2Args.returnUndefined(d);
    }

    /**
     * Converts a pixel value with LegoDimenUtils.pxToDp when the tree's config enables dp
     * conversion, else with the unscaled variant; when the tree has no display config, the scaled
     * conversion is used.
     */
    static int toPixelInt(Context context, int pixel, LegoTree tree) {
        boolean enableDp2Px = true;
        LegoDisplayConfig config = tree.getDisplayConfig();
        if (config != null) {
            enableDp2Px = config.enableDp2Px();
        }
        return enableDp2Px ? LegoDimenUtils.pxToDp(context, pixel) : LegoDimenUtils.pxToDpUnscaled(context, pixel);
    }

    /**
     * Same choice as toPixelInt, but through the double variants, so fractions are kept for the
     * bounding rect.
     */
    public static double toPixelDouble(Context context, int pixel, LegoTree tree) {
        boolean enableDp2Px = true;
        LegoDisplayConfig config = tree.getDisplayConfig();
        if (config != null) {
            enableDp2Px = config.enableDp2Px();
        }
        return enableDp2Px ? LegoDimenUtils.pxToDpDouble(context, pixel) : LegoDimenUtils.pxToDpUnscaledDouble(context, pixel);
    }

    /**
     * View.getTop is the view's top relative to its parent, so this answers a parent-relative
     * offset, converted and widened to long.
     */
    public static void getOffsetTop(CallFrame d, LegoTree tree) {
        if (M2Args.count(d) >= 1) {
            Object ele = M2Args.get(0, d).object;
            if (ele instanceof LegoComponent) {
                M2Args.returnValue((long) toPixelInt(LegoApp.getInstance().getContext(), ((LegoComponent) ele).getView().getTop(), tree), d);
                return;
            }
        }

        M2Args.returnUndefined(d);
    }


    /**
     * Same as getOffsetTop, using the view's left edge relative to its parent.
     */
    public static void getOffsetLeft(CallFrame d, LegoTree tree) {
        if (M2Args.count(d) >= 1) {
            Object ele = M2Args.get(0, d).object;
            if (ele instanceof LegoComponent) {
                M2Args.returnValue((long) toPixelInt(LegoApp.getInstance().getContext(), ((LegoComponent) ele).getView().getLeft(), tree), d);
                return;
            }
        }
        M2Args.returnUndefined(d);
    }


    /**
     * Needs a component in argument 0 and a number in argument 1, and answers the child node at
     * that numeric index from getChildNodes; any other argument shape gives undefined.
     */
    public static void setAttribute(CallFrame d) {
        if (M2Args.count(d) >= 2
                && M2Args.get(0, d).object instanceof LegoComponent
                && M2Args.get(1, d).isNumber()) {
            M2Args.returnValue(((LegoComponent) M2Args.get(0, d).object)
                            .getChildNodes().item(M2Args.get(1, d).asInt()),
                    d);
        } else {
            M2Args.returnUndefined(d);
        }
    }

    public static void getElementById(CallFrame d, LegoTree tree) {
        // Only an argument 0 whose type code is 2 is looked up; that value is then read through
        // getString as the id.
        if (tree == null || M2Args.count(d) == 0
                || M2Args.get(0, d).type != 2) {
            M2Args.returnUndefined(d);
            return;
        }


        String eid = M2Args.get(0, d).getString();
        LegoComponent lego = tree.findElementById(eid);
        if (lego != null) {
            M2Args.returnValue(lego, d);
        } else {
            // A failed lookup is logged with the id before answering undefined, so misses show up
            // in the log.
            PLog.d("LegoV8.fun", "legoGetElementById: " + eid + ", no dom element found!");
            M2Args.returnUndefined(d);
        }
    }


    /**
     * With at least two arguments, argument 0 is cast to a Node and the attribute named by the
     * string form of argument 1 is removed from its attribute model.
     */
    public static void removeAttribute(CallFrame d) {

        if (M2Args.count(d) < 2) {
            M2Args.returnUndefined(d);
            return;
        }

        Node node = (Node) M2Args.get(0, d).object;
        node.getAttributeModel().remove(M2Args.get(1, d).toStringValue());
        M2Args.returnUndefined(d);
    }

    /**
     * Builds argument 1 into a component, adds it to the container in argument 0 and appends the
     * Node to the container's model, answering the new component; a non-container target answers
     * undefined and changes nothing.
     */
    public static void appendChildNode(CallFrame d, LegoTree tree) {
        if (tree == null || M2Args.count(d) < 2) {
            M2Args.returnUndefined(d);
            return;
        }

        M2Value node = M2Args.get(0, d);
        if (!(node.object instanceof LegoComponent)) {
            M2Args.returnUndefined(d);
            return;
        }

        LegoComponent lego = (LegoComponent) node.object;
        M2Value targetNode = M2Args.get(1, d);

        if (lego instanceof LegoContainer) {
            LegoContainer target = (LegoContainer) lego;
            ComponentBuilder builder = new DefaultComponentBuilder();
            builder.setTree(tree);
            LegoComponent legoTarget = builder.build((Node) targetNode.object);
            // The component and the model are updated in this order so the container's element
            // list gains the same Node that the new component was built from.
            target.addChild(legoTarget, false);
            target.getNode().addElement((Node) targetNode.object);
            M2Args.returnValue(legoTarget, d);
        } else {
            M2Args.returnUndefined(d);
        }
    }

    /**
     * Detaches the component in argument 0 and removes its Node from the parent's model; the
     * result is always undefined.
     */
    public static void removeNode(CallFrame d, LegoTree tree) {
        if (M2Args.count(d) < 1) {
            M2Args.returnUndefined(d);
            return;
        }

        M2Value node = M2Args.get(0, d);
        if (node.object instanceof LegoComponent) {
            LegoComponent lego = (LegoComponent) node.object;
            // Parent and model are read before remove(), since the removal from the parent's
            // element list afterwards depends on both.
            LegoContainer parent = lego.getParent();
            Node model = lego.getNode();
            lego.remove();
            // Any failure while editing the parent model, such as a null parent, is printed and
            // the call still answers undefined.
            try {
                parent.getNode().getElements().remove(model);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        M2Args.returnUndefined(d);
    }


    /**
     * In text mode argument 1 is applied as plain text through its string form; otherwise it is
     * parsed as a set of attributes for the runtime and applied to the component.
     */
    public static void setText(CallFrame d, LegoTree tree) {
        if (tree == null || M2Args.count(d) < 2) {
            M2Args.returnUndefined(d);
            return;
        }

        M2Value node = M2Args.get(0, d);
        if (!(node.object instanceof LegoComponent)) {
            M2Args.returnUndefined(d);
            return;
        }

        LegoComponent lego = (LegoComponent) node.object;
        if (tree.isTextMode()) {
            lego.setText(M2Args.get(1, d).toStringValue());
        } else {
            LegoAttributes attributes = new LegoAttributes(d.getRuntime(), true);
            attributes.parse(M2Args.get(1, d));
            lego.applyAttributes(attributes);
        }

        M2Args.returnUndefined(d);
    }


    /**
     * Arguments are the container, the new Node, the existing child component to replace, and an
     * optional culling flag read from argument 3.
     */
    public static void replaceNode(CallFrame d, LegoTree tree) {
        if (tree == null || M2Args.count(d) < 3) {
            M2Args.returnUndefined(d);
            return;
        }
        boolean culling = false;

        M2Value node = M2Args.get(0, d);
        if (!(node.object instanceof LegoComponent)) {
            M2Args.returnUndefined(d);
            return;
        }

        if (M2Args.count(d) >= 4) {
            culling = M2Args.get(3, d).asBoolean();
        }

        LegoComponent site = (LegoComponent) node.object;
        if (site instanceof LegoContainer) {
            LegoContainer target = (LegoContainer) site;
            ComponentBuilder builder = new DefaultComponentBuilder();
            builder.setTree(tree);
            M2Value xNode = M2Args.get(1, d);
            M2Value xSite = M2Args.get(2, d);
            // The old child's Node is read before any replacement so its slot in the container
            // model can be found afterwards.
            Node siteModel = ((LegoComponent) xSite.object).getNode();
            if (!culling) {
                target.replaceChild((LegoComponent) xSite.object, builder.build((Node) xNode.object));
            } else {
                LegoComponent siteLego = (LegoComponent) xSite.object;
                // With culling on, buildReusing may hand back the existing child itself, and
                // replaceChild runs only when a different component was produced.
                LegoComponent newLego = builder.buildReusing((Node) xNode.object, siteLego, true);
                if (siteLego != newLego) {
                    target.replaceChild(siteLego, newLego);
                }
            }

            try {
                // The old Node's slot is overwritten with the new Node; if the old Node is not in
                // the list, indexOf gives -1, set throws, and the exception is printed.
                target.getNode().getElements().set(target.getNode().getElements().indexOf(siteModel), (Node) xNode.object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        M2Args.returnUndefined(d);
    }


    /**
     * Arguments are the container, an index and a Node; the Node is built into a component and
     * inserted at that index in both the component tree and the model.
     */
    public static void insertNodeAt(CallFrame d, LegoTree tree) {
        if (tree == null || M2Args.count(d) < 3) {
            M2Args.returnUndefined(d);
            return;
        }


        M2Value node = M2Args.get(0, d);
        if (!(node.object instanceof LegoComponent)) {
            M2Args.returnUndefined(d);
            return;
        }

        LegoComponent site = (LegoComponent) node.object;
        M2Value index = M2Args.get(1, d);
        M2Value xx = M2Args.get(2, d);
        if (site instanceof LegoContainer) {
            LegoContainer target = (LegoContainer) site;
            ComponentBuilder builder = new DefaultComponentBuilder();
            builder.setTree(tree);
            LegoComponent lego = builder.build((Node) xx.object);
            // The same index is used for the component insert and the model insert, so the two
            // lists stay aligned only if they already match.
            target.insertChild(lego, index.asInt(), false);

            SafeCalls.add(target.getNode().getElements(), index.asInt(), (Node) xx.object);
        }

        M2Args.returnUndefined(d);
    }


    /**
     * Values of type code 7 or 10 answer undefined; any other value in argument 0 is cast to a
     * component and its text content is returned.
     */
    public static void getTextContent(CallFrame d, LegoTree tree) {
        if (M2Args.count(d) < 1) {
            M2Args.returnUndefined(d);
            return;
        }

        M2Value node = M2Args.get(0, d);
        if (node.type == 7 || node.type == 10) {
            M2Args.returnUndefined(d);
            return;
        }


        LegoComponent lego = (LegoComponent) node.object;
        M2Args.returnValue(lego.getTextContent(), d);
    }


    /**
     * Does nothing when called.
     */
    public static void initialize() {
    }


    /**
     * Gson serializes these fields under their SerializedName keys; x and left, and y and top,
     * always carry the same values.
     */
    static class LegoDomRect {
        @SerializedName("left")
        double left;
        @SerializedName("x")
        double x;
        @SerializedName("y")
        double y;
        @SerializedName("top")
        double top;
        @SerializedName("width")
        double width;
        @SerializedName("height")
        double height;
        @SerializedName("bottom")
        double bottom;
        @SerializedName("right")
        double right;

    }
}
