/*
 * A plain View that carries a tab's index, title and icon in public fields. It adds no drawing or
 * behavior of its own, so callers set and read these fields directly.
 */
package com.valdanor.pinduoduo.station.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public final class TabItem extends View {
    public int index;
    public CharSequence title;
    public Drawable icon;

    public TabItem(Context context) {
        super(context);
    }

    public TabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
