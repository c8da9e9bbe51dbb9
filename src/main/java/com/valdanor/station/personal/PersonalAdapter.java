/*
 * RecyclerView adapter for the personal page. It shows a header row with the user's info and,
 * unless the device or mode turns it off, a second row for a goods list. The items list stores
 * each row's view type as an Integer. Header holders are created and refreshed here. Goods holders
 * are created and bound by the GoodsInfoDelegateAdapter built in the constructor. Each overridden
 * method except bindItem first asks a proxy whether it handles the call. If it does, the proxy's
 * result is used instead.
 */
package com.valdanor.station.personal;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.app_base_ui.adapter.BaseLoadingListAdapter;
import com.valdanor.station.R;
import com.valdanor.station.biztools.commodity.GoodsInfoDelegateAdapter;
import com.valdanor.station.biztools.commodity.util.GoodsUtil;
import com.valdanor.station.biztools.commodity.ui.CommodityListViewHolder;
import com.valdanor.station.biztools.elder.ElderUtil;
import com.valdanor.station.common.appinfo.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class PersonalAdapter extends BaseLoadingListAdapter {

    /**
     * Holds one Integer view type per row, 1 for the header and 2 for goods; its size is the item
     * count.
     */
    private final List<Object> items = new ArrayList<>();
    private GoodsInfoDelegateAdapter commodityHelper;

    private FragmentActivity activity;
    private PersonalFragment fragment;

    public PersonalAdapter(FragmentActivity activity, RecyclerView recyclerView, PersonalFragment fragment) {
        // On PDA, with the goods module closed, or in elder mode, only the header row exists:
        // items is [1] and the count is 1. Otherwise items is [1, 2].
        if (AppInfo.isPda() || GoodsUtil.isGoodsModuleClosed() || ElderUtil.isElderMode()) {
            items.add(1);
        } else {
            items.add(1);
            items.add(2);
        }

        this.activity = activity;
        this.fragment = fragment;

        // Goods view holders are created and bound through this delegate, which receives this
        // adapter and the RecyclerView.
        commodityHelper = new GoodsInfoDelegateAdapter(this, recyclerView, "8604215", "9161370");
    }

    /**
     * 让该Holder在瀑布流布局中占满整行
     *
     * @param vh View Holder
     * @return View Holder
     */
    private RecyclerView.ViewHolder setFullSpan(RecyclerView.ViewHolder vh) {
        // Only StaggeredGridLayoutManager params carry a full-span flag; under any other layout
        // manager the holder is returned unchanged.
        if (vh.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) vh.itemView.getLayoutParams()).setFullSpan(true);
        }
        return vh;
    }

    /**
     * Does nothing; both row types are bound in the payload overload of onBindViewHolder below.
     */
    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // When the proxy reports the call handled, its result replaces the holder built below.
        PatchResult patchResult = EfixPatchProxy.proxyTwoArgs(parent, viewType, this, 808);
        if (patchResult.handled) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }

        // 头部情况
        if (viewType == 1) {
            // Elder mode picks its own header layout, and the header is made full-span so it fills
            // the width of a staggered grid. Any other view type goes to the goods delegate, with
            // the fragment's default page sn or an empty string when fragment is null.
            View view = LayoutInflater.from(parent.getContext()).inflate(ElderUtil.isElderMode() ? R.layout.station_personal_vh_info_elders : R.layout.station_personal_vh_info, parent, false);
            return setFullSpan(new PersonalInfoViewHolder(view, activity, fragment));
        } else {
            // 商品模块
            return commodityHelper.createViewHolder(parent, viewType, this.fragment, fragment == null ? "" : fragment.getDefaultPageSn());
        }
    }

    /**
     * Fixed at 0, so the header always sits at position 0 and getItemViewType returns 1 there.
     */
    public int getHeaderCount() {
        return 0;
    }

    public GoodsInfoDelegateAdapter getCommodityHelper() {
        return commodityHelper;
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.proxyNoArg(this, 817);
        if (patchResult.handled) {
            return (Integer) patchResult.result;
        }

        return NullSafeOps.safeListSize(items);
    }

    @Override
    public int getItemViewType(int position) {
        PatchResult patchResult = EfixPatchProxy.proxyOneArg(position, this, 786);
        if (patchResult.handled) {
            return (Integer) patchResult.result;
        }

        if (position == getHeaderCount()) {
            // 头部view type固定为1
            return 1;
        }
        // Past the header, the stored Integer is the view type, e.g. position 1 with items [1, 2]
        // gives 2; a non-Integer entry falls back to 2.
        return (NullSafeOps.safeListGet(items, position) instanceof Integer) ? UnboxGuard.unboxInteger((Integer) NullSafeOps.safeListGet(items, position)) : 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        PatchResult patchResult = EfixPatchProxy.proxyThreeArgs(holder, position, payloads, this, 827);
        if (patchResult.handled) {
            return;
        }

        // Super runs first. Then header holders refresh, goods holders are bound by the delegate,
        // and any other holder type gets nothing more.
        super.onBindViewHolder(holder, position, payloads);

        if (holder instanceof PersonalInfoViewHolder) {
            ((PersonalInfoViewHolder) holder).refresh();
        } else if (holder instanceof CommodityListViewHolder) {
            commodityHelper.bindViewHolder(holder, position);
        }
    }
}
