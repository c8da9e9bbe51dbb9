/*
 * Adds one abstract method, createItemView, to BaseAdapter for subclasses that build tag item
 * views.
 */
package com.valdanor.pinduoduo.ui.widget.tags;

import android.view.View;
import android.widget.BaseAdapter;

public abstract class TagCloudAdapter extends BaseAdapter {
    public abstract View createItemView();
}
