/*
 * Puts 6dp of space to the right of every text tag, matching the gap that TextTagAdapter includes
 * when it estimates how many tags fit.
 */
package com.valdanor.station.biztools.commodity.ui.text;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class TextTagItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        //每个item右侧间距6dp
        outRect.right = ScreenUtil.dip2px(6f);
    }
}
