/*
 * Item decoration that gives every RecyclerView item a bottom offset of SPACING, regardless of its
 * position or the adapter's item count.
 */
package com.valdanor.station.uikit.widgets;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class ItemSpaceDecoration extends RecyclerView.ItemDecoration {
    /**
     * Converted from 8dp once, when the class loads.
     */
    public static final int SPACING = ScreenUtil.dip2px(8);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter != null) {
            int itemCount = adapter.getItemCount();
        }
        int itemPosition = parent.getChildAdapterPosition(view);
        outRect.bottom = SPACING;
    }
}
