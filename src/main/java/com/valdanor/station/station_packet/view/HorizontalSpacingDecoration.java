/*
 * Gives every item 4 dp on each side and 8 dp below regardless of position, so adjacent items end
 * up 8 dp apart.
 */
package com.valdanor.station.station_packet.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class HorizontalSpacingDecoration extends RecyclerView.ItemDecoration {
    /**
     * These pixel values are computed once, when the class loads, from the display density at that
     * time.
     */
    public static final int SPACING_SIDE = ScreenUtil.dip2px(4f);
    public static final int SPACING_BOTTOM = ScreenUtil.dip2px(8f);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        final RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (adapter != null) {
            adapter.getItemCount();
        }
        outRect.left = outRect.right = SPACING_SIDE;
        outRect.bottom = SPACING_BOTTOM;
    }
}
