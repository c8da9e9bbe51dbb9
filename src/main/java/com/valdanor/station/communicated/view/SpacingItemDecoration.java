/*
 * Leaves an 8 dp gap below every RecyclerView item, the last one included, and sets no other
 * offset.
 */
package com.valdanor.station.communicated.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = ScreenUtil.dip2px(8f);
    }
}
