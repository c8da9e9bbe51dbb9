/*
 * Public TextView with the same scroll routing as LegoTextView: while a CanScrollDelegate is set,
 * both scroll checks ask it with axis 0 or 1 and the direction, otherwise TextView answers;
 * measuring is left to TextView.
 */
package com.valdanor.pinduoduo.lego.v8.view;

import android.content.Context;
import android.widget.TextView;

public class LegoTextView2 extends TextView {

    private CanScrollDelegate canScrollDelegate;

    public LegoTextView2(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return canScrollDelegate != null ? canScrollDelegate.canScroll(0, direction) : super.canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return canScrollDelegate != null ? canScrollDelegate.canScroll(1, direction) : super.canScrollVertically(direction);
    }

    public void setCanScrollDelegate(CanScrollDelegate canScrollDelegate) {
        this.canScrollDelegate = canScrollDelegate;
    }
}
