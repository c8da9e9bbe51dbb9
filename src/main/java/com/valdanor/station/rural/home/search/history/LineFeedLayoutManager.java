/*
 * Lays out RecyclerView items left to right and starts a new row when the next item would pass the
 * right edge, like words wrapping in text. Each layout pass scraps every attached view and places
 * every adapter item again from position 0. Three running values drive placement: the width used
 * in the current row, the tallest item in that row, and the summed height of all rows above it.
 * Auto-measure is enabled, so a wrap_content RecyclerView takes its size from the rows laid out
 * here.
 */
package com.valdanor.station.rural.home.search.history;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * <p>
 * 搜索历史项流式布局
 *
 */
public class LineFeedLayoutManager extends RecyclerView.LayoutManager {
    @Override
    public boolean isAutoMeasureEnabled() {
        // Returning true lets RecyclerView measure itself by running this layout, so its height
        // can follow the rows.
        return true;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        // 当前行的已用宽度
        int widthUsed = 0;

        // 当前行的子项中的最大高度
        int lineHeightUsed = 0;

        // 当前行的上方所有行的高度和
        int heightUsed = 0;


        for (int i = 0; i < getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            // 测量子项
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            addView(child);
            measureChildWithMargins(child, 0, 0);

            // 子项宽
            int width = getDecoratedMeasuredWidth(child) + params.leftMargin + params.rightMargin;
            // 子项高
            int height = getDecoratedMeasuredHeight(child) + params.topMargin + params.bottomMargin;

            // 累计当前行的已用宽度
            widthUsed += width;
            // An item stays on the row if the running width still fits, or if it is the row's
            // first item (widthUsed equals its own width), so an item wider than the whole view
            // gets its own row instead of looping. Example with width 300 and items 120, 120, 120:
            // widthUsed goes 120, 240, then 360, which fails both tests, so the third item wraps
            // and widthUsed becomes 120.
            if (widthUsed <= getWidth() || widthUsed == width) {
                // 当前行的子项中的最大高度 - 当前子项高度和当前行的已用最大高度中选取更大的。
                lineHeightUsed = Math.max(lineHeightUsed, height);
                // 执行子项布局
                layoutDecorated(child, widthUsed - width + params.leftMargin, heightUsed + params.topMargin,
                        widthUsed - params.rightMargin, heightUsed + height - params.bottomMargin);
            } else {
                // 超过总宽度, 重置当前行已使用宽度, 以及最大高度
                widthUsed = width;
                // When no row height has been recorded yet, the child's own height is used to
                // avoid stacking it at zero.
                lineHeightUsed = lineHeightUsed == 0 ? height : lineHeightUsed;
                // 累加行高
                heightUsed += lineHeightUsed;

                // 换行后执行子项布局, 此时最左边的值为0。同时行高由于换行变为当前子项的高度。
                layoutDecorated(child, params.leftMargin, heightUsed + params.topMargin,
                        width - params.rightMargin, heightUsed + height - params.bottomMargin);

                // The new row's height starts from the item that opened it.
                lineHeightUsed = height;
            }

        }
    }
}
