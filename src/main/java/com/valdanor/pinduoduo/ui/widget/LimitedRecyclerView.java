/*
 * RecyclerView whose height spec size is capped at maxHeight before normal measuring.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class LimitedRecyclerView extends RecyclerView {
    /**
     * Starts at 0, so until setMaxHeight is called, every spec size is capped to 0.
     */
    private int maxHeight;

    public LimitedRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public LimitedRecyclerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int mode = View.MeasureSpec.getMode(heightSpec);
        int size = View.MeasureSpec.getSize(heightSpec);
        int limit = this.maxHeight;
        // Only the size is clamped and the mode is kept. Example: AT_MOST 800 with maxHeight 400
        // becomes AT_MOST 400.
        if (size > limit) {
            size = limit;
        }
        super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(size, mode));
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
