/*
 * Shows delivery-order search results in a RecyclerView with load-more paging for one of two
 * scenes, 0 and 1. The constructor chooses a presenter class by scene and reads the initial search
 * key from the activity intent. createView builds the adapter, the list and the empty view, and
 * showResults uses all of them, so createView has to run before any results arrive. search and
 * onLoadMore both forward to presenter.loadData, and the presenter reports back through
 * showResults. A card click opens the detail route, sending the id field and scene code that match
 * sceneType.
 */
package com.valdanor.station.rural.home.search.pure;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailAdapter;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailCallback;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailCardHolder;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;

import java.util.List;

/**
 * 运单搜索结果组件，按场景展示预入库或其他站点的运单。
 */
public class RuralPureSearchComponent implements PackageDetailCallback, ResultView, LoadMoreAdapter.OnLoadMoreListener {
    FragmentActivity activity;

    private int sceneType; //0-预入库 1-其他站点
    private PackageDetailAdapter packageDetailCard;
    private LoadMoreAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyView;
    private PureSearchPresenter presenter;
    private TextView emptyText;
    private String searchKey;

    public RuralPureSearchComponent(FragmentActivity activity, int scene) {
        // getStringExtra returns null when the intent has no "search_key", so this empty default
        // is overwritten even then, and searchKey can end up null.
        searchKey = "";
        sceneType = scene;
        this.activity = activity;
        initPresenter(scene);
        searchKey = activity.getIntent().getStringExtra("search_key");
    }

    /**
     * Only scenes 0 and 1 assign a presenter, and both build it with this component as its result
     * view.
     */
    private void initPresenter(int scene) {
        if (scene == 0) {   //预入库
            presenter = new PreStorageSearchModel(this);
        } else if (scene == 1) {    //其他站点
            presenter = new OtherSiteSearchModel(this);
        }
    }


    /**
     * @param size 0-结果为0，其他有结果
     * @apiNote 用于根据不同的场景展示不同的空态文案
     */
    private void updateEmptyState(int size) {
        // A size of 0 shows scene-specific text and swaps the list for the empty view; for a scene
        // other than 0 or 1 the text is left as it was but the views still swap.
        if (size == 0) {
            if (sceneType == 0) {
                NullSafeOps.safeSetText(emptyText, "暂未找到符合条件的预入库运单");
            } else if (sceneType == 1) {
                NullSafeOps.safeSetText(emptyText, "暂未找到符合条件的其他站点运单");
            }
            NullSafeOps.safeSetVisibility(emptyView, View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            NullSafeOps.safeSetVisibility(emptyView, View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showResults(List<DeliveryOrder> results, boolean hasMore) {
        // A null list returns early, leaving the rows and empty state shown before unchanged.
        if (results == null) {
            Logger.w("RuralPureSearchComponent", "onDataRefresh resultList is null");
            return;
        }

        adapter.setData(results);
        adapter.setLoaded(true);
        // hasMore comes from the presenter's full-page check and decides whether scrolling to the
        // end calls onLoadMore.
        adapter.setLoadMoreEnabled(hasMore);
        adapter.notifyDataChanged();
        // The size passed here is the accumulated list's, not the last page's, so a later empty
        // page does not bring back the empty view.
        updateEmptyState(NullSafeOps.safeListSize(results));
    }

    public View createView(ViewGroup parent, FragmentActivity activity, int scene) {
        // The view is inflated with attachToRoot false and then added to parent by hand.
        View view = LayoutInflater.from(activity).inflate(R.layout.rural_search_page_view_pager, parent, false);
        parent.addView(view);
        recyclerView = view.findViewById(R.id.rv_search_result);
        // The scene given here replaces the one stored by the constructor.
        sceneType = scene;
        // If dip2px(24) gives 72 px, a 1080 px wide screen yields cards 1008 px wide.
        int width = ScreenUtil.getDisplayWidth(this.activity) - ScreenUtil.dip2px(24);
        packageDetailCard = new PackageDetailAdapter(this.activity, this, width, getSpanCount(), new PackageDetailCardHolder.CardActionListener() {
            @Override
            public void onConfirm() {

            }

            @Override
            public void onCancel() {

            }
        });
        // The cast throws ClassCastException unless the activity is a BaseStationActivity.
        packageDetailCard.setTrackInfo(((BaseStationActivity) this.activity).getPageParams());
        adapter = new LoadMoreAdapter();
        adapter.registerItemType(DeliveryOrder.class, packageDetailCard);
        adapter.attachToRecyclerView(recyclerView);
        adapter.setOnLoadMoreListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL,false));
        recyclerView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.layout_empty_view);
        emptyText = view.findViewById(R.id.empty_text);
        return view;
    }

    /**
     * Gives the span count passed to the card adapter; subclasses can override it.
     */
    protected int getSpanCount() {
        return 3;
    }

    public void search(String code, boolean refresh) {
        // The activity must implement LoadingView or the cast throws. The key is stored afterwards
        // so that onLoadMore asks for the next page of the same search.
        presenter.loadData(code, refresh, (LoadingView) activity);
        searchKey = code;
    }

    @Override
    public void onLabelClick(String code, int labelPos, String status) {

    }

    @Override
    public void onLabelsChanged(List<String> labels) {

    }

    @Override
    public void onLoadMore() {
        // Load-more always reuses the last searched key and never refreshes.
        presenter.loadData(searchKey, false, (LoadingView) activity);
    }

    @Override
    public void onCardClick(DeliveryOrder item) {
        Bundle bundle = new Bundle();
        // Scene 0 sends packageId with scene code 1, and scene 1 sends deliveryOrderSn with code
        // 2. Any other scene routes with an empty bundle.
        if (sceneType == 0) {
            bundle.putString("site_order_sn", item.packageId);
            bundle.putInt("pure_search_scene", 1);
        } else if (sceneType == 1) {
            bundle.putString("site_order_sn", item.deliveryOrderSn);
            bundle.putInt("pure_search_scene", 2);
        }
        Router.build("rural_packet_detail").with(bundle).go(activity);
    }
}
