package xmg.mobilebase.lego.c_m2.bezier;

import android.view.View;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.component.ComponentGroup;
import com.valdanor.pinduoduo.lego.v8.component.Releasable;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoManagerImpl;
import com.valdanor.pinduoduo.lego.v8.context.ViewRenderer;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctions;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;
import xmg.mobilebase.lego.c_m2.ValueConverter;
import xmg.mobilebase.lego.ops.LegoOpFunctions;

public class CM2DomFunctions {

    /**
     * Counts parent.childNodes() for the component in args[0]; a missing or non-component argument
     * gives 0, not undefined.
     */
    public static VMTValue getChildCount(VMState state, VMTValue[] args) {

        BaseComponent parent = getDomElement(state, args, 0);
        if (parent != null) {
            return VMTValue.fromInt(state, parent.childNodes().size());
        }
        return VMTValue.fromInt(state, 0);
    }

    /**
     * Wraps each entry of getChildren() into a VM array in list order, giving the same result as
     * getChildren below; an empty child list gives an empty array, and no component gives
     * undefined.
     */
    public static VMTValue getChildNodes(VMState state, VMTValue[] args) {
        BaseComponent component = getDomElement(state, args, 0);
        if (component != null) {
            List<BaseComponent> children = component.getChildren();
            VMTValue[] nodes = new VMTValue[children.size()];
            for (int i = 0; i < children.size(); i++) {
                nodes[i] = VMTValue.fromJavaObject(state, children.get(i));
            }
            return VMTValue.fromArray(state, nodes);
        }
        return VMTValue.undefined(state);
    }

    public static VMTValue appendChildren(VMState state, VMTValue[] args) {
        BaseComponent component = getDomElement(state, args, 0);
        if (component != null) {
            List<BaseComponent> children = new ArrayList<>();
            for (int i = 1; i < args.length; i++) {
                VMTValue arg = args[i];
                BaseComponent child = toDomNode(state, state.getContext(), arg);
                if (child != null) {
                    children.add(child);
                }
            }
            component.append(children);
        }
        return VMTValue.undefined(state);
    }

    /**
     * Builds its list the same way as appendChildren, but hands it to prepend, keeping the
     * argument order within the list.
     */
    public static VMTValue prependChildren(VMState state, VMTValue[] args) {
        BaseComponent component = getDomElement(state, args, 0);
        if (component != null) {
            List<BaseComponent> children = new ArrayList<>();
            for (int i = 1; i < args.length; i++) {
                VMTValue arg = args[i];
                BaseComponent child = toDomNode(state, state.getContext(), arg);
                if (child != null) {
                    children.add(child);
                }
            }
            component.prepend(children);
        }
        return VMTValue.undefined(state);
    }

    /**
     * Unlike getDomElement, this returns undefined only for type codes 0 and 1. Any other value is
     * cast straight to BaseComponent, so callers must pass a component here.
     */
    public static VMTValue isAttachedToWindow2(VMState state, VMTValue[] args) {
        if (args == null || args.length < 1) {
            return VMTValue.undefined(state);
        }
        VMTValue element = args[0];
        if (element.getType() == 0 || element.getType() == 1) {
            return VMTValue.undefined(state);
        }
        BaseComponent component = (BaseComponent) element.getObject(state);
        return VMTValue.fromBoolean(state, component.isAttachedToWindow());
    }

    /**
     * Accepts any object that implements Releasable, not just components, and does nothing for
     * other objects; the result is always undefined.
     */
    public static VMTValue releaseNode(VMState state, VMTValue[] args) {
        if (args == null || args.length < 1) {
            return VMTValue.undefined(state);
        }
        Object element = args[0].getObject(state);
        if (element instanceof Releasable) {
            Releasable component = (Releasable) element;
            component.release();
        }
        return VMTValue.undefined(state);

    }

    /**
     * The bound check also covers arrays that are too short. For args.length 1 and index 2 the
     * test is 2 > 0, so it returns null. A null or non-BaseComponent object also gives null, and
     * callers treat null as "no element".
     */
    private static BaseComponent getDomElement(VMState state, VMTValue[] args, int index) {
        if (args == null || index > (args.length - 1)) {
            return null;
        }
        Object element = args[index].getObject(state);
        if (element instanceof BaseComponent) {
            return (BaseComponent) element;
        }

        return null;
    }

    /**
     * Each call creates and attaches its own LegoManagerImpl, so each converted node is rendered
     * by a separate renderer against the same context. A null value or a non-Node object gives
     * null, which the list-building callers skip.
     */
    private static BaseComponent toDomNode(VMState state, LegoContext context, VMTValue tValue) {
        if (tValue != null && tValue.getObject(state) instanceof Node) {
            Node node = (Node) tValue.getObject(state);
            ViewRenderer renderer = new LegoManagerImpl();
            renderer.attach(context);
            return renderer.createView(node);
        }
        return null;
    }

    /**
     * Expects [group, newNode, oldComponent] plus an optional fourth boolean that chooses an
     * in-place update. Fewer than three arguments or a missing context give undefined before
     * anything is read.
     */
    public static VMTValue replaceElement(VMState state, VMTValue[] args) {
        if (state.getContext() == null || args.length < 3) {
            return VMTValue.undefined(state);
        }
        VMTValue thisValue = args[0];
        if (!(thisValue.getObject(state) instanceof BaseComponent)) {
            return VMTValue.undefined(state);
        }
        boolean isUpdate = false;
        if (args.length >= 4) {
            VMTValue arg = args[3];
            isUpdate = arg.asBoolean();
        }
        // When this flag is on, only a ComponentGroup target is handed to
        // LegoOpFunctions.replaceComponent. Any other component is left unchanged, and the legacy
        // path below is never reached.
        if (LegoAbFlags.isUseNewOpFunction7100()) {
            BaseComponent component = null;
            if (thisValue.getObject(state) instanceof ComponentGroup) {
                component = (ComponentGroup) thisValue.getObject(state);
                LegoOpFunctions.replaceComponent(state.getContext(), (ComponentGroup) component, (Node) args[1].getObject(state), (BaseComponent) args[2].getObject(state), isUpdate);
            }
            return VMTValue.undefined(state);
        }
        BaseComponent component = (BaseComponent) thisValue.getObject(state);
        if (component instanceof ComponentGroup) {
            ComponentGroup group = (ComponentGroup) component;
            ViewRenderer renderer = new LegoManagerImpl();
            renderer.attach(state.getContext());
            VMTValue newNode = args[1];
            VMTValue oldNode = args[2];
            // The old child's origin node is read before the swap so its position in the group's
            // element list can be found afterwards.
            Node oldNodeObj = ((BaseComponent) oldNode.getObject(state)).getOriginNode();
            // Without update, a new view is always rendered and swapped in. With update,
            // updateView may return the same component it was given, meaning it was updated in
            // place, and then no replaceChild is needed.
            if (!isUpdate) {
                group.replaceChild((BaseComponent) oldNode.getObject(state), renderer.createView((Node) newNode.getObject(state)));
            } else {
                BaseComponent oldComponent = (BaseComponent) oldNode.getObject(state);
                BaseComponent newComponent = renderer.updateView((Node) newNode.getObject(state), oldComponent, true);
                if (newComponent != oldComponent) {
                    group.replaceChild(oldComponent, newComponent);
                }
            }
            // keep the origin node tree in sync with the replaced child
            try {
                // If oldNodeObj is not in the element list, indexOf gives -1 and set throws. The
                // catch only prints the trace, so the component swap above stays while the origin
                // list is left as it was.
                group.getOriginNode()
                        .getElements()
                .set(
                        group.getOriginNode()
                                .getElements()
                                .indexOf(oldNodeObj),
                        (Node) newNode.getObject(state)
                    );
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return VMTValue.undefined(state);
    }

    /**
     * Expects [group, index, node]; the index comes from asInt, and the same index is used for
     * both the component and the origin element list.
     */
    public static VMTValue insertChildAt(VMState state, VMTValue[] args) {
        if (state.getContext() == null || args.length < 3) {
            return VMTValue.undefined(state);
        }
        VMTValue thisValue = args[0];
        // On the flag path the ComponentGroup check is the only type check, and a non-group target
        // returns undefined without any change.
        if (LegoAbFlags.isUseNewOpFunction7100()) {
            if (thisValue.getObject(state) instanceof ComponentGroup) {
                ComponentGroup group = (ComponentGroup) thisValue.getObject(state);
                LegoOpFunctions.insertComponent(state.getContext(), group, args[1].asInt(), ((Node) args[2].getObject(state)));

            }
            return VMTValue.undefined(state);
        }
        if (!(thisValue.getObject(state) instanceof BaseComponent)) {
            return VMTValue.undefined(state);
        }
        BaseComponent component = (BaseComponent) thisValue.getObject(state);
        VMTValue index = args[1];
        VMTValue component2 = args[2];
        if (component instanceof ComponentGroup) {
            ComponentGroup group = (ComponentGroup) component;
            ViewRenderer renderer = new LegoManagerImpl();
            renderer.attach(state.getContext());
            // The rendered child and its Node are inserted at the same index so the component
            // children and origin elements stay aligned. An index past the element list's size
            // makes List.add throw, and that is not caught here.
            group.insertChild(renderer.createView((Node) component2.getObject(state)), index.asInt(), false);
            group.getOriginNode().getElements().add(
                    index.asInt(),
                    (Node) component2.getObject(state)
            );
        }
        return VMTValue.undefined(state);
    }

    /**
     * Returns screen-absolute bounds, converted from pixels to dp with LegoV8DomFunctions.toDp, in
     * a map taken from the state's object pool.
     */
    public static VMTValue getBoundingRect(VMState state, VMTValue[] args) {
        if (args == null || args.length < 1) {
            return VMTValue.undefined(state);
        }
        VMTValue thisValue = args[0];
        Object component = thisValue.getObject(state);
        if (!(component instanceof BaseComponent)) {
            return VMTValue.undefined(state);
        }

        BaseComponent baseComponent = (BaseComponent) component;
        // The component must already have a view; its position comes from getLocationOnScreen, not
        // from the parent-relative offsets used by getViewTop.
        View view = baseComponent.getView();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        LegoContext context = state.getContext();
        double x = LegoV8DomFunctions.toDp(location[0], context);
        double y = LegoV8DomFunctions.toDp(location[1], context);
        double width = LegoV8DomFunctions.toDp(view.getWidth(), context);
        double height = LegoV8DomFunctions.toDp(view.getHeight(), context);
        Map<String, VMTValue> map = state.getObjectPool().obtainMap();
        // x/left and y/top carry the same values, and right and bottom are derived. With x = 10
        // and width = 100 (in dp), right is 110.
        map.put("x", VMTValue.fromDouble(state, x));
        map.put("y", VMTValue.fromDouble(state, y));
        map.put("left", VMTValue.fromDouble(state, x));
        map.put("top", VMTValue.fromDouble(state, y));
        map.put("width", VMTValue.fromDouble(state, width));
        map.put("height", VMTValue.fromDouble(state, height));
        map.put("right", VMTValue.fromDouble(state, x + width));
        map.put("bottom", VMTValue.fromDouble(state, y + height));
        return VMTValue.fromMap(state, map);
    }

    /**
     * Checks the argument by hand rather than through getDomElement, but answers like
     * getParentElement: the parent is wrapped as is, and a null parent is passed to
     * fromJavaObject.
     */
    public static VMTValue getParentNode(VMState state, VMTValue[] args) {
        if (args == null || args.length < 1) {
            return VMTValue.undefined(state);
        }
        VMTValue thisValue = args[0];
        Object object = thisValue.getObject(state);
        if (object instanceof BaseComponent) {
            return VMTValue.fromJavaObject(state, ((BaseComponent) object).getParent());
        }
        return VMTValue.undefined(state);
    }

    public static VMTValue getViewTop(VMState state, VMTValue[] args) {
        if (args == null || args.length < 1) {
            return VMTValue.undefined(state);
        }
        VMTValue thisValue = args[0];
        Object component = thisValue.getObject(state);
        if (component instanceof BaseComponent) {
            BaseComponent baseComponent = (BaseComponent) component;
            // View.getTop is measured from the parent's edge, so this value is parent-relative,
            // unlike the screen y of getBoundingRect.
            View view = baseComponent.getView();
            // The view's top is passed through toDpRounded with the LegoContext and returned as an
            // int.
            return VMTValue.fromInt(state, LegoV8DomFunctions.toDpRounded(state.getContext().getContext(), view.getTop(), state.getContext()));
        }
        return VMTValue.undefined(state);
    }

    public static VMTValue getViewLeft(VMState state, VMTValue[] args) {
        if (args == null || args.length < 1) {
            return VMTValue.undefined(state);
        }
        VMTValue thisValue = args[0];
        Object component = thisValue.getObject(state);
        if (component instanceof BaseComponent) {
            BaseComponent baseComponent = (BaseComponent) component;
            View view = baseComponent.getView();
            // Same as getViewTop, but uses the parent-relative left edge.
            return VMTValue.fromInt(state, LegoV8DomFunctions.toDpRounded(state.getContext().getContext(), view.getLeft(), state.getContext()));
        }
        return VMTValue.undefined(state);
    }

    /**
     * Edits the attribute model of a Node, not a rendered component; args[0] is cast to Node
     * without a check. The context flag chooses the strategy: it either builds a StyleState from
     * args[1] and copies it over, or converts args[1] to a Node and resolves dependencies against
     * it.
     */
    public static VMTValue applyAttributes(VMState state, VMTValue[] args) {
        if (args.length < 2) {
            return VMTValue.undefined(state);
        }
        Node node = (Node) args[0].getObject(state);
        LegoContext context = state.getContext();
        if (context.isDeprecatedMergeAttr()) {
            StyleState styleState = new StyleState(context, true);
            styleState.applyVMValue(state, args[1], context);
            node.getAttributeModel().copyFrom(styleState);
        } else {
            node.getAttributeModel().resolveDependencies(ValueConverter.toNode(state, args[1]), state.getContext());
        }
        return VMTValue.undefined(state);
    }

    public static VMTValue getAttribute(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        if (args == null || args.length < 2) {
            // With fewer than two arguments an error is logged through the context's logger before
            // returning undefined.
            context.getLogger().e("CM2DomFunctions", "VDOMElement_getAttribute args is null");
            return VMTValue.undefined(state);
        }
        VMTValue element = args[0];
        Object object = element.getObject(state);
        if (object instanceof Node) {
            Node node = (Node) object;
            // The attribute selector arrives as an integer code read with asInt.
            int attribute = args[1].asInt();
            // Only attribute 65 (ref) is answered; every other value gives undefined.
            if (attribute == 65) {
                return VMTValue.fromString(state, node.getAttributeModel().ref);
            }
        }
        return VMTValue.undefined(state);
    }

    public static VMTValue getElementById(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        if (args == null) {
            context.getLogger().e("CM2DomFunctions", "DomHandler_getElementById args is null");
            return VMTValue.undefined(state);
        }
        // only a string id is accepted
        if (args.length == 0 || args[0].getType() != -2) {
            return VMTValue.undefined(state);
        }
        String elementId = args[0].asString();
        // The id is looked up through context.getPage. A miss only writes a debug log line and
        // returns undefined.
        BaseComponent element = context.getPage(elementId);
        if (element != null) {
            return VMTValue.fromJavaObject(state, element);
        } else {
            PLog.d("CM2DomFunctions", "legoGetElementById: " + elementId + ", no dom element found!");
        }
        return VMTValue.undefined(state);
    }

    public static VMTValue appendChild(VMState state, VMTValue[] args) {
        BaseComponent retVal = null;
        // When this flag is on, the group's result from LegoOpFunctions.appendComponent is
        // returned, wrapped, even when it is null. A non-group target or a single argument also
        // returns that null.
        if (LegoAbFlags.isUseNewOpFunction6990()) {
            if (args.length > 1 && args[0].getObject(state) instanceof ComponentGroup) {
                retVal = LegoOpFunctions.appendComponent(state.getContext(), (ComponentGroup) args[0].getObject(state), (Node) args[1].getObject(state));
            }
            return VMTValue.fromJavaObject(state, retVal);
        }
        LegoContext context = state.getContext();
        if (args == null) {
            context.getLogger().e("CM2DomFunctions", "DomHandler_appendChild args is null");
            return VMTValue.undefined(state);
        }

        if (args.length < 2) {
            return VMTValue.undefined(state);
        }
        VMTValue thisValue = args[0];
        if (!(thisValue.getObject(state) instanceof BaseComponent)) {
            return VMTValue.undefined(state);
        }
        BaseComponent component = (BaseComponent) thisValue.getObject(state);
        VMTValue arg1 = args[1];

        if (component instanceof ComponentGroup) {
            ComponentGroup group = (ComponentGroup) component;
            ViewRenderer renderer = new LegoManagerImpl();
            renderer.attach(context);
            // The new child is rendered, added to the group, and its Node is appended to the
            // group's origin node, in that order. The rendered child is returned so the script can
            // keep a handle to it.
            BaseComponent child = renderer.createView((Node) arg1.getObject(state));
            group.addChildComponent(child, false);
            group.getOriginNode().addElement((Node) arg1.getObject(state));

            return VMTValue.fromJavaObject(state, child);
        }
        return VMTValue.undefined(state);
    }

    public static VMTValue removeElement(VMState state, VMTValue[] args) {
        // When this flag is on, only the component is passed to LegoOpFunctions.removeComponent,
        // and the origin-node edit below is skipped.
        if (LegoAbFlags.isUseNewOpFunction6990()) {
            if (args.length > 0 && args[0].getObject(state) instanceof BaseComponent) {
                BaseComponent component = (BaseComponent) args[0].getObject(state);
                LegoOpFunctions.removeComponent(state.getContext(), component);
            }

            return VMTValue.undefined(state);
        }
        LegoContext context = state.getContext();
        if (args == null) {
            context.getLogger().e("CM2DomFunctions", "DomHandler_remove args is null");
            return VMTValue.undefined(state);
        }
        if (args.length < 1) {
            return VMTValue.undefined(state);
        }
        VMTValue thisValue = args[0];

        if (!(thisValue.getObject(state) instanceof BaseComponent)) {
            return VMTValue.undefined(state);
        }
        BaseComponent component = (BaseComponent) thisValue.getObject(state);
        // Parent and origin node are read before removeSelfFromParent so the removal from the
        // origin list uses the parent from before the detach.
        ComponentGroup parent = component.getParent();
        Node originNode = component.getOriginNode();
        component.removeSelfFromParent();
        try {
            // A component with no parent makes this line throw a NullPointerException, which the
            // catch below absorbs after the component has already been removed.
            parent.getOriginNode().getElements().remove(originNode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return VMTValue.undefined(state);
    }

    /**
     * Requires at least two arguments, because args[1] is read without a length check. Unlike
     * applyAttributes, the style goes to a live component through mergeAttribute, and the origin
     * node is not touched here.
     */
    public static VMTValue setAttribute(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        if (args == null) {
            context.getLogger().e("CM2DomFunctions", "DomHandler_setAttribute args is null");
            return VMTValue.undefined(state);
        }
        VMTValue thisValue = args[0];
        if (!(thisValue.getObject(state) instanceof BaseComponent)) {
            return VMTValue.undefined(state);
        }
        BaseComponent component = (BaseComponent) thisValue.getObject(state);

        StyleState styleState = new StyleState(context, true);
        VMTValue stateToMerge = args[1];
        styleState.applyVMValue(state, stateToMerge, context);

        component.mergeAttribute(styleState);
        return VMTValue.undefined(state);
    }

    public static VMTValue getInnerHTML(VMState state, VMTValue[] args) {
        BaseComponent parent = getDomElement(state, args, 0);
        if (parent != null) {
            // Returns whatever string innerHTML() builds for the component; no component gives
            // undefined.
            return VMTValue.fromString(state, parent.innerHTML());
        }
        return VMTValue.undefined(state);
    }

    public static VMTValue getNodeName(VMState state, VMTValue[] args) {
        BaseComponent component = getDomElement(state, args, 0);
        if (component != null) {
            // The name comes from the component's nodeName(), not from its origin Node.
            return VMTValue.fromString(state, component.nodeName());
        }
        return VMTValue.undefined(state);
    }


    public static VMTValue getLastChild(VMState state, VMTValue[] args) {
        BaseComponent component = getDomElement(state, args, 0);
        if (component != null) {
            // The result is wrapped as is, so a component with no children hands null to
            // fromJavaObject.
            return VMTValue.fromJavaObject(state, component.lastChild());
        }
        return VMTValue.undefined(state);
    }

    public static VMTValue getParentElement(VMState state, VMTValue[] args) {
        BaseComponent component = getDomElement(state, args, 0);
        if (component != null) {
            // Goes through getDomElement, so it also returns undefined when args is null or empty,
            // like getParentNode.
            return VMTValue.fromJavaObject(state, component.getParent());
        }
        return VMTValue.undefined(state);
    }

    public static VMTValue getFirstChild(VMState state, VMTValue[] args) {
        BaseComponent component = getDomElement(state, args, 0);
        if (component != null) {
            // Like getLastChild, the result is wrapped without a null check.
            return VMTValue.fromJavaObject(state, component.firstChild());
        }
        return VMTValue.undefined(state);
    }

    public static VMTValue getNextSibling(VMState state, VMTValue[] args) {
        BaseComponent component = getDomElement(state, args, 0);
        if (component != null) {
            // The sibling comes from the component's own nextSibling(); the result is wrapped as
            // is.
            return VMTValue.fromJavaObject(state, component.nextSibling());
        }
        return VMTValue.undefined(state);
    }

    public static VMTValue getChildren(VMState state, VMTValue[] args) {
        BaseComponent component = getDomElement(state, args, 0);
        if (component != null) {
            // Same body as getChildNodes: one wrapped value per child, in order.
            List<BaseComponent> children = component.getChildren();
            VMTValue[] nodes = new VMTValue[children.size()];
            for (int i = 0; i < children.size(); i++) {
                nodes[i] = VMTValue.fromJavaObject(state, children.get(i));
            }
            return VMTValue.fromArray(state, nodes);
        }
        return VMTValue.undefined(state);
    }

    public static VMTValue getPreviousSibling(VMState state, VMTValue[] args) {
        BaseComponent component = getDomElement(state, args, 0);
        if (component != null) {
            // Mirrors getNextSibling, using previousSibling().
            return VMTValue.fromJavaObject(state, component.previousSibling());
        }
        return VMTValue.undefined(state);
    }

    //Node methods
    public static VMTValue hasChildNodes(VMState state, VMTValue[] args) {
        // Returns false, not undefined, when args[0] is not a component.
        BaseComponent component = getDomElement(state, args, 0);
        if (component != null) {
            return VMTValue.fromBoolean(state, component.hasChildNodes());
        }
        return VMTValue.fromBoolean(state, false);
    }

    public static VMTValue insertBefore(VMState state, VMTValue[] args) {
        BaseComponent parent = getDomElement(state, args, 0);
        // args[2] may be absent or not a component, in which case a null reference node is passed
        // through. args[1] is read directly, so at least two arguments are needed once the parent
        // is found.
        BaseComponent referNode = getDomElement(state, args, 2);
        if (parent != null) {
            VMTValue newNode = args[1];
            return VMTValue.fromJavaObject(state, parent.insertBefore(toDomNode(state, state.getContext(), newNode), referNode));
        }
        return VMTValue.undefined(state);
    }

    public static VMTValue removeChild(VMState state, VMTValue[] args) {
        BaseComponent parent = getDomElement(state, args, 0);
        BaseComponent child = getDomElement(state, args, 1);
        if (parent != null) {
            // A missing or non-component args[1] reaches removeChild as null; whatever removeChild
            // returns is wrapped.
            return VMTValue.fromJavaObject(state, parent.removeChild(child));
        }
        return VMTValue.undefined(state);
    }

    /**
     * Collects rendered nodes from args[1] on, like appendChildren, and passes them to after() on
     * the element in args[0].
     */
    public static VMTValue insertAfter(VMState state, VMTValue[] args) {
        BaseComponent parent = getDomElement(state, args, 0);
        if (parent != null) {
            List<BaseComponent> children = new ArrayList<>();
            for (int i = 1; i < args.length; i++) {
                VMTValue arg = args[i];
                BaseComponent child = toDomNode(state, state.getContext(), arg);
                if (child != null) {
                    children.add(child);
                }
            }
            parent.after(children);
        }
        return VMTValue.undefined(state);
    }

    /**
     * Same collection as insertAfter, but the list goes to before() with the flag argument set to
     * true.
     */
    public static VMTValue addBefore(VMState state, VMTValue[] args) {
        BaseComponent component = getDomElement(state, args, 0);
        if (component != null) {
            List<BaseComponent> children = new ArrayList<>();
            for (int i = 1; i < args.length; i++) {
                VMTValue arg = args[i];
                BaseComponent child = toDomNode(state, state.getContext(), arg);
                if (child != null) {
                    children.add(child);
                }
            }
            component.before(children, true);
        }
        return VMTValue.undefined(state);
    }

    /**
     * Builds two lists from the same arguments: rendered components for replaceWith, and the raw
     * Nodes for the parent's origin element list.
     */
    public static VMTValue replaceNodes(VMState state, VMTValue[] args) {
        BaseComponent component = getDomElement(state, args, 0);
        if (component != null) {
            List<BaseComponent> children = new ArrayList<>();
            Node node = component.getOriginNode();
            // The origin node and parent are read before replaceWith, so the parent used for the
            // origin edit is the one from before the replacement.
            BaseComponent parent = component.getParent();
            List<Node> originNodes = new ArrayList<>();
            for (int i = 1; i < args.length; i++) {
                VMTValue arg = args[i];
                BaseComponent child = toDomNode(state, state.getContext(), arg);
                if (child != null) {
                    children.add(child);
                }

                // The raw Node is collected separately because the origin list stores Nodes, not
                // the components made from them.
                if (arg != null && arg.getObject(state) instanceof Node) {
                    originNodes.add((Node) arg.getObject(state));
                }
            }

            component.replaceWith(children);

            if (parent != null) {
                Node originNode = parent.getOriginNode();
                // The new nodes go in at the old node's index, and then the old node is removed.
                // For elements [A, X, B] and new [N1, N2], addAll at 1 gives [A, N1, N2, X, B],
                // and removing X leaves [A, N1, N2, B]. If X is not found, the index is -1 and the
                // list is left unchanged.
                int index = originNode.getElements().indexOf(node);
                if (index >= 0) {
                    originNode.getElements().addAll(index, originNodes);
                    originNode.getElements().remove(node);
                }
            }
        }
        return VMTValue.undefined(state);
    }
}
