/*
 * Spaces grid cells so that each gap between columns equals horizontalSpacing while every column
 * gives up the same total width. It also adds verticalSpacing above every row except the first.
 */
package com.valdanor.station.send.appoint;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int verticalSpacing;
    private int horizontalSpacing;
    private final String tag = "GridSpaceItemDecoration";

    public GridSpaceItemDecoration(int spanCount, int verticalSpacing, int horizontalSpacing) {
        this.spanCount = spanCount;
        this.verticalSpacing = verticalSpacing;
        this.horizontalSpacing = horizontalSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        // With spanCount 3 and horizontalSpacing 24, columns 0, 1 and 2 get left/right of 0/16,
        // 8/8 and 16/0, so each gap between cells is 24 and every cell loses 16.
        outRect.left = horizontalSpacing * column / spanCount;
        outRect.right = horizontalSpacing
                - horizontalSpacing * (column + 1) / spanCount;

        // Positions below spanCount form the first row and keep a top offset of zero.
        if (position >= spanCount) {
            //不是第一行是距离上一行的距离顶部的距离
            outRect.top = verticalSpacing;
        }
    }
}
