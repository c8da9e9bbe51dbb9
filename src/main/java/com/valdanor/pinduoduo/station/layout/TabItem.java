package com.valdanor.pinduoduo.station.layout;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A plain holder that carries the tab index, title and icon.
 */
public final class TabItem extends View {
    public int index;
    public CharSequence title;
    public Drawable icon;
}
