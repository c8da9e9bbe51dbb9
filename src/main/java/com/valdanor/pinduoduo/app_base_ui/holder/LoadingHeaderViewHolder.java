/*
 * Holder for a loading header row. The constructor leaves loadingHeader null, so it holds nothing
 * until it is assigned.
 */
package com.valdanor.pinduoduo.app_base_ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.app_base_ui.widget.LoadingHeader;

public class LoadingHeaderViewHolder extends RecyclerView.ViewHolder {

    public LoadingHeader loadingHeader;

    public LoadingHeaderViewHolder(View view) {
        super(view);
    }

}
