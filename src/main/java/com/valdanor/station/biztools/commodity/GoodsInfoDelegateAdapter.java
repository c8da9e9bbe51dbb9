/*
 * Gives a host RecyclerView adapter one full-width goods-info row, backed by a single
 * CommodityListViewHolder that is created once and then reused. Each bind links that holder's
 * child list to the host adapter when the host is a BaseLoadingListAdapter. Each bind also reloads
 * the goods data, unless the device is a PDA or the goods module is closed.
 */
package com.valdanor.station.biztools.commodity;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.app_base_ui.adapter.BaseLoadingListAdapter;
import com.valdanor.pinduoduo.app_base_ui.widget.nest_recycler.ChildRecyclerView;
import com.valdanor.station.R;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.biztools.commodity.util.GoodsUtil;
import com.valdanor.station.biztools.commodity.ui.CommodityListViewHolder;
import com.valdanor.station.common.appinfo.AppInfo;

public class GoodsInfoDelegateAdapter {
    private String tag = "";
    private String sn = "";
    private CommodityListViewHolder currentHolder;
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;

    public GoodsInfoDelegateAdapter(RecyclerView.Adapter adapter, RecyclerView recyclerView, String tag, String sn) {
        this.adapter = adapter;
        this.tag = tag;
        this.recyclerView = recyclerView;
        this.sn = sn;
    }

    /**
     * Only staggered-grid layout params get full span; any other layout params are left as they
     * are.
     */
    private RecyclerView.ViewHolder setFullSpan(RecyclerView.ViewHolder holder) {
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
        }
        return holder;
    }

    private void attachChildView(ChildRecyclerView recyclerView) {
        if (adapter instanceof BaseLoadingListAdapter) {
            ((BaseLoadingListAdapter) adapter).setChildRecyclerView(recyclerView);
        }
    }

    /**
     * A view is inflated on every call, but only the first call uses it. Later calls return the
     * same holder.
     */
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType, PDDStationFragment fragment, String pageSn) {
        View goodsInfoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.goods_info_vh, parent, false);
        if (currentHolder == null) {
            currentHolder = new CommodityListViewHolder(goodsInfoView, recyclerView, fragment, pageSn, tag, sn);
        }
        return setFullSpan(currentHolder);
    }

    public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommodityListViewHolder) {
            CommodityListViewHolder viewHolder = (CommodityListViewHolder) holder;
            // When a different holder is bound and the switch is on (it defaults to true), that
            // holder becomes current and its child list is attached. Otherwise the current
            // holder's child list is attached again.
            if (viewHolder != currentHolder && AbTest.isTrue("ab_pro_child_vh_illegal_30010", true)) {
                PLog.w("GoodsInfoDelegateAdapter", "onBindViewHolder found childViewHolder not equal to pre holder");
                currentHolder = viewHolder;
                attachChildView(viewHolder.recyclerView);
            } else {
                if (currentHolder != null) {
                    attachChildView(currentHolder.recyclerView);
                }
            }
            // Every bind of this row reloads its data.
            refreshInfo();
        }
    }

    public void refreshInfo() {
        if (AppInfo.isPda() || GoodsUtil.isGoodsModuleClosed()) {
            return;
        }
        PLog.i("GoodsInfoDelegateAdapter", "good info refresh: " + currentHolder);
        if (currentHolder != null) {
            currentHolder.loadData();
        }
    }
}
