/*
 * Supplies the Drawable icon for the tab at a given index.
 */
package com.valdanor.pinduoduo.station.layout;

import android.graphics.drawable.Drawable;

public interface TabIconProvider {
    Drawable getIcon(int index);
}
