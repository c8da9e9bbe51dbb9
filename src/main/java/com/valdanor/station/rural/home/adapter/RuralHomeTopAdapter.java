/*
 * Shows the home top row of count-and-description tiles in a RecyclerView, each sized to a fixed
 * share of the screen width. setItems copies the items, picks a width of a third or a quarter of
 * the screen minus 24dp, then refreshes. Each bind applies that width first, then the text, the
 * colour and the optional link click.
 */
package com.valdanor.station.rural.home.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.biztools.entity.RuralHomeData;
import com.valdanor.station.functional.ColorParser;

import java.util.ArrayList;
import java.util.List;

public class RuralHomeTopAdapter extends RecyclerView.Adapter {

    private List<RuralHomeData.HomeCommonItem> items = new ArrayList<>();
    private Context context;
    /**
     * Read once when the adapter is constructed, so later changes in display width are not picked
     * up.
     */
    private int screenWidth = ScreenUtil.getDisplayWidth();
    /**
     * Default quarter width: on a 1080px screen at density 3, 24dp is 72px, so (1080−72)/4 =
     * 252px.
     */
    private int itemWidth = (screenWidth - ScreenUtil.dip2px(24)) / 4;

    public void setItems(List<RuralHomeData.HomeCommonItem> items) {
        // A null list is ignored and the previous items stay shown.
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
            // With three or fewer items and the AB flag on (it defaults to true), tiles take a
            // third: (1080−72)/3 = 336px. An empty list also takes this branch.
            if (NullSafeOps.safeListSize(items) <= 3 && AbTest.isTrue("ab_fit_view_edge_31800", true)) {
                itemWidth = (screenWidth - ScreenUtil.dip2px(24)) / 3;
            } else {
                itemWidth = (screenWidth - ScreenUtil.dip2px(24)) / 4;
            }


            notifyDataSetChanged();
        }
    }

    public RuralHomeTopAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(items);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The width is applied before the position check, so every bound holder takes the current
        // itemWidth even when binding is skipped.
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        if (layoutParams == null) {
            // A fresh view with no params gets the computed width and fills the parent's height.
            layoutParams = new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            layoutParams.width = itemWidth;
        }
        holder.itemView.setLayoutParams(layoutParams);
        int itemCount = NullSafeOps.safeListSize(items);
        if (position < 0 || position >= itemCount) {
            return;
        }
        RuralHomeData.HomeCommonItem item = NullSafeOps.safeListGet(items, position);
        if (holder instanceof TopViewHolder) {
            TopViewHolder topVh = (TopViewHolder) holder;
            topVh.bind(item);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.rural_home_top_item, parent, false);
        return new TopViewHolder(view);
    }

    static class TopViewHolder extends RecyclerView.ViewHolder {

        public TopViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void bind(final RuralHomeData.HomeCommonItem item) {
            if (item == null) {
                return;
            }
            TextView count = this.itemView.findViewById(R.id.tv_count);
            TextView desc = this.itemView.findViewById(R.id.tv_desc);
            NullSafeOps.safeSetText(count, item.count);
            NullSafeOps.safeSetText(desc, item.desc);
            // Only the exact string "0" is shown grey. Every other value, including null, uses the
            // dark colour.
            if (TextUtils.equals(item.count, "0")) {
                count.setTextColor(ColorParser.parseColor("#9C9C9C"));
            } else {
                count.setTextColor(ColorParser.parseColor("#151516"));
            }
            // The click listener is only set when a link exists. It is cleared otherwise, so a
            // recycled holder does not keep a previous item's listener.
            if (!TextUtils.isEmpty(item.link_url)) {
                this.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RouteNavigator.getInstance().navigateByUrl(itemView.getContext(), item.link_url);
                    }
                });
            } else {
                this.itemView.setOnClickListener(null);
            }
        }
    }

}
