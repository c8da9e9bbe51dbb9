/*
 * Callback interface receiving a left, top, right and bottom bounds set.
 */
package com.valdanor.pinduoduo.lego.v8.view;

public interface OnScrollChangedListener {

    void onBoundsSet(int l, int t, int r, int b);
}
