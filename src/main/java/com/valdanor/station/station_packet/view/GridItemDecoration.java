/*
 * Adds spacing to RecyclerView grid items so that a 344dp-wide content area sits centred on the
 * screen. Each item gets an 8dp bottom gap. The first column takes the left screen margin plus a
 * 4dp right gap, and every other column takes a 4dp left gap plus the right margin.
 */
package com.valdanor.station.station_packet.view;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class GridItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int i = parent.getChildAdapterPosition(view);
        // -1 is RecyclerView.NO_POSITION, for example a view that is being removed, so outRect
        // keeps whatever the superclass set.
        if (i == -1) {
            return;
        }

        int rowNum = 2;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            rowNum = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        }
        // Falls back to two columns when the layout manager is not a GridLayoutManager; pos is the
        // column index, e.g. adapter position 5 with 2 spans gives 1.
        int pos = i % rowNum;
        outRect.bottom = ScreenUtil.dip2px(8);
        // 内容区宽344dp居中，剩余宽度两侧均分
        int padding = (ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(344)) / 2;
        if (pos == 0) {
            outRect.right = ScreenUtil.dip2px(4);
            outRect.left = padding;
        } else {
            outRect.left = ScreenUtil.dip2px(4);
            outRect.right = padding;
        }
    }
}
