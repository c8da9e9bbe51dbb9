/*
 * A TextView whose scroll checks can be routed to a CanScrollDelegate and whose height is measured
 * with no parent limit. TextWrapperView creates one and installs the delegate through
 * setScrollDelegate.
 */
package com.valdanor.pinduoduo.lego.v8.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

class LegoTextView extends TextView {
    private CanScrollDelegate scrollDelegate;

    public LegoTextView(Context context) {
        super(context);
    }

    public LegoTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public LegoTextView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    public void setScrollDelegate(CanScrollDelegate canScrollDelegate) {
        scrollDelegate = canScrollDelegate;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Axis 0 is passed for horizontal, 1 for vertical, with the direction unchanged; with no
        // delegate, TextView decides.
        if (scrollDelegate != null) return scrollDelegate.canScroll(0, direction);
        return super.canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (scrollDelegate != null) return scrollDelegate.canScroll(1, direction);
        return super.canScrollVertically(direction);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height limit is dropped, so the view reports the full height its lines
        // need; the width spec is passed through unchanged.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }
}
