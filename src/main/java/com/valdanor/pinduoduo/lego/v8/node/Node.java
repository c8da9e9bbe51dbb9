/*
 * Node wraps one component command: an op code or, for custom components, a type string, plus its
 * StyleState attributes and an optional list of child Nodes. The child list is created lazily
 * through getElements and addElement. getImprTrackList walks the tree depth first to collect
 * impression JSON. renewRp walks attribute children, text entities and elements, scaling sizes by
 * a ratio and marking each visited node dirty; only clearDirty resets that flag.
 */
package com.valdanor.pinduoduo.lego.v8.node;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.utils.StyleTextEntityV8;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 具体组件的命令的包装类
 */
public class Node implements Cloneable {

    // 自定义类型，区别调用,正常还是使用id区分Node
    public static final int CUSTOM_OP = -1;
    /**
     * 操作码
     */
    private final int op;
    /**
     * 区分具体的组件类型
     */
    private final String customType;
    public short id;

    /**
     * 存dom的序列化的属性
     */
    StyleState attributeModel;
    /**
     * Child nodes; stays null until getElements or addElement first runs, so hasChild can report
     * false without allocating a list.
     */
    public List<Node> mElements;
    /**
     * Set by setDirty and by every renewRp pass; only clearDirty sets it back to false.
     */
    private boolean dirty;

    public short childLength;

    /**
     * 一些自定义的参数tag，用于一些运算的数据绑定回传
     */
    public Object tag;

    /**
     * Built-in node: customType stays null, so callers tell these nodes apart by op.
     */
    public Node(int op, StyleState attributeModel) {
        this.op = op;
        this.customType = null;
        this.attributeModel = attributeModel;
    }

    /**
     * Custom node: op is fixed at CUSTOM_OP and the component is identified by the type string
     * instead.
     */
    public Node(String type, StyleState attributeModel) {
        this.op = Node.CUSTOM_OP;
        this.customType = type;
        this.attributeModel = attributeModel;
    }

    public void addElement(Node ele) {
        List<Node> list = getElements();
        list.add(ele);
    }

    public void clearDirty() {
        this.dirty = false;
    }

    public StyleState getAttributeModel() {
        return attributeModel;
    }

    public String getCustomType() {
        return customType;
    }

    /**
     * Creates the list on first call, so the result is never null and anything added through it is
     * kept on this node.
     */
    public List<Node> getElements() {
        if (mElements == null) mElements = new ArrayList<>();
        return mElements;
    }

    /**
     * Collects this node's JSON before its descendants', depth first in element order. A node with
     * imprBlocked non-zero contributes nothing, and its children are not visited either. Otherwise
     * its own JSON is added only when imprType is 0 or 2.
     */
    public List<JSONObject> getImprTrackList() {
        List<JSONObject> trackList = new ArrayList<>();
        // 曝光被屏蔽时直接返回空列表
        if (attributeModel != null && attributeModel.imprBlocked != 0) {
            return trackList;
        }
        if (attributeModel != null && attributeModel.getJsonObject() != null && (attributeModel.imprType == 0 || attributeModel.imprType == 2)) {
            trackList.add(attributeModel.getJsonObject());
        }
        if (mElements != null) {
            Iterator<Node> iterator = (Iterator) NullSafeOps.safeListIterator(mElements);

            while (iterator.hasNext()) {
                Node element = iterator.next();
                List<JSONObject> eleTracks = element.getImprTrackList();
                if (eleTracks != null) {
                    trackList.addAll(eleTracks);
                }
            }
        }

        return trackList;
    }

    public int getOp() {
        return op;
    }

    public boolean hasChild() {
        return mElements != null && !mElements.isEmpty();
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Scales this subtree in place: the style model, nodes in attributeModel.children, text
     * entities, then elements. attributeModel must be non-null. Calling it twice scales twice,
     * e.g. ratio 2 applied twice multiplies sizes by 4.
     */
    public void renewRp(float dynamicRatio) {
        this.dirty = true;
        attributeModel.scale(dynamicRatio);
        if (attributeModel.children != null) {
            Iterator<Node> iterator = (Iterator) NullSafeOps.safeListIterator(attributeModel.children);

            while (iterator.hasNext()) {
                Node node = iterator.next();
                node.renewRp(dynamicRatio);
            }

            // After the children are scaled, the children field is replaced by a new ArrayList
            // holding the same nodes in the same order.
            List<Node> newChildren = new ArrayList<>(NullSafeOps.safeListSize(attributeModel.children));
            newChildren.addAll(attributeModel.children);
            attributeModel.children = newChildren;
        }
        if (attributeModel.textEntities != null) {
            Iterator<StyleTextEntityV8> iterator = (Iterator) NullSafeOps.safeListIterator(attributeModel.textEntities);

            while (iterator.hasNext()) {
                StyleTextEntityV8 textEntity = iterator.next();
                textEntity.renewRp(dynamicRatio);
            }
        }
        if (mElements != null) {
            Iterator<Node> iterator = (Iterator) NullSafeOps.safeListIterator(mElements);

            while (iterator.hasNext()) {
                // Elements are read as Object because the list may hold parser nodes as well as
                // Node instances; anything else is skipped.
                Object element = iterator.next();
                if (element instanceof Node) {
                    Node node = (Node) element;
                    node.renewRp(dynamicRatio);
                } else if (element instanceof Parser.Node) {
                    Parser.Node node = (Parser.Node) element;
                    // Only a parser user-data node whose userData holds a Node is descended into;
                    // other parser nodes are not scaled.
                    if (node.type == Parser.Node.TYPE_USER_DATA && node.userData instanceof Node) {
                        Node buildNode = (Node) node.userData;
                        buildNode.renewRp(dynamicRatio);
                    }
                }
            }
        }
    }

    public void setAttributeModel(StyleState attributeModel) {
        this.attributeModel = attributeModel;
    }

    public void setDirty() {
        dirty = true;
    }
}
