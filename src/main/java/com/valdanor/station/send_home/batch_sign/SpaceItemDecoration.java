/*
 * Gives every RecyclerView item an 8dp offset above it and to its right, with the pixel value
 * computed once when the class loads.
 */
package com.valdanor.station.send_home.batch_sign;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    public static final int SPACING = ScreenUtil.dip2px(8.0F);
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = outRect.right = SPACING;
    }
}
