/*
 * Holder whose item view is a GradientTagTextView. bindTag casts the root view and hands it the
 * entity, so the item layout's root has to be that type.
 */
package com.valdanor.station.uikit.widgets.tag;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.station.entity.BannerStyleEntity;
import com.valdanor.station.uikit.widgets.GradientTagTextView;

public class TagViewHolder extends RecyclerView.ViewHolder {
    public TagViewHolder(View itemView) {
        super(itemView);
    }

    public void bindTag(BannerStyleEntity entity) {
        ((GradientTagTextView) this.itemView).bindEntity(entity);
    }
}
