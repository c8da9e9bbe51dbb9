/*
 * Adapter for the personal page list. It holds a personal info header at position 0 and, unless
 * the device is a PDA or the goods module is closed, a commodity section after it. The items list
 * holds only the Integer view type of each position: 1 for the header and 2 for commodities.
 * Creating and binding anything that is not the header is delegated to a GoodsInfoDelegateAdapter
 * built around this adapter and the parent list.
 */
package com.valdanor.station.rural.home.personal;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.app_base_ui.adapter.BaseLoadingListAdapter;
import com.valdanor.station.R;
import com.valdanor.station.biztools.commodity.GoodsInfoDelegateAdapter;
import com.valdanor.station.biztools.commodity.util.GoodsUtil;
import com.valdanor.station.biztools.commodity.ui.CommodityListViewHolder;
import com.valdanor.station.common.appinfo.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class RuralPersonalAdapter extends BaseLoadingListAdapter {

    private FragmentActivity activity;
    private RuralPersonalFragment fragment;
    private GoodsInfoDelegateAdapter commodityHelper;
    /**
     * Each entry is a view type code; the constructor fills it with either [1] or [1, 2], which
     * fixes getItemCount at 1 or 2.
     */
    private List<Object> items = new ArrayList<>();
    public RuralPersonalAdapter(FragmentActivity activity, RecyclerView parent, RuralPersonalFragment fragment) {
        if (AppInfo.isPda() || GoodsUtil.isGoodsModuleClosed()) {
            items.add(1);
        } else {
            items.add(1);
            items.add(2);
        }
        this.activity = activity;
        this.fragment = fragment;
        this.commodityHelper = new GoodsInfoDelegateAdapter(this, parent, "8629664", "");
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // The header holder is forced to span every column when the list uses a staggered grid;
        // all other view types come from the commodity helper, which receives an empty page sn
        // when there is no fragment.
        if (viewType == 1) {
            View personalInfo = LayoutInflater.from(parent.getContext()).inflate(R.layout.rural_station_personal_vh_info, parent, false);
            return setFullSpan(new RuralPersonalInfoViewHolder(personalInfo, activity, fragment));
        }
        return commodityHelper.createViewHolder(parent, viewType, fragment, fragment == null ? "" : fragment.getDefaultPageSn());
    }

    /**
     * Left empty because binding is done in the payload-aware onBindViewHolder below.
     */
    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {

    }

    /**
     * Applies only when the item's layout params are staggered grid params; with any other layout
     * manager the holder is returned unchanged.
     */
    private RecyclerView.ViewHolder setFullSpan(RecyclerView.ViewHolder holder) {
        if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            lp.setFullSpan(true);
        }
        return holder;
    }

    /**
     * The header is fixed at position 0; the fragment compares this against the first visible
     * position to decide whether the header is on screen.
     */
    public int getPersonalPosition() {
        return 0;
    }

    public GoodsInfoDelegateAdapter getCommodityHelper() {
        return commodityHelper;
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(items);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header; other positions read their Integer code from items, and
        // anything else falls back to 2. Example: items [1, 2] at position 1 gives 2.
        if (position == getPersonalPosition()) {
            return 1;
        } else {
            if (NullSafeOps.safeListGet(items, position) instanceof Integer) {
                return UnboxGuard.unboxInteger((Integer) NullSafeOps.safeListGet(items, position));
            }
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        // Every bind of the header calls refreshOnce, while commodity holders are bound by the
        // helper at the same adapter position.
        if (holder instanceof RuralPersonalInfoViewHolder) {
            ((RuralPersonalInfoViewHolder) holder).refreshOnce();
        } else if (holder instanceof CommodityListViewHolder) {
            commodityHelper.bindViewHolder(holder, position);
        }
    }
}
