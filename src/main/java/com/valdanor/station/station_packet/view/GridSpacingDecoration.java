/*
 * Sets item offsets for a grid: 8 dp below every item, a 4 dp inner gap beside each item, and an
 * outer margin on the far side. The outer margin is half of 80% of the display width minus 258 dp,
 * the same value FilterGroupViewHolder uses to indent its elder-mode title.
 */
package com.valdanor.station.station_packet.view;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        final int position = parent.getChildAdapterPosition(view);
        // Views without an adapter position, such as ones being removed, keep a zero offset.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        final RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        int spanCount = 2;
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        }
        // The column comes from position modulo span count, which holds only when every item takes
        // one span; for example, position 5 in a 2-column grid is column 1.
        final int spanIndex = position % spanCount;
        outRect.bottom = ScreenUtil.dip2px(8f);
        double width = ScreenUtil.getDisplayWidth() * 0.8 - ScreenUtil.dip2px(258f) ;
        int marginLeft = (int) (width / 2);
        // The first column gets the outer margin on its left, and every other column gets it on
        // its right.
        if (spanIndex == 0) {
            outRect.right = ScreenUtil.dip2px(4f);
            outRect.left = marginLeft;
        } else {
            outRect.left = ScreenUtil.dip2px(4f);
            outRect.right = marginLeft;
        }
    }
}
