/*
 * Plain RecyclerView holder that only stores the item view it is given.
 */
package com.valdanor.pinduoduo.app_base_ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SimpleViewHolder extends RecyclerView.ViewHolder{

    public SimpleViewHolder(View view) {
        super(view);
    }
}
