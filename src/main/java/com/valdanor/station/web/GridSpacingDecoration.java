/*
 * Gives every grid item a 1dp inset on all four sides, converted to pixels once when the class
 * loads; neighbouring items therefore sit 2dp apart and edge items 1dp from the edge.
 */
package com.valdanor.station.web;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    public static final int SPACING = ScreenUtil.dip2px(1.0F);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.bottom = SPACING;
        outRect.top = SPACING;
        outRect.left = SPACING;
        outRect.right = SPACING;
    }
}
