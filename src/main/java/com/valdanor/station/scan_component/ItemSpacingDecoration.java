/*
 * Adds an 8dp gap, converted to pixels once when the class loads, below every RecyclerView item
 * and to its right, except that items at positions 2, 5, 8 and so on get no right gap.
 */
package com.valdanor.station.scan_component;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    public static final int SPACING = ScreenUtil.dip2px(8);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (null != adapter) {
            adapter.getItemCount();
        }
        // 每行第3项不添加右边距
        int xOff = SPACING;
        // A view with no adapter position yields -1, and -1 % 3 is -1 in Java, so such a view
        // keeps the right gap.
        if (2 == parent.getChildAdapterPosition(view) % 3) {
            xOff = 0;
        }

        // 添加下边的间距
        int yOff = SPACING;

        outRect.right = xOff;
        outRect.bottom = yOff;
    }
}
