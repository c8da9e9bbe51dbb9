/*
 * Holds a tag's bounds, selection flag and row index. getWidth derives the width from the stored
 * bounds, so it is 0 until setBounds is called, and Rect.set does not reorder the edges.
 */
package com.valdanor.pinduoduo.ui.widget.tags;

import android.graphics.Rect;

public class TagItem {
    private Rect bounds = new Rect();
    private boolean selected;
    private int lineIndex;

    public void setBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
    }

    public int getWidth() {
        return bounds.right - bounds.left;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public void setLineIndex(int lineIndex) {
        this.lineIndex = lineIndex;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
