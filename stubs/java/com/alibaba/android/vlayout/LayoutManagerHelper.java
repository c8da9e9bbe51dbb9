package com.alibaba.android.vlayout;

import android.view.View;

/**
 * Stand-in for vlayout's (not served) LayoutManagerHelper: what a LayoutHelper may ask of the
 * layout manager (here only the view shown at an adapter position).
 */
public interface LayoutManagerHelper {
    View findViewByPosition(int position);
}
