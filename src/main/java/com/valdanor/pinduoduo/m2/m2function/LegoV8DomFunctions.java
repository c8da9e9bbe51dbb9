/*
 * Exposes a DOM-like API over a tree of Lego components to script code. The public handlers read
 * their arguments from an ExpressionContext through OpDispatcher, and they push their result
 * (undefined, a boolean, a long, a string, user data, or an array or object value) back onto that
 * same context. Mutating handlers build new components from Node arguments with a fresh
 * ViewRenderer attached to the LegoContext, then change the live component tree. In several paths
 * they also edit the parent's origin Node element list so the node model keeps matching the tree.
 * Some operations hand the work to LegoOpFunctions when a LegoAbFlags switch is on. Geometry
 * queries convert view pixels into script units through toDp or toDpRounded.
 */
package com.valdanor.pinduoduo.m2.m2function;

import android.content.Context;
import android.view.View;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.service.LegoLoadOptions;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.component.ComponentGroup;
import com.valdanor.pinduoduo.lego.v8.component.Releasable;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoManagerImpl;
import com.valdanor.pinduoduo.lego.v8.context.ViewRenderer;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.lego.ops.LegoOpFunctions;

/**
 * Holds no fields; all state comes from the ExpressionContext and LegoContext passed into each
 * static handler.
 */
public class LegoV8DomFunctions {

    /**
     * A new LegoManagerImpl is built on every call rather than shared, and it is attached to the
     * given context before any createView or updateView call is made on it.
     */
    private static ViewRenderer createRenderer(LegoContext context) {
        ViewRenderer renderer = new LegoManagerImpl();
        renderer.attach(context);
        return renderer;
    }

    /**
     * Yields the argument at index as a BaseComponent, or null when the stack is null, the index
     * is past the last argument, or the payload has another type. Example: with two arguments,
     * index 2 gives 2 > 1, so null comes back; insertBefore relies on this when no reference child
     * is passed.
     */
    private static BaseComponent getElementArg(ExpressionContext argStack, int index) {
        if (argStack == null || index > OpDispatcher.getArgCount(argStack) - 1) {
            return null;
        }
        JsValue arg = OpDispatcher.getArg(index, argStack);
        Object obj = arg.payload;
        if (obj instanceof BaseComponent) {
            return (BaseComponent) obj;
        }
        return null;
    }

    /**
     * Renders a Node argument into a new component through a fresh renderer. A null argument or a
     * non-Node payload yields null, which the multi-child loops below skip.
     */
    private static BaseComponent createElementFromNode(LegoContext context, JsValue arg) {
        if (arg == null || !(arg.payload instanceof Node)) {
            return null;
        }

        Node node = (Node) arg.payload;
        ViewRenderer luaRenderer = createRenderer(context);
        return luaRenderer.createView(node);
    }

    /**
     * Empty body; calling it has no effect.
     */
    public static void init() {
    }

    /**
     * Looks up a component by the string in argument 0 via context.getPage and pushes it as user
     * data. A null context, no arguments, a non-string first argument, or a failed lookup all push
     * undefined; only the failed lookup is logged.
     */
    public static void getElementById(ExpressionContext argStack, LegoContext context) {
        // type 2: string argument
        if (context != null && OpDispatcher.getArgCount(argStack) != 0 && OpDispatcher.getArg(0, argStack).type == 2) {
            JsValue idArg = OpDispatcher.getArg(0, argStack);
            String key = idArg.getStringValue();
            BaseComponent component = context.getPage(key);
            if (component != null) {
                OpDispatcher.pushUserData(component, argStack);
                return;
            }
            PLog.d("LegoV8.fun", "legoGetElementById: " + key + ", no dom element found!");
            OpDispatcher.pushUndefined(argStack);
            return;
        }
        OpDispatcher.pushUndefined(argStack);
    }

    /**
     * Expects argument 0 to hold a Node and argument 1 a style value; only the argument count is
     * checked before the cast. Fewer than two arguments changes nothing and pushes undefined.
     */
    public static void setNodeStyle(ExpressionContext argStack) {
        if (OpDispatcher.getArgCount(argStack) < 2) {
            OpDispatcher.pushUndefined(argStack);
            return;
        }
        Node node = (Node) OpDispatcher.getArg(0, argStack).payload;
        // The host flag selects between merging a parsed StyleState and merging the raw script
        // value resolved as a node.
        if (argStack.getHost().isDeprecatedMergeAttr()) {
            // The temporary state is filled from argument 1 with the host before copyFrom, so the
            // node model receives parsed values rather than the raw script value.
            StyleState state = new StyleState(argStack.getHost(), true);
            state.applyScriptValue(OpDispatcher.getArg(1, argStack), argStack.getHost());
            node.getAttributeModel().copyFrom(state);
        } else {
            node.getAttributeModel().resolveDependencies(OpDispatcher.getArg(1, argStack).toParserNode(), argStack.getHost());
        }
        OpDispatcher.pushUndefined(argStack);
    }

    /**
     * Builds a script array presized to the child count, where a null child list counts as zero
     * via safeListSize. It appends each child wrapped as a JsValue in list order. A missing or
     * non-component argument pushes undefined instead.
     */
    public static void getChildren(ExpressionContext argStack) {
        BaseComponent element = getElementArg(argStack, 0);
        if (element != null) {
            List<BaseComponent> children = element.getChildren();
            JsValue ret = JsValue.newPresizedArrayWithPrototype(NullSafeOps.safeListSize(children), argStack);

            // 转为lua可识别的数据结构
            Iterator iterator = NullSafeOps.safeIterator(children);
            while (iterator.hasNext()) {
                BaseComponent child = (BaseComponent) iterator.next();
                ret.appendFast(new JsValue(child));
            }

            // 返回到lua栈上
            OpDispatcher.pushValue(ret, argStack);

        } else {
            OpDispatcher.pushUndefined(argStack);
        }
    }

    /**
     * Pushes a boolean rather than an attribute value: whether the element's attribute has the
     * property whose integer id is argument 1. Example: arguments (component, 5) push hasProp(5).
     * Fewer than two arguments, a non-component first argument, or a non-number second argument
     * push undefined.
     */
    public static void getAttribute2(ExpressionContext argStack) {
        int argCount = OpDispatcher.getArgCount(argStack);
        if (argCount < 2 || !(OpDispatcher.getArg(0, argStack).payload instanceof BaseComponent) 
            ||!OpDispatcher.getArg(1, argStack).isNumber()) {
            OpDispatcher.pushUndefined(argStack);
            return;
        }

        BaseComponent element = (BaseComponent) OpDispatcher.getArg(0, argStack).payload;
        boolean hasProp = element.getAttribute().hasProp(OpDispatcher.getArg(1, argStack).toInt());
        OpDispatcher.pushBoolean(hasProp, argStack);

    }

    /**
     * Pushes whatever firstChild returns as user data; a missing or non-component argument pushes
     * undefined.
     */
    public static void getFirstChild(ExpressionContext argStack) {
        BaseComponent element = getElementArg(argStack, 0);
        if (element != null) {
            OpDispatcher.pushUserData(element.firstChild(), argStack);
        } else {
            OpDispatcher.pushUndefined(argStack);
        }
    }

    /**
     * Same shape as getFirstChild, reading lastChild instead.
     */
    public static void getLastChild(ExpressionContext argStack) {
        BaseComponent element = getElementArg(argStack, 0);
        if (element != null) {
            OpDispatcher.pushUserData(element.lastChild(), argStack);
        } else {
            OpDispatcher.pushUndefined(argStack);
        }
    }

    /**
     * Same shape as getFirstChild, reading nextSibling instead.
     */
    public static void getNextSibling(ExpressionContext argStack) {
        BaseComponent element = getElementArg(argStack, 0);
        if (element != null) {
            OpDispatcher.pushUserData(element.nextSibling(), argStack);
        } else {
            OpDispatcher.pushUndefined(argStack);
        }
    }

    /**
     * Pushes the element's parent group as user data; getParentElement gives the same result with
     * explicit argument checks.
     */
    public static void getParent2(ExpressionContext argStack) {
        BaseComponent element = getElementArg(argStack, 0);
        if (element != null) {
            OpDispatcher.pushUserData(element.getParent(), argStack);
        } else {
            OpDispatcher.pushUndefined(argStack);
        }
    }

    /**
     * Same shape as getFirstChild, reading previousSibling instead.
     */
    public static void getPreviousSibling(ExpressionContext argStack) {
        BaseComponent element = getElementArg(argStack, 0);
        if (element != null) {
            OpDispatcher.pushUserData(element.previousSibling(), argStack);
        } else {
            OpDispatcher.pushUndefined(argStack);
        }
    }

    /**
     * Unlike the navigation handlers, invalid input pushes false rather than undefined, so the
     * script always receives a boolean here.
     */
    public static void hasChildNodes(ExpressionContext argStack) {
        BaseComponent element = getElementArg(argStack, 0);
        if (element != null) {
            boolean ret = element.hasChildNodes();
            OpDispatcher.pushBoolean(ret, argStack);
        } else {
            OpDispatcher.pushBoolean(false, argStack);
        }
    }

    /**
     * Arguments are 0 parent, 1 Node to render, and 2 reference child. A missing or non-component
     * reference reaches insertBefore as null, and a non-Node argument 1 reaches it as a null new
     * child. Whatever insertBefore returns is pushed, and the parent's origin node list is not
     * touched here.
     */
    public static void insertBefore(ExpressionContext argStack, LegoContext context) {
        BaseComponent element = getElementArg(argStack, 0);
        BaseComponent refChild = getElementArg(argStack, 2);

        if (element != null) {
            JsValue arg = OpDispatcher.getArg(1, argStack);
            BaseComponent newChild = createElementFromNode(context, arg);
            BaseComponent ret = element.insertBefore(newChild, refChild);
            OpDispatcher.pushUserData(ret, argStack);
        } else {
            OpDispatcher.pushUndefined(argStack);
        }
    }

    /**
     * Argument 1 reaches removeChild as null when it is missing or not a component. The context
     * parameter is not read, and the removed result from removeChild is pushed as user data.
     */
    public static void removeChild(ExpressionContext argStack, LegoContext context) {
        BaseComponent element = getElementArg(argStack, 0);
        BaseComponent oldChild = getElementArg(argStack, 1);

        if (element != null) {
            BaseComponent ret = element.removeChild(oldChild);
            OpDispatcher.pushUserData(ret, argStack);
        } else {
            OpDispatcher.pushUndefined(argStack);
        }
    }

    /**
     * Parses argument 1 into a StyleState using the host and merges it onto the component in
     * argument 0. A null context still short-circuits to undefined even though the body does not
     * otherwise read it. Every path pushes undefined.
     */
    public static void mergeAttribute(ExpressionContext argStack, LegoContext context) {
        if (context != null && OpDispatcher.getArgCount(argStack) >= 2) {
            JsValue elementArg = OpDispatcher.getArg(0, argStack);
            if (!(elementArg.payload instanceof BaseComponent)) {
                OpDispatcher.pushUndefined(argStack);
                return;
            }
            BaseComponent component = (BaseComponent) elementArg.payload;

            StyleState state = new StyleState(argStack.getHost(), true);
            state.applyScriptValue(OpDispatcher.getArg(1, argStack), argStack.getHost());
            component.mergeAttribute(state);
            OpDispatcher.pushUndefined(argStack);
            return;
        }
        OpDispatcher.pushUndefined(argStack);
    }

    public static void addChild(ExpressionContext argStack, LegoContext context) {
        // With the flag on, appending goes to LegoOpFunctions.appendComponent. Here any failed
        // check pushes null user data rather than undefined, and argument 1 is cast to Node
        // without a type check.
        if (LegoAbFlags.isUseNewOpFunction6990()) {
            BaseComponent ret = null;
            if (context != null && OpDispatcher.getArgCount(argStack) > 1
                    && OpDispatcher.getArg(0, argStack).payload instanceof ComponentGroup) {
                ret = LegoOpFunctions.appendComponent(context, (ComponentGroup) OpDispatcher.getArg(0, argStack).payload, (Node) OpDispatcher.getArg(1, argStack).payload);
            }
            OpDispatcher.pushUserData(ret, argStack);
            return;
        }

        // On the legacy path, the Node is rendered and added to the group, and the same Node is
        // then appended to the group's origin node so the node model mirrors the new child.
        if (context != null && OpDispatcher.getArgCount(argStack) >= 2) {
            JsValue arg = OpDispatcher.getArg(0, argStack);
            if (!(arg.payload instanceof BaseComponent)) {
                OpDispatcher.pushUndefined(argStack);
                return;
            }
            BaseComponent component = (BaseComponent) arg.payload;
            JsValue newComponentArg = OpDispatcher.getArg(1, argStack);

            // Only a ComponentGroup can take children on this path; any other component pushes
            // undefined.
            if (component instanceof ComponentGroup) {
                ComponentGroup root = (ComponentGroup) component;
                ViewRenderer renderer = createRenderer(context);
                BaseComponent newChild = renderer.createView((Node) newComponentArg.payload);
                root.addChildComponent(newChild, false);

                Node originNode = root.getOriginNode();
                originNode.addElement((Node) newComponentArg.payload);

                OpDispatcher.pushUserData(newChild, argStack);
                return;
            }
            OpDispatcher.pushUndefined(argStack);
            return;
        }
        OpDispatcher.pushUndefined(argStack);
    }

    public static void removeElement(ExpressionContext argStack, LegoContext context) {
        // With the flag on, removal goes to LegoOpFunctions.removeComponent for a component
        // argument; any other input is ignored, and undefined is always pushed.
        if (LegoAbFlags.isUseNewOpFunction6990()) {
            if (OpDispatcher.getArgCount(argStack) > 0 && OpDispatcher.getArg(0, argStack).payload instanceof BaseComponent) {
                LegoOpFunctions.removeComponent(context, (BaseComponent) OpDispatcher.getArg(0, argStack).payload);
            }
            OpDispatcher.pushUndefined(argStack);
            return;
        }

        if (OpDispatcher.getArgCount(argStack) < 1) {
            OpDispatcher.pushUndefined(argStack);
            return;
        }
        JsValue arg = OpDispatcher.getArg(0, argStack);
        if (arg.payload instanceof BaseComponent) {
            BaseComponent child = (BaseComponent) arg.payload;
            // The parent and origin node are read before removeSelfFromParent runs, so the origin
            // node can still be located in the parent's element list afterwards.
            ComponentGroup root = child.getParent();
            Node originChild = child.getOriginNode();
            child.removeSelfFromParent();

            // If the component had no parent, root is null and the exception is caught and
            // printed. The component stays detached while no origin list is edited.
            try {
                root.getOriginNode().getElements().remove(originChild);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        OpDispatcher.pushUndefined(argStack);
    }

    /**
     * Argument types 7 and 10 push undefined. Any other argument is cast to BaseComponent, and its
     * isAttachedToWindow result is pushed as a boolean.
     */
    public static void isAttached(ExpressionContext argStack, LegoContext context) {
        if (OpDispatcher.getArgCount(argStack) < 1) {
            OpDispatcher.pushUndefined(argStack);
            return;
        }
        JsValue arg = OpDispatcher.getArg(0, argStack);
        if (arg.type == 7 || arg.type == 10) {
            OpDispatcher.pushUndefined(argStack);
            return;
        }

        BaseComponent component = (BaseComponent) arg.payload;
        boolean res = component.isAttachedToWindow();
        OpDispatcher.pushBoolean(res, argStack);
    }

    /**
     * Only releases argument 0 when its payload is Releasable; any other payload is ignored.
     * Argument 0 is read without a count check, and undefined is pushed.
     */
    public static void callComponentMethod(ExpressionContext argStack, LegoContext context) {

        JsValue arg = OpDispatcher.getArg(0, argStack);
        Object payload = arg.payload;
        if (payload instanceof Releasable) {
            ((Releasable) payload).release();
        }

        OpDispatcher.pushUndefined(argStack);
    }

    /**
     * Arguments are 0 parent group, 1 new Node, 2 old child component, and an optional 3 deep
     * flag. A null context, fewer than three arguments, or a non-component parent push undefined.
     */
    public static void replaceElement(ExpressionContext argStack, LegoContext context) {
        if (context == null || OpDispatcher.getArgCount(argStack) < 3) {
            OpDispatcher.pushUndefined(argStack);
            return;
        }

        JsValue oldRootArg = OpDispatcher.getArg(0, argStack);
        if (!(oldRootArg.payload instanceof BaseComponent)) {
            OpDispatcher.pushUndefined(argStack);
            return;
        }

        // With exactly three arguments, deep stays false and the old child is replaced by a
        // freshly rendered view.
        boolean deep = false;
        if (OpDispatcher.getArgCount(argStack) >= 4) {
            deep = OpDispatcher.getArg(3, argStack).toBoolean();
        }

        // With the flag on, replacement goes to LegoOpFunctions.replaceComponent only when the
        // parent is a group, and undefined is pushed either way.
        if (LegoAbFlags.isUseNewOpFunction7100()) {
            if (oldRootArg.payload instanceof ComponentGroup) {
                LegoOpFunctions.replaceComponent(context, (ComponentGroup) oldRootArg.payload, (Node) OpDispatcher.getArg(1, argStack).payload,
                        (BaseComponent) OpDispatcher.getArg(2, argStack).payload, deep);
            }

            OpDispatcher.pushUndefined(argStack);
            return;
        }

        BaseComponent oldRoot = (BaseComponent) oldRootArg.payload;

        if (oldRoot instanceof ComponentGroup) {
            ComponentGroup root = (ComponentGroup) oldRoot;

            ViewRenderer renderer = createRenderer(context);
            JsValue newComponentArg = OpDispatcher.getArg(1, argStack);
            JsValue oldChildArg = OpDispatcher.getArg(2, argStack);
            // The old child's origin node is taken before replacement, so it can be found in the
            // parent's origin list once the tree has changed.
            Node oldChildOriginNode = ((BaseComponent) oldChildArg.payload).getOriginNode();

            // In shallow mode a brand-new view is rendered from the Node and swapped in for the
            // old child.
            if (!deep)
                root.replaceChild((BaseComponent) oldChildArg.payload, renderer.createView((Node) newComponentArg.payload));
            else {
                BaseComponent oldChild = ((BaseComponent) oldChildArg.payload);
                // In deep mode updateView may hand back the old child itself, updated in place;
                // replaceChild runs only when a different instance comes back.
                BaseComponent newChild = renderer.updateView((Node) newComponentArg.payload, oldChild, true);
                if (oldChild != newChild) {
                    root.replaceChild(oldChild, newChild);
                }
            }

            // 将old component origin替换为currOriginNode
            try {
                List<Node> rootOriginChildren = root.getOriginNode().getElements();
                // The new Node takes the old origin node's slot. Example: origins [a, old, c]
                // become [a, new, c]. If the old node is absent, indexOf returns -1, set throws
                // IndexOutOfBoundsException, and the catch leaves the list unchanged.
                rootOriginChildren.set(rootOriginChildren.indexOf(oldChildOriginNode), (Node) newComponentArg.payload);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        OpDispatcher.pushUndefined(argStack);
    }

    /**
     * Arguments are 0 parent group, 1 integer index, and 2 Node to insert. A null context or fewer
     * than three arguments push undefined.
     */
    public static void insertElementAt(ExpressionContext argStack, LegoContext context) {
        if (context == null || OpDispatcher.getArgCount(argStack) < 3) {
            OpDispatcher.pushUndefined(argStack);
            return;
        }

        JsValue oldRootArg = OpDispatcher.getArg(0, argStack);

        // With the flag on, insertion goes to LegoOpFunctions.insertComponent; the parent type is
        // checked there, but the Node cast is not.
        if (LegoAbFlags.isUseNewOpFunction7100()) {
            if (oldRootArg.payload instanceof ComponentGroup) {
                LegoOpFunctions.insertComponent(context, (ComponentGroup) oldRootArg.payload, OpDispatcher.getArg(1, argStack).toInt(),
                        (Node) OpDispatcher.getArg(2, argStack).payload);
            }
            OpDispatcher.pushUndefined(argStack);
            return;
        }

        if (!(oldRootArg.payload instanceof BaseComponent)) {
            OpDispatcher.pushUndefined(argStack);
            return;
        }
        BaseComponent oldRoot = (BaseComponent) oldRootArg.payload;

        JsValue indexArg = OpDispatcher.getArg(1, argStack);
        JsValue newComponentArg = OpDispatcher.getArg(2, argStack);

        if (oldRoot instanceof ComponentGroup) {
            ComponentGroup root = (ComponentGroup) oldRoot;
            ViewRenderer renderer = createRenderer(context);
            // The rendered child and its Node go in at the same index in the component group and
            // in the origin list. Example: index 1 into [a, b] yields [a, new, b] in both.
            root.insertChild(renderer.createView((Node) newComponentArg.payload), indexArg.toInt(), false);

            // save origin node
            NullSafeOps.safeListAdd(root.getOriginNode().getElements(), indexArg.toInt(), (Node) newComponentArg.payload);
        }
        OpDispatcher.pushUndefined(argStack);
    }

    /**
     * Pushes the size of childNodes as a long, with a null list counting as 0. A missing or
     * non-component argument pushes 0 rather than undefined.
     */
    public static void getChildCount(ExpressionContext argStack) {
        BaseComponent component = getElementArg(argStack, 0);
        if (component != null) {
            OpDispatcher.pushLong(NullSafeOps.safeListSize(component.childNodes()), argStack);
            return;
        }
        OpDispatcher.pushLong(0L, argStack);
    }

    /**
     * Builds the same array as getChildren: presized from getChildren, one JsValue per child in
     * order, and undefined for a non-component argument.
     */
    public static void getChildrenList(ExpressionContext argStack) {
        BaseComponent root = getElementArg(argStack, 0);
        if (root != null) {
            List<BaseComponent> children = root.getChildren();
            JsValue ret = JsValue.newPresizedArrayWithPrototype(NullSafeOps.safeListSize(children), argStack);

            Iterator iterator = NullSafeOps.safeIterator(children);
            while (iterator.hasNext()) {
                BaseComponent child = (BaseComponent) iterator.next();
                ret.appendFast(new JsValue(child));
            }
            OpDispatcher.pushValue(ret, argStack);
            return;
        }
        OpDispatcher.pushUndefined(argStack);
    }

    /**
     * Each argument from index 1 on is rendered through createElementFromNode, and non-Node
     * arguments are dropped. append is called even when the list ends up empty. Unlike addChild,
     * the parent's origin node list is not updated.
     */
    public static void appendChildren(ExpressionContext argStack, LegoContext context) {
        BaseComponent targetParent = getElementArg(argStack, 0);
        if (targetParent != null) {
            List<BaseComponent> childComponents = new ArrayList<>();
            for (int i = 1; i < OpDispatcher.getArgCount(argStack); i++) {
                BaseComponent newChild = createElementFromNode(context, OpDispatcher.getArg(i, argStack));
                if (newChild != null) {
                    childComponents.add(newChild);
                }
            }
            targetParent.append(childComponents);
        }
        OpDispatcher.pushUndefined(argStack);
    }

    /**
     * Same collection loop as appendChildren, handing the list to prepend on the target.
     */
    public static void prependChildren(ExpressionContext argStack, LegoContext context) {
        BaseComponent targetParent = getElementArg(argStack, 0);
        if (targetParent != null) {
            List<BaseComponent> childComponents = new ArrayList<>();
            for (int i = 1; i < OpDispatcher.getArgCount(argStack); i++) {
                BaseComponent newChild = createElementFromNode(context, OpDispatcher.getArg(i, argStack));
                if (newChild != null) {
                    childComponents.add(newChild);
                }
            }
            targetParent.prepend(childComponents);
        }
        OpDispatcher.pushUndefined(argStack);
    }

    /**
     * Same collection loop, handing the rendered components to after on the target so they land as
     * following siblings.
     */
    public static void insertAfterAll(ExpressionContext argStack, LegoContext context) {
        BaseComponent target = getElementArg(argStack, 0);
        if (target != null) {
            List<BaseComponent> childComponents = new ArrayList<>();
            for (int i = 1; i < OpDispatcher.getArgCount(argStack); i++) {
                BaseComponent newChild = createElementFromNode(context, OpDispatcher.getArg(i, argStack));
                if (newChild != null) {
                    childComponents.add(newChild);
                }
            }
            target.after(childComponents);
        }
        OpDispatcher.pushUndefined(argStack);
    }

    /**
     * Same collection loop, handing the rendered components to before with the flag set to true.
     */
    public static void insertBeforeAll(ExpressionContext argStack, LegoContext context) {
        BaseComponent target = getElementArg(argStack, 0);
        if (target != null) {
            List<BaseComponent> childComponents = new ArrayList<>();
            for (int i = 1; i < OpDispatcher.getArgCount(argStack); i++) {
                BaseComponent newChild = createElementFromNode(context, OpDispatcher.getArg(i, argStack));
                if (newChild != null) {
                    childComponents.add(newChild);
                }
            }
            target.before(childComponents, true);
        }
        OpDispatcher.pushUndefined(argStack);
    }

    public static void replaceWith(ExpressionContext argStack, LegoContext context) {
        BaseComponent target = getElementArg(argStack, 0);
        if (target != null) {
            List<BaseComponent> childMembers = new ArrayList<>();
            // The target's origin node and parent are captured before replaceWith changes the
            // tree, because both are needed to splice the parent's origin list afterwards.
            Node targetOriginNode = target.getOriginNode();
            BaseComponent parent = target.getParent();

            List<Node> originNodes = new ArrayList<>();
            for (int i = 1; i < OpDispatcher.getArgCount(argStack); i++) {
                JsValue childArg = OpDispatcher.getArg(i, argStack);
                BaseComponent newChild = createElementFromNode(context, childArg);
                if (newChild != null) {
                    childMembers.add(newChild);
                }

                // Nodes are collected separately from rendering, so the origin list gets every
                // Node argument even when createView returned null for it.
                if (childArg != null && childArg.payload instanceof Node) {
                    originNodes.add((Node) childArg.payload);
                }
            }
            target.replaceWith(childMembers);

            if (parent != null) {
                Node parentOriginNode = parent.getOriginNode();
                // Example: parent origins [a, T, c] with new nodes [x, y] give [a, x, y, T, c]
                // after addAll and [a, x, y, c] after remove(T). If T is not found, the origin
                // list is left untouched.
                int targetIndex = parentOriginNode.getElements().indexOf(targetOriginNode);
                if (targetIndex >= 0) {
                    parentOriginNode.getElements().addAll(targetIndex, originNodes);
                    parentOriginNode.getElements().remove(targetOriginNode);
                }
            }
        }
        OpDispatcher.pushUndefined(argStack);
    }

    /**
     * Pushes nodeName of the component in argument 0, or undefined when it is missing or not a
     * component.
     */
    public static void getNodeName(ExpressionContext argStack) {
        BaseComponent target = getElementArg(argStack, 0);
        if (target != null) {
            OpDispatcher.pushString(target.nodeName(), argStack);
            return;
        }
        OpDispatcher.pushUndefined(argStack);
    }

    /**
     * Pushes innerHTML of the component in argument 0, or undefined when it is missing or not a
     * component.
     */
    public static void getInnerHTML(ExpressionContext argStack) {
        BaseComponent target = getElementArg(argStack, 0);
        if (target != null) {
            OpDispatcher.pushString(target.innerHTML(), argStack);
            return;
        }
        OpDispatcher.pushUndefined(argStack);
    }

    /**
     * Reads the view's on-screen position and size in pixels and converts each through toDp. right
     * and bottom are derived values. Example: x 10 and width 100 give right 110. JSONObject.put
     * throws JSONException for NaN or infinite numbers, and that exception propagates to the
     * caller.
     */
    public static void getBoundingClientRect(ExpressionContext argStack, LegoContext context) throws JSONException {
        int paramCount = OpDispatcher.getArgCount(argStack);
        if (paramCount < 1) {
            OpDispatcher.pushUndefined(argStack);
            return;
        }
        JsValue elementArg = OpDispatcher.getArg(0, argStack);
        if (!(elementArg.payload instanceof BaseComponent)) {
            OpDispatcher.pushUndefined(argStack);
            return;
        }
        BaseComponent component = (BaseComponent) elementArg.payload;
        View v = component.getView();
        // getLocationOnScreen fills index 0 with the screen x and index 1 with the screen y of the
        // view's top-left corner.
        int[] location = new int[2];
        v.getLocationOnScreen(location);

        double x = toDp(NullSafeOps.safeIntArrayGet(location, 0), context);
        double y = toDp(NullSafeOps.safeIntArrayGet(location, 1), context);
        double width = toDp(v.getWidth(), context);
        double height = toDp(v.getHeight(), context);

        JSONObject json = new JSONObject();
        json.put("x", x);
        json.put("y", y);

        json.put("left", x);
        json.put("top", y);
        json.put("width", width);
        json.put("height", height);

        json.put("right", x + width);
        json.put("bottom", y + height);

        // The JSON object is converted into a script value so the caller receives a plain object
        // with the eight keys.
        JsValue rect = ValueConverter.jsonToValue(json);
        OpDispatcher.pushValue(rect, argStack);
    }

    /**
     * Checks the argument count and type explicitly, then pushes the parent group as user data.
     */
    public static void getParentElement(ExpressionContext argStack) {
        int paramCount = OpDispatcher.getArgCount(argStack);
        if (paramCount < 1) {
            OpDispatcher.pushUndefined(argStack);
            return;
        }
        JsValue elementArg = OpDispatcher.getArg(0, argStack);
        if (!(elementArg.payload instanceof BaseComponent)) {
            OpDispatcher.pushUndefined(argStack);
            return;
        }
        BaseComponent component = (BaseComponent) elementArg.payload;
        OpDispatcher.pushUserData(component.getParent(), argStack);
    }

    /**
     * ctx is only used in the dp branch; context must be non-null because getServiceConfig is
     * called on it directly. The result is an int, which callers widen to long when pushing.
     */
    public static int toDpRounded(Context ctx, int px, LegoContext context) {
        LegoLoadOptions options = context.getServiceConfig();
        boolean showLoading = options == null || options.isShowLoading();
        // With no service config, or with loading shown, design units are used; otherwise the dp
        // conversion applies. toDp below branches on the same flag, so both give the same
        // unit.
        return showLoading ? DisplayUtil.pxToDesignRounded(context, px) : DisplayUtil.pxToDp(ctx, px);
    }

    /**
     * Unlike toDpRounded, the Android context for the dp branch comes from the LegoContext itself,
     * and the value stays an unrounded double.
     */
    public static double toDp(int px, LegoContext context) {
        LegoLoadOptions options = context.getServiceConfig();
        boolean showLoading = options == null || options.isShowLoading();
        // Must mirror the branch in toDpRounded so script coordinates come out in the same
        // unit.
        return showLoading ? DisplayUtil.pxToDesign(context, px) : DisplayUtil.pxToDpDouble(context.getContext(), px);
    }

    /**
     * View.getTop is the view's top edge relative to its parent in pixels. That value goes through
     * toDpRounded with the host application as the Android context and is pushed as a long. A
     * missing or non-component argument pushes undefined.
     */
    public static void getOffsetTop(ExpressionContext stack, LegoContext context) {
        int paramCount = OpDispatcher.getArgCount(stack);
        if (paramCount < 1) {
            OpDispatcher.pushUndefined(stack);
            return;
        }
        JsValue elementArg = OpDispatcher.getArg(0, stack);
        if (!(elementArg.payload instanceof BaseComponent)) {
            OpDispatcher.pushUndefined(stack);
            return;
        }
        BaseComponent component = (BaseComponent) elementArg.payload;
        View v = component.getView();
        OpDispatcher.pushLong(toDpRounded(LegoDependency.getHost().getApplication(), v.getTop(), context), stack);
    }

    /**
     * Mirrors getOffsetTop using View.getLeft, the left edge relative to the parent, with the same
     * rounding and the same undefined cases.
     */
    public static void getOffsetLeft(ExpressionContext stack, LegoContext context) {
        int paramCount = OpDispatcher.getArgCount(stack);
        if (paramCount < 1) {
            OpDispatcher.pushUndefined(stack);
            return;
        }
        JsValue elementArg = OpDispatcher.getArg(0, stack);
        if (!(elementArg.payload instanceof BaseComponent)) {
            OpDispatcher.pushUndefined(stack);
            return;
        }
        BaseComponent component = (BaseComponent) elementArg.payload;
        View v = component.getView();
        OpDispatcher.pushLong(toDpRounded(LegoDependency.getHost().getApplication(), v.getLeft(), context), stack);
    }
}
