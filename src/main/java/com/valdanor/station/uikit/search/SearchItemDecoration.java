/*
 * Spacing for a search list: 16dp above only the item at adapter position 0, 12dp below every
 * item, and the given side margin in pixels on the left and right, 0 by default.
 */
package com.valdanor.station.uikit.search;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class SearchItemDecoration extends RecyclerView.ItemDecoration {

    private int sideMargin = 0;

    public SearchItemDecoration() {
    }

    public SearchItemDecoration(int sideMargin) {
        this.sideMargin = sideMargin;
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        if (recyclerView.getChildAdapterPosition(view) == 0) {
            rect.top = ScreenUtil.dip2px(16.0F);
        }
        rect.bottom = ScreenUtil.dip2px(12.0F);
        rect.left = sideMargin;
        rect.right = sideMargin;
    }
}
