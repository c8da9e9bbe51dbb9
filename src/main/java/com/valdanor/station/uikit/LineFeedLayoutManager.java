/*
 * Lays out RecyclerView items left to right in rows, wrapping to a new row when the next item
 * would pass the view's width, the way text breaks into lines. onLayoutChildren scraps all
 * attached views, then measures and places every item in a single pass. Afterwards it tells the
 * optional listener if any wrap happened. Auto-measure lets a wrap_content RecyclerView size
 * itself from the placed children.
 */
package com.valdanor.station.uikit;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LineFeedLayoutManager extends RecyclerView.LayoutManager {

    private OnChangeLineListener changeLineListener;

    public interface OnChangeLineListener {
        void onChangeLine();
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    public void setOnChangeLineListener(OnChangeLineListener changeLineListener) {
        this.changeLineListener = changeLineListener;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        //测量并放置item对于ViewHolder
        detachAndScrapAttachedViews(recycler);
        int count = getItemCount();
        // 当前Item的左上角的坐标
        int left = 0;
        int top = 0;
        // 右下角的坐标
        int right = 0;
        // Despite its name, bottom holds the height of the tallest item in the current row, not a
        // coordinate.
        int bottom = 0;
        //定义一个标志位，用于标记此次布局是否出现换行，默认为false
        boolean isChangeLine = false;
        for (int i = 0; i < count; i++) {
            View child = recycler.getViewForPosition(i);
            final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            //测量child
            addView(child);
            measureChildWithMargins(child, 0, 0);
            // 计算child占用的矩形大小
            int decoratedMeasureWidth = getDecoratedMeasuredWidth(child)
                    + layoutParams.leftMargin + layoutParams.rightMargin;
            int decoratedMeasureHeight = getDecoratedMeasuredHeight(child)
                    + layoutParams.topMargin + layoutParams.bottomMargin;
            // 递增当前Item的右坐标
            right += decoratedMeasureWidth;
            // 判断是否需要换行(Item的右坐标是否超过RecyclerView的宽度)
            if (right <= getWidth() || right == decoratedMeasureWidth) {
                // 不需要换行
                layoutDecorated(child, right - decoratedMeasureWidth + layoutParams.leftMargin,
                        top + layoutParams.topMargin,
                        right - layoutParams.rightMargin,
                        top + decoratedMeasureHeight - layoutParams.bottomMargin);
                bottom = Math.max(bottom, decoratedMeasureHeight);
            } else {
                //需要换行
                // 说明：健壮性考虑，如果是第一个Child就超过了
                // RecyclerView宽度，需要赋值给bottom
                if (bottom == 0) {
                    bottom = decoratedMeasureHeight;
                }
                // 累加之前行的高度
                top += bottom;
                // 新的一行从最左边开始摆放
                left = 0;
                // 以当前childView的宽度赋值给Item的右坐标
                right = decoratedMeasureWidth;
                bottom = decoratedMeasureHeight;
                isChangeLine = true;
                layoutDecorated(child, left + layoutParams.leftMargin,
                        top + layoutParams.topMargin,
                        right - layoutParams.rightMargin,
                        top + bottom - layoutParams.bottomMargin);

            }
        }
        // 如果有新增行出现
        if (isChangeLine) {
            if (changeLineListener != null) {
                changeLineListener.onChangeLine();
            }
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }
}
