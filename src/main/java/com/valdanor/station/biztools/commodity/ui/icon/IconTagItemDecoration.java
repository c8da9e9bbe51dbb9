/*
 * Puts 3dp of space to the right of every icon, including the last one, by setting only the right
 * edge of each item's offsets.
 */
package com.valdanor.station.biztools.commodity.ui.icon;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class IconTagItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        //每个item右侧间距3dp
        outRect.right = ScreenUtil.dip2px(3f);
    }
}
