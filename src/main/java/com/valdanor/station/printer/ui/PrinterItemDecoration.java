/*
 * Adds a 1-pixel bottom offset under paired and discovered printer rows and leaves title and
 * search header rows without a gap.
 */
package com.valdanor.station.printer.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.station.printer.holder.PairedPrinterHolder;
import com.valdanor.station.printer.holder.PrinterBondHolder;

public class PrinterItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The holder type, not the position, decides the gap, so the gap follows rows as they
        // move.
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if((viewHolder instanceof PairedPrinterHolder) || (viewHolder instanceof PrinterBondHolder)){
            outRect.bottom = 1;
        }
    }
}
