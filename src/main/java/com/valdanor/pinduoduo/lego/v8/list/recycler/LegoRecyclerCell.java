/*
 * Cell data whose Node is built lazily by evaluating a template expression with the cell's index.
 * Each overridden getter first calls ensureNode. ensureNode evaluates only when no node is cached,
 * then copies the cell id, props node, events node, script name and a positive span size from the
 * node's attribute model. With forceRefresh set, getCellId drops the cached node first, so the
 * template is evaluated again.
 */
package com.valdanor.pinduoduo.lego.v8.list.recycler;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.list.CellData;
import com.valdanor.pinduoduo.lego.v8.node.Node;

public class LegoRecyclerCell extends CellData {

    private Parser.Node templateNode;
    private int index;
    private LegoContext context;
    public boolean forceRefresh = false;

    public LegoRecyclerCell(LegoContext context) {
        this.context = context;
    }

    /**
     * A failed or empty evaluation leaves node null, so the next getter tries again.
     */
    private void ensureNode() {
        if (node != null) {
            return;
        }
        node = resolveNode(context);
        if (node != null) {
            setCellId(node.getAttributeModel().cellId);
            setPropsNode(node.getAttributeModel().propsNode);
            setEventsNode(node.getAttributeModel().eventsNode);
            setScriptName(node.getAttributeModel().scriptName);
            // A span size of 0 or less keeps the span size the cell already had.
            if (node.getAttributeModel().spanSize > 0) {
                setSpanSize(node.getAttributeModel().spanSize);
            }
        }
    }

    private Node resolveNode(LegoContext context) {
        // The cell's index is the only argument, so cells that share one template are told apart
        // by position.
        Parser.Node input = new Parser.Node(index);
        Node node = null;
        try {
            Parser.Node parentNode = context.getScriptEngine().evaluateNodeWithArg(templateNode, input);
            if (parentNode != null) {
                // A result counts only if its userData is a Node; any other result yields null.
                if (parentNode.userData instanceof Node) {
                    node = (Node) parentNode.userData;
                }
            }
        } catch (Exception e) {
            // Evaluation errors are printed and swallowed, so callers see a null node, not an
            // exception.
            e.printStackTrace();
        }
        return node;
    }

    @Override
    public String getCellId() {
        // Only getCellId clears the cached node; the other getters reuse whatever ensureNode left.
        if (forceRefresh) {
            // 每次都强制刷新一下
            node = null;
        }
        ensureNode();
        return super.getCellId();
    }

    @Override
    public Node getNode() {
        ensureNode();
        return super.getNode();
    }

    @Override
    public Parser.Node getPropsNode() {
        ensureNode();
        return super.getPropsNode();
    }

    @Override
    public Parser.Node getEventsNode() {
        ensureNode();
        return super.getEventsNode();
    }

    @Override
    public int getSpanSize() {
        ensureNode();
        return super.getSpanSize();
    }

    @Override
    public String getScriptName() {
        ensureNode();
        return super.getScriptName();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTemplateNode(Parser.Node templateNode) {
        this.templateNode = templateNode;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

}
