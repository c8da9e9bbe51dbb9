/*
 * Feeds a RecyclerView with goods items plus an optional trailing load-more marker, the Integer
 * 9998, all kept in one mixed list. updateGoodList rebuilds or extends that list from each
 * response and stores the response's jumpUrl as listId. getItemCount and getItemViewType read the
 * list, createItemHolder inflates a GoodViewHolder, and onBindViewHolder hands each GoodsItem and
 * the listId to it. Each overridden hook first calls EfixPatchProxy and, when that reports
 * intercepted, returns its result instead of running its own body.
 */
package com.valdanor.station.biztools.commodity.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.app_base_ui.adapter.BaseLoadingListAdapter;
import com.valdanor.pinduoduo.app_base_ui.holder.FooterViewHolder;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.station.R;
import com.valdanor.station.biztools.commodity.ui.GoodViewHolder;
import com.valdanor.station.biztools.entity.GoodsListResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品列表适配器
 */
public class GoodsAdapter extends BaseLoadingListAdapter {

    /**
     * Holds GoodsItem objects and, only at the end, the Integer 9998; updateGoodList is the only
     * method that writes it.
     */
    private final List<Object> goodsList = new ArrayList<>();
    /**
     * Never null, because the constructor keeps the empty map when given null; it is passed to
     * every created GoodViewHolder.
     */
    private Map<String, String> extras = new HashMap<>();
    /**
     * Set from the last response's jumpUrl and passed to each bound goods item.
     */
    private String listId = "";
    private String pageSource = "";

    public GoodsAdapter(Map<String, String> extras, String pageSource) {
        if (extras != null) {
            this.extras = extras;
        }
        this.pageSource = pageSource;
    }

    // 保存底部加载视图的holder
    @Override
    public void bindFooterHolder(RecyclerView.ViewHolder holder) {
        if (EfixPatchProxy.proxyOneArg(holder, this, 179).intercepted)
            return;

        super.bindFooterHolder(holder);
        // Kept in the inherited footerHolder so later footer state calls can reach it; other
        // holder types are ignored.
        if (holder instanceof FooterViewHolder) {
            footerHolder = (FooterViewHolder) holder;
        }
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        PatchResult patchResult = EfixPatchProxy.proxyTwoArgs(parent, viewType, this, 104);
        if (patchResult.intercepted) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        // Every view type, including the 9998 marker, gets the same goods item layout;
        // onBindViewHolder later skips binding data for rows that are not goods.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_guide_item, parent, false);
        return new GoodViewHolder(itemView, pageSource, extras, false);
    }

    public void updateGoodList(GoodsListResponse.GoodsListResult goodsListResult,
                               List<GoodsListResponse.GoodsItem> goods, boolean hasMore, boolean isFirst) {
        try {
            int notifyStart, notifyCount;
            listId = goodsListResult.jumpUrl;
            //移除末尾的加载更多元素（类型为9998）
            if (goodsList.size() > 0 && goodsList.get(goodsList.size() - 1) instanceof Integer
                    && (Integer) goodsList.get(goodsList.size() - 1) == 9998) {
                // The old marker is dropped first so it never ends up in the middle when new goods
                // are appended.
                goodsList.remove(goodsList.size() - 1);
            }
            //根据请求响应数据来处理列表元素
            if (isFirst) {
                notifyStart = 0;
                goodsList.clear();
                goodsList.addAll(goods);
                notifyCount = goods.size();
            } else {
                // Appending starts where the old list ended: [A, B, 9998] plus [C] gives start 2
                // and count 1, or count 2 when hasMore re-adds the marker.
                notifyStart = goodsList.size();
                notifyCount = goods.size();
                goodsList.addAll(goods);
            }
            //发现还有更多数据，则显示加载更多元素
            if (hasMore) {
                goodsList.add(9998);
                ++notifyCount;
            }
            // Footer loading is enabled only while more pages exist, and the footer is shown after
            // every successful update.
            setEnabled(hasMore);
            showFooterState(true);
            PLog.i("GoodsAdapter", "handleGoodList notifyStart: " + notifyStart + ", notifyCnt: " + notifyCount + ", hasMore: " + hasMore);
            // Rows may have been inserted or removed as well as changed, so the whole list is redrawn.
            notifyDataSetChanged();
        } catch (Exception e) {
            PLog.e("GoodsAdapter", "handleGoodList error");
            // On any failure, such as a null result or goods list, the list is emptied rather than
            // left half-updated, and the whole list is redrawn.
            goodsList.clear();
            notifyDataSetChanged();
        }
    }

    public void hideFooter() {
        showFooterState(false);
    }

    /**
     * Returns null for the marker row and for positions at or past the list size.
     */
    public GoodsListResponse.GoodsItem getGoodsItem(int position) {
        if (NullSafeOps.safeListSize(goodsList) > position) {
            Object object = NullSafeOps.safeListGet(goodsList, position);
            if (object instanceof GoodsListResponse.GoodsItem) {
                return (GoodsListResponse.GoodsItem) object;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.proxyNoArg(this, 129);
        if (patchResult.intercepted) {
            return ((Integer) patchResult.result).intValue();
        }
        return NullSafeOps.safeListSize(goodsList);
    }

    @Override
    public int getItemViewType(int position) {
        PatchResult patchResult = EfixPatchProxy.proxyOneArg(position, this, 121);
        if (patchResult.intercepted) {
            return ((Integer) patchResult.result).intValue();
        }
        // Marker entries report their own value, 9998, as the view type, while goods items report
        // 3.
        if (NullSafeOps.safeListGet(goodsList, position) instanceof Integer) {
            return UnboxGuard.unboxInteger((Integer) NullSafeOps.safeListGet(goodsList, position));
        }
        return 3;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (EfixPatchProxy.proxyTwoArgs(holder, position, this, 109).intercepted)
            return;

        super.onBindViewHolder(holder, position);
        // Only goods rows in a GoodViewHolder receive data; the marker row gets nothing beyond the
        // superclass binding above.
        if (getItemCount() > position && NullSafeOps.safeListGet(goodsList, position) instanceof GoodsListResponse.GoodsItem && holder instanceof GoodViewHolder) {
            ((GoodViewHolder) holder).bindData((GoodsListResponse.GoodsItem) NullSafeOps.safeListGet(goodsList, position), listId);
        }
    }
}
