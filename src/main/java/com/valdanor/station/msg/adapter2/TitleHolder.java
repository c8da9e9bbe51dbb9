/*
 * Holds the module title row shown for Integer item 4; binding changes nothing.
 */
package com.valdanor.station.msg.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class TitleHolder  extends RecyclerView.ViewHolder {

    public TitleHolder(View itemView) {
        super(itemView);
    }

    public void bindData() {

    }
}
