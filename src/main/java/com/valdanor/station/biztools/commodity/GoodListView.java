/*
 * Receives GoodListPresenter's results: loaded pages, the outcome of a load, and the no-more-data
 * signal.
 */
package com.valdanor.station.biztools.commodity;

import com.valdanor.station.biztools.entity.GoodsListResponse;

import java.util.List;

public interface GoodListView {
    void onGoodListLoaded(GoodsListResponse.GoodsListResult result, List<GoodsListResponse.GoodsItem> goodList, boolean hasMore, boolean isNewRequest);

    /**
     * 加载完成
     * @param isSuccess 是否加载成功
     */
    void onLoadResult(boolean isSuccess);

    /**
     * Does nothing unless overridden.
     */
    default void onNoMoreData() {}
}
