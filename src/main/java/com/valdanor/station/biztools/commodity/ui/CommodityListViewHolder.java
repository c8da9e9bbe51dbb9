/*
 * Runs a two-column staggered goods list inside one row of an outer list, and is both the view for
 * GoodListPresenter and the adapter's load-more listener. loadData asks the presenter for the
 * first page of pageId, and the adapter's load-more requests go on to presenter.loadMore. Results
 * come back through onGoodListLoaded, onLoadResult and onNoMoreData, which show or hide the whole
 * row and pass a boolean to the hosting fragment when it implements LoadStateListener. An
 * ImpressionTracker watching the outer and inner lists tracks each reported item, and the report
 * for position 0 may open the excite dialog.
 */
package com.valdanor.station.biztools.commodity.ui;

import android.graphics.Rect;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_base_ui.adapter.BaseLoadingListAdapter;
import com.valdanor.pinduoduo.app_base_ui.widget.nest_recycler.ChildRecyclerView;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.biztools.commodity.GoodListPresenter;
import com.valdanor.station.biztools.commodity.GoodListView;
import com.valdanor.station.biztools.commodity.adapter.GoodsAdapter;
import com.valdanor.station.biztools.commodity.util.GoodsTracker;
import com.valdanor.station.biztools.commodity.util.GoodsUtil;
import com.valdanor.station.biztools.commodity.ui.dialog.ExciteDialog;
import com.valdanor.station.biztools.entity.GoodsListResponse.GoodsItem;
import com.valdanor.station.biztools.entity.GoodsListResponse.GoodsListResult;
import com.valdanor.station.uikit.impression.ImpressionTracker;
import com.valdanor.station.uikit.util.AbUtils;

import java.util.List;
import java.util.Map;

public class CommodityListViewHolder extends RecyclerView.ViewHolder implements BaseLoadingListAdapter.LoadMoreListener, GoodListView {

    /**
     * Starts as an empty string, is replaced by the constructor argument, and loadData passes it
     * to the presenter.
     */
    private String pageId = "";
    private GoodsAdapter adapter;
    public ChildRecyclerView recyclerView;
    private GoodListPresenter presenter;
    private ImpressionTracker impressionHelper;
    private View emptyView;
    private ConstraintLayout rootLayout;
    /**
     * Headers from the fragment; stays null when no fragment is given, and the adapter and
     * impression tracking share this same map.
     */
    private Map<String, String> extraParams;
    /**
     * Set only when the fragment implements LoadStateListener; otherwise notifyStateChanged drops
     * every state change.
     */
    private LoadStateListener stateListener;

    public CommodityListViewHolder(View itemView, RecyclerView outRecyclerView, PDDStationFragment fragment, String pageId, String impressionSourcePage, String extraSource) {
        super(itemView);
        if (fragment != null) {
            extraParams = fragment.getHeaders();
        }
        this.pageId = pageId;
        rootLayout = itemView.findViewById(R.id.goods_list_root);
        emptyView = itemView.findViewById(R.id.goods_list_empty);
        adapter = new GoodsAdapter(this.extraParams, impressionSourcePage);

        recyclerView = (ChildRecyclerView) itemView.findViewById(R.id.goods_list_recycler);
        // Two vertical columns, so the span index read in the decoration below is 0 or 1.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        int horizontalPadding = ScreenUtil.dip2px(12f);
        // Adds the item decoration; the left or right gap comes from the item's real span.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(rect, view, parent, state);
                // gaps follow the column the item is laid out in
                int spanIndex = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
                // For example, span 0 gets 12dp on the left and 4.5dp on the right and span 1 the
                // reverse, so columns sit 9dp apart with 12dp at each edge, plus 8dp above every
                // item.
                if (spanIndex % 2 == 0) {
                    rect.right = ScreenUtil.dip2px(4.5f);
                    rect.left = horizontalPadding;
                } else {
                    rect.right = horizontalPadding;
                    rect.left = ScreenUtil.dip2px(4.5f);
                }
                rect.top = ScreenUtil.dip2px(8);
            }
        });
        recyclerView.setAdapter(adapter);
        // With no item animator, adapter updates apply without animated moves.
        recyclerView.setItemAnimator(null);

        // For each position the tracker reports, the item there is tracked by goods id with the
        // source page and headers; a position with no item is skipped.
        impressionHelper = new ImpressionTracker(outRecyclerView, recyclerView, position -> {
            GoodsItem item = adapter.getGoodsItem(position);
            if (item != null) {
                GoodsTracker.trackGoods(String.valueOf(item.goodsId), impressionSourcePage,
                        extraParams);
                // Only position 0 can open the excite dialog, and only when the fragment is an
                // ExciteListener and the AB flag is on; a null fragment fails the instanceof
                // check.
                if (position == 0) {
                    if (fragment instanceof ExciteDialog.ExciteListener && AbUtils.isExciteChangeApplyEnabled()) {
                        GoodsUtil.showExciteDialog(fragment.getFragmentManager(), (ExciteDialog.ExciteListener) fragment,
                                extraParams, extraSource);
                    }
                }
            }
        });

        // The presenter gets this holder as its view before any loadData call, and the adapter's
        // load-more requests return through onLoadMore.
        presenter = new GoodListPresenter();
        presenter.setView(this);
        adapter.setLoadMoreListener(this);
        if (fragment instanceof LoadStateListener) {
            this.stateListener = (LoadStateListener) fragment;
        }
    }

    private void notifyStateChanged(boolean loading) {
        if (stateListener != null) {
            stateListener.onLoadingChanged(loading);
        }
    }

    @Override
    public void onLoadMore() {
        presenter.loadMore();
    }

    /**
     * Requests the first page for pageId; the result arrives in onGoodListLoaded with isFirstPage
     * set.
     */
    public void loadData() {
        presenter.requestFirstPage(pageId);
    }

    @Override
    public void onGoodListLoaded(GoodsListResult response, List<GoodsItem> dataList,
                                 boolean fromCache, boolean isFirstPage) {
        // The row hides only when the new page is empty and the adapter reports no items yet, so
        // an empty later page leaves earlier items showing; for example, 0 new items with 20
        // already shown takes the else branch.
        if (NullSafeOps.safeListSize(dataList) <= 0 && adapter.getItemCount() <= 0) {
            GoodsUtil.setItemVisible(false, itemView);
            notifyStateChanged(false);
            NullSafeOps.safeSetVisibility(emptyView, View.GONE);
        } else {
            GoodsUtil.setItemVisible(true, itemView);
            notifyStateChanged(true);
            // When there are items, emptyView follows the AB flag: VISIBLE when it is on, GONE
            // when it is off.
            if (AbUtils.isExciteChangeApplyEnabled()) {
                NullSafeOps.safeSetVisibility(emptyView, View.VISIBLE);
            } else {
                NullSafeOps.safeSetVisibility(emptyView, View.GONE);
            }
        }
        // Impressions are reset before the adapter receives a new first page.
        if (isFirstPage) {
            impressionHelper.reset();
        }
        adapter.updateGoodList(response, dataList, fromCache, isFirstPage);
    }

    @Override
    public void onLoadResult(boolean success) {
        // The footer is hidden whether or not the load succeeded; if nothing has loaded, the row
        // hides and false is reported.
        adapter.hideFooter();
        if (adapter.getItemCount() == 0) {
            GoodsUtil.setItemVisible(false, itemView);
            notifyStateChanged(false);
        }
    }

    @Override
    public void onNoMoreData() {
        // Runs the interface's default handling first, then reports false.
        GoodListView.super.onNoMoreData();
        notifyStateChanged(false);
    }
}
