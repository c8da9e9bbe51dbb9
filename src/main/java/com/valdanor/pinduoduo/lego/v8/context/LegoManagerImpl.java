/*
 * Builds a component tree from a node tree and reconciles it when new nodes arrive, reusing
 * existing components whose class matches. attach must run first, since it supplies the context
 * and the shared ComponentFactory that buildComponent relies on. createView stores the root node,
 * and renderRoot diffs it against the previous root component by child position; when the context
 * has releasables, it also releases videos that drop out of the tree. updateView is a separate
 * reconciliation that matches a container's children by key and then by class.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeListGet;
import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeListIterator;
import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeListSize;
import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapGet;
import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapPut;
import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapSize;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.component.BaseCustomComponent;
import com.valdanor.pinduoduo.lego.v8.component.ComponentGroup;
import com.valdanor.pinduoduo.lego.v8.component.VideoComponent;
import com.valdanor.pinduoduo.lego.v8.node.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LegoManagerImpl implements ViewRenderer {
    LegoContext context;
    ComponentFactory factory;
    Node rootNode;
    BaseComponent rootComponent;
    /**
     * Shared zero-length array that just gives toArray its element type.
     */
    private static BaseComponent[] EMPTY = new BaseComponent[0];

    /**
     * Depth-first walk that adds each VideoComponent it meets and does not descend below one; the
     * set counts each video once.
     */
    private void collectVideoComponents(BaseComponent<?> component,
                                 Set<VideoComponent> videoComponentSet) {
        if (component == null) {
            return;
        }

        if (component instanceof VideoComponent) {
            videoComponentSet.add((VideoComponent) component);
        } else {
            List<BaseComponent> children = component.getChildren();
            if (children != null && safeListSize(children) > 0) {
                Iterator<BaseComponent> iterator = safeListIterator(children);
                while (iterator.hasNext()) {
                    BaseComponent child = iterator.next();
                    collectVideoComponents(child, videoComponentSet);
                }
            }
        }
    }


    /**
     * Creates a component for the node, applies its attributes, then recursively builds its
     * elements. It returns null when no creator is found, and the context's component count rises
     * only on successful builds.
     */
    private BaseComponent buildComponent(Node node) {
        int type = node.getOp();
        BaseComponent component;

        // An op of -1 selects a custom component looked up by its custom type name instead of the
        // numeric registry.
        if (type == -1) {
            component = factory.createCustomComponent(node.getCustomType(), context, node);
        } else {
            component = factory.createComponent(type, context, node);
        }

        if (component == null) {
            context.getLogger().error("LegoManagerImpl", "component name with " + type + " is not existed");
            return null;
        }

        context.componentCount++;
        component.setAttribute(node.getAttributeModel(), node);
        List<Node> elements = node.getElements();
        // Elements are ignored when the component is not a ComponentGroup. Children that fail to
        // build are skipped, so later siblings move up a slot.
        if (elements != null && safeListSize(elements) > 0 && component instanceof ComponentGroup) {
            List<BaseComponent> viewList = new ArrayList<>(safeListSize(elements));
            try {
                Iterator<Node> iterator = safeListIterator(elements);
                while (iterator.hasNext()) {
                    Node childNode = iterator.next();
                    BaseComponent childComponent = buildComponent(childNode);
                    if (null != childComponent) {
                        viewList.add(childComponent);
                    }
                }
            } finally {
                // In finally so the children built before a failing child are still attached while
                // the exception propagates.
                component.addChildComponentBatch(viewList.toArray(EMPTY));
            }
        }


        return component;
    }

    private boolean isMemoEnabled() {
        if (context != null && context.getScriptEngine() != null && context.getScriptEngine().flexConfig != null) {
            return context.getScriptEngine().flexConfig.memoEnabled;
        } else {
            return false;
        }
    }

    /**
     * Compares exact runtime classes, so a subclass of the expected class counts as a different
     * type and forces a rebuild.
     */
    private boolean isSameType(Node node, BaseComponent component) {
        int type = node.getOp();
        if (type == -1) {
            BaseCustomComponent.CustomComponentFactory builder = context.getComponentBuilder(node.getCustomType());
            if (builder.getComponentClass() != component.getClass()) {
                return false;
            }
        } else {
            Class clazz = ComponentRegistry.getComponentClass(type);
            if (clazz != component.getClass()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Element-by-element identity check, not equals: old [A, B] against new [A, C] gives false, as
     * does any size difference.
     */
    private boolean sameElements(List element1, List element2) {
        if (safeListSize(element1) != safeListSize(element2)) {
            return false;
        }

        for (int i = 0; i < safeListSize(element1); i++) {
            if (safeListGet(element1, i) != safeListGet(element2, i)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void attach(LegoContext context) {
        this.context = context;
        this.factory = ComponentFactory.getInstance();
    }

    @Override
    public void detach(LegoContext context) {
        this.context = context;
    }

    @Override
    public LegoContext getPage() {
        return context;
    }

    @Override
    public BaseComponent createView(Node root) {
        this.rootNode = root;
        return renderRoot();
    }

    @Override
    public BaseComponent updateView(Node newNode, BaseComponent oldCom, boolean isTypeSame) {
        if (oldCom == null) {
            return buildComponent(newNode);
        }

        if (isTypeSame && !isSameType(newNode, oldCom)) {
            // 组件类型一致的情况下，才判断类型是否匹配
            PLog.i("LegoV8.LegoManager", "component type is not match, create new component");
            return buildComponent(newNode);
        }

        // The same Node instance as last time leaves attributes and children untouched. Whether
        // the component is marked reused depends on isFixMemoAttach; without the flag, its
        // parent's attach loop treats it as new and calls addChildView.
        if (isMemoEnabled() && newNode == oldCom.getOriginNode()) {
            // 已经被memo了
            PLog.i("LegoV8.LegoManager", "hit memo");
            if (context.isFixMemoAttach()) {
                oldCom.setReused(true);
            }
            return oldCom;
        }

        oldCom.diffAttribute(newNode.getAttributeModel(), newNode);//diff 属性
        // The reused flag tells the parent's attach loop to reattach this component at its index
        // instead of adding it as a new view; that loop clears the flag again.
        oldCom.setReused(true);
        if (!(oldCom instanceof ComponentGroup)) {
            return oldCom;
        }


        List<Node> elements = newNode.getElements();
        Set<String> newReKeys = new HashSet<>();
        Iterator<Node> elementIterator = safeListIterator(elements);
        while (elementIterator.hasNext()) {
            Node ele = elementIterator.next();
            // Collects the keys of new children carrying prop 260 so old children can be matched
            // to them below.
            if (ele.getAttributeModel().hasProp(260)) {
                // 根据key来执行diff逻辑
                newReKeys.add(ele.getAttributeModel().key);
            }
        }

        // 老节点的相关数据
        List<BaseComponent> oldChildrens = oldCom.getChildren();
        Map<String, BaseComponent> theSameKeys = new HashMap<>();
        Map<Class, List<BaseComponent>> typeGroupMap = new HashMap<>();
        Iterator<BaseComponent> childIterator = safeListIterator(oldChildrens);
        while (childIterator.hasNext()) {
            BaseComponent com = childIterator.next();
            // An old child whose key is also among the new keys is set aside for a keyed match,
            // and with duplicate keys the later old child replaces the earlier one in this map.
            // All other old children are queued by exact class in their old order.
            if (com.getAttribute().hasProp(260) && newReKeys.contains(com.getAttribute().key)) {
                // key相同，作diff合并
                safeMapPut(theSameKeys, com.getAttribute().key, com);
            } else {
                Class comClass = com.getClass();
                if (!typeGroupMap.containsKey(comClass)) {
                    // 进行分组
                    safeMapPut(typeGroupMap, comClass, new LinkedList<>());
                }

                ((List<BaseComponent>) safeMapGet(typeGroupMap, comClass)).add(com);
            }
        }

        // 存放diff以后的com在elements中的位置
        BaseComponent[] newComs = new BaseComponent[safeListSize(elements)];

        for (int i = 0; i < safeListSize(elements); i++) {
            Node ele = safeListGet(elements, i);
            boolean findCom = safeMapSize(theSameKeys) > 0 && ele.getAttributeModel().hasProp(260)
                    && theSameKeys.containsKey(ele.getAttributeModel().key);

            if (findCom) {
                BaseComponent theSameCom = (BaseComponent) safeMapGet(theSameKeys, ele.getAttributeModel().key);
                // flat 或 canDiff为true递归diff
                boolean canDiff = !newNode.getAttributeModel().hasProp(261)
                        || newNode.getAttributeModel().flat;
                // Keyed children are diffed with the class check on. When the parent has prop 261
                // and is not flat, the old component is kept untouched.
                BaseComponent newCom = canDiff ? updateView(ele, theSameCom, true) : theSameCom;
                // 将新的组件放到指定位置
                newComs[i] = newCom;
                // A component rebuilt after a class mismatch leaves the old one in theSameKeys, so
                // the old one is removed after attaching. Once a key is reused and removed,
                // another new child with the same key falls to the class branch.
                if (newCom == theSameCom) { // reuse
                    // 从旧key对象中删除
                    theSameKeys.remove(ele.getAttributeModel().key);
                }

            } else {
                int opType = ele.getOp();
                Class comType = opType == -1 ? context.getComponentBuilder(ele.getCustomType()).getComponentClass() : ComponentRegistry.getComponentClass(opType);
                List<BaseComponent> oldComTypeList = (List<BaseComponent>) safeMapGet(typeGroupMap, comType);
                // 按类型进行Diff
                BaseComponent oldTypeComponent = oldComTypeList == null || safeListSize(oldComTypeList) <= 0 ? null : oldComTypeList.remove(0);
                BaseComponent newTypeComponent = updateView(ele, oldTypeComponent, false);
                newComs[i] = newTypeComponent;
            }
        }

        // Everything is detached first so reattachment by index starts from an empty container.
        oldCom.detachAllComFromParent();
        /// 将新的组件放到容器中
        int attachIndex = 0;
        for (int i = 0; i < newComs.length; i++) {
            BaseComponent newComponent = newComs[i];
            // Null slots come from children that failed to build; attachIndex counts only filled
            // slots, so no gaps appear.
            if (newComponent == null) {
                continue;
            }
            if (newComponent.isReused()) {
                newComponent.setReused(false);
                oldCom.attachComToParent(newComponent, attachIndex);
            } else {
                ((ComponentGroup) oldCom).addChildView(newComponent);
            }
            attachIndex++;
        }

        ((ComponentGroup) oldCom).reorderByZIndex();// 调整z-Index顺序
        // 移除未使用到的组件
        for (BaseComponent c : theSameKeys.values()) {
            // Keyed old children that were not reused, and class-queued ones never taken, are not
            // part of the new tree and are removed.
            oldCom.removeDetachedCom(c);
        }
        for (List<BaseComponent> coms : typeGroupMap.values()) {
            if (safeListSize(coms) == 0) {
                continue;
            }
            Iterator<BaseComponent> comIterator = safeListIterator(coms);
            while (comIterator.hasNext()) {
                oldCom.removeDetachedCom(comIterator.next());
            }
        }


        return oldCom;
    }

    /**
     * Re-renders from rootNode, keeping the previous rootComponent when there is no root node.
     * When the context reports releasables, videos are collected before and after the diff and any
     * that vanished are released: before {V1, V2} and after {V2} releases V1.
     */
    public BaseComponent renderRoot() {
        long start = System.currentTimeMillis();
        PLog.d("LegoV8.LegoManager", "render");
        if (rootComponent != null && context != null && context.hasReleasables()) {
            PLog.d("LegoV8.LegoManager", "try to release unUseVideo");
            Set<VideoComponent> videoComponentSet = new HashSet<>();

            collectVideoComponents(rootComponent, videoComponentSet);

            if (rootNode != null) {
                rootComponent = diffComponent(rootNode, rootComponent);
            }

            if (videoComponentSet.size() > 0) {
                PLog.d("LegoV8.LegoManager", "has video component");
                Set<VideoComponent> finalVideoComponentSet = new HashSet<>();

                collectVideoComponents(rootComponent, finalVideoComponentSet);

                Iterator<VideoComponent> iterator = videoComponentSet.iterator();


                while (iterator.hasNext()) {
                    VideoComponent cur = iterator.next();
                    if (!finalVideoComponentSet.contains(cur)) {
                        //release video
                        PLog.i("LegoV8.LegoManager", "release unUseVideo after render");
                        cur.release();
                    }
                }
            }
        } else {
            if (rootNode != null) {
                rootComponent = diffComponent(rootNode, rootComponent);
            }
        }

        PLog.d("LegoV8.LegoManager", "render end, cost %d ", System.currentTimeMillis() - start);

        return rootComponent;
    }


    /**
     * Positional diff: new element i is paired with old child i and recursed into, and extra
     * elements are built fresh. A class mismatch builds a new component in place of the old one,
     * and neither keys nor memo are used here.
     */
    public BaseComponent diffComponent(Node newNode, BaseComponent oldComponent) {
        if (oldComponent == null) {
            return buildComponent(newNode);
        }


        if (!isSameType(newNode, oldComponent)) {
            PLog.i("LegoV8.LegoManager", "component type is not match, create new component");
            return buildComponent(newNode);
        }

        oldComponent.diffAttribute(newNode.getAttributeModel(), newNode);


        List<Node> elements = newNode.getElements();
        List<BaseComponent> oldChildrens = oldComponent.getChildren();
        List<BaseComponent> newChilden = new ArrayList<>();

        for (int i = 0; i < safeListSize(elements); i++) {
            Node child = safeListGet(elements, i);
            BaseComponent child1 = null;
            if (i < safeListSize(oldChildrens)) {
                child1 = safeListGet(oldChildrens, i);
            }

            BaseComponent child2 = diffComponent(child, child1);
            newChilden.add(child2);
        }

        // The child list is rebuilt only when the resulting children differ by identity or count.
        // For example, old [A, B, C] with two same-class elements yields [A, B], and the list is
        // reset to those two.
        if (!sameElements(oldChildrens, newChilden)) {
            PLog.d("LegoV8.LegoManager", "componentList changed reconstruct");
            oldComponent.removeAllComponent();
            Iterator<BaseComponent> iterator = safeListIterator(newChilden);
            while (iterator.hasNext()) {
                BaseComponent c = iterator.next();
                oldComponent.addChildComponent(c, false);
            }
        }

        return oldComponent;
    }
}
