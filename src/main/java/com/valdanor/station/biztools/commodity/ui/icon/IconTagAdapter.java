/*
 * Renders a horizontal row of remote icons for a goods item. IconTagContainer creates the adapter
 * and passes in the tag list through setData. RecyclerView then calls onCreateViewHolder and
 * onBindViewHolder, which route through createHolder and bindHolder to the holder's bind. Each
 * icon is scaled to one fixed height, with the width taken from the tag's own size ratio.
 */
package com.valdanor.station.biztools.commodity.ui.icon;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.biztools.entity.GoodsListResponse;

import java.util.ArrayList;
import java.util.List;

public class IconTagAdapter extends RecyclerView.Adapter {
    /**
     * Starts as an empty list and is replaced by reference on each non-null setData call.
     */
    List<GoodsListResponse.IconTag> items;

    // 图标统一高度
    private static final int imageSize = ScreenUtil.dip2px(14);

    public IconTagAdapter() {
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(items);
    }

    public IconTagViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_tag_item, parent, false);
        return new IconTagViewHolder(view);
    }

    public void bindHolder(IconTagViewHolder holder, int position) {
        // Guards against a position beyond the current list, so binding then does nothing.
        if (NullSafeOps.safeListSize(items) > position) {
            holder.bind(position, NullSafeOps.safeListGet(items, position));
        }
    }

    public void setData(List<GoodsListResponse.IconTag> items) {
        // A null list is ignored, so the previous tags stay shown and no refresh happens.
        if (items == null) {
            return;
        }
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only ever produces IconTagViewHolder.
        bindHolder((IconTagViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    static class IconTagViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;

        public IconTagViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.icon_view);
        }

        public void bind(int position, GoodsListResponse.IconTag item) {
            // Tags with no URL or a non-positive size are skipped, which also avoids dividing by
            // zero; a recycled view has its old image and any pending load cleared.
            if (TextUtils.isEmpty(item.iconUrl) || item.height <= 0 || item.width <= 0) {
                GlideUtils.clear(iconView);
                iconView.setImageDrawable(null);
                return;
            }

            // 根据高度设定值，调整相应的宽度，以保证不变形
            int adjustedWidth = (int) (imageSize * (item.width * 1.0) / item.height);
            // Example: a tag of 60×20 gives a decode width of 14dp × 60 / 20, which is 42dp in
            // pixels, truncated to an int. This keeps the aspect ratio at a height of 14dp.
            GlideUtils.with(itemView.getContext()).load(item.iconUrl)
                    .decodeDesiredSize(adjustedWidth,imageSize).into(iconView);

        }
    }


}
