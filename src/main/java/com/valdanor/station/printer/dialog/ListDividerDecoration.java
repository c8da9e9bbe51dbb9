/*
 * Reserves a one-dip gap under each RecyclerView item by setting only the bottom offset of the
 * rect it is given.
 */
package com.valdanor.station.printer.dialog;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        rect.bottom = ScreenUtil.dip2px(1.0F);
    }
}
