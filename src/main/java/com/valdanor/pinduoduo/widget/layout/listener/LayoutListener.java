/*
 * Callback interface that receives four int edges: left, top, right and bottom.
 */
package com.valdanor.pinduoduo.widget.layout.listener;

public interface LayoutListener {

    void onLayout(int l, int t, int r, int b);
}
