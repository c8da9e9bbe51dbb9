/*
 * Adds edge padding to a horizontal list so its first and last items can be scrolled to the
 * middle, which lets a centre snap select either end.
 */
package com.valdanor.station.personal.monitor.timeselector;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.base.activity.BaseStationActivity;

public class DateSpacingDecoration extends RecyclerView.ItemDecoration {

    private int screenWidth;

    private int screenHeight;

    private int lastChildWidth = 0;

    public DateSpacingDecoration(BaseStationActivity activity, int defWidth) {
        screenWidth = ScreenUtil.getFullScreenWidth(activity);
        screenHeight = ScreenUtil.getFullScreenHeight(activity);
        // Item width used until a laid-out child reports a non-zero width.
        this.lastChildWidth = defWidth;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        int itemCount = parent.getAdapter() != null ? parent.getAdapter().getItemCount() : 0;
        // Before the list is laid out its width is 0, so the full screen width stands in.
        int parentWidth = parent.getWidth() == 0 ? screenWidth : parent.getWidth();
        lastChildWidth = view.getWidth() == 0 ? lastChildWidth : view.getWidth();
        // padding that lets the first and last item reach the center of the list
        int unit = (parentWidth - lastChildWidth) / 2;
        if (position == 0) {
            outRect.left = unit;
        }
        if (position == itemCount - 1) {
            outRect.right = unit;
        }
    }

}
