/*
 * RecyclerView item decoration that gives every item the same bottom gap, in pixels, fixed at
 * construction; the other sides are left unchanged.
 */
package com.valdanor.station.uikit;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BottomOffsetDecoration extends RecyclerView.ItemDecoration {
    private int offset;

    public BottomOffsetDecoration(int offset){
        this.offset = offset;
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        rect.bottom = offset;
    }

}
