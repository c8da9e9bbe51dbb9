/*
 * Node edits are addressed by adapter position. Scrolling takes an anchor name, a top offset or a
 * plain offset with a duration and speed. Visible ranges are reported as VisibleCellInfo objects.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import com.valdanor.pinduoduo.lego.v8.node.Node;

import java.util.List;

/**
 * Operations a list view offers for editing nodes by adapter position and for scrolling.
 */
public interface ListViewCallback {
    void setRootNode(Node rootNode);

    void replaceNode(int position, Node node);

    void insertNode(int position, Node node);

    void removeNode(int position);

    Node getNode(int position);

    List<VisibleCellInfo> getVisibleCells();

    void scrollToAnchor(String anchorName, boolean smooth, int topOffset);

    void notifyCellChanged(ListViewCallback.VisibleCellInfo cellInfo, boolean configChanged, int duration);

    void scrollToTopOffset(int topOffset, boolean smooth);

    void scrollToOffset(int offset, int duration, boolean smooth, float speed);

    /**
     * First and last positions of a visible range; both stay -1 until filled in.
     */
    class VisibleCellInfo {
        public int firstPosition = -1;
        public int lastPosition = -1;

    }
}
