/*
 * Gives every grid cell the same fixed spacing: 4dp left and right and 8dp below, converted to
 * pixels once when the class loads.
 */
package com.valdanor.station.rural.foundation.Filter.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    public static final int VERTICAL_SPACE = ScreenUtil.dip2px(8.0f);
    public static final int HORIZONTAL_SPACE = ScreenUtil.dip2px(4.0f);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter != null) {
            adapter.getItemCount();
        }
        outRect.left = HORIZONTAL_SPACE;
        outRect.right = HORIZONTAL_SPACE;
        // There is no top offset, so the gap between rows comes only from the bottom offset of the
        // row above.
        outRect.bottom = VERTICAL_SPACE;
    }
}
