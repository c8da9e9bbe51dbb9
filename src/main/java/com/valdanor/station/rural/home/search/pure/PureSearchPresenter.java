/*
 * Keeps the running page number and the accumulated search results. onPageLoaded stores the new
 * page number, clears the list on a refresh, appends the new page and hands the whole list to the
 * result view with a more-pages flag.
 */
package com.valdanor.station.rural.home.search.pure;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;

import java.util.List;

/**
 * 分页获取搜索结果，并交给结果视图显示
 */
public class PureSearchPresenter {
    int pageNo = 1;
    ResultView listener;
    List<DeliveryOrder> results;

    public void loadData(final String key, final boolean refresh, final LoadingView loadingView) {
    }

    public void onPageLoaded(List<DeliveryOrder> results, boolean refresh, int newPageNo) {
        pageNo = newPageNo;
        if (refresh) {
            this.results.clear();
        }
        this.results.addAll(results);
        // A page counts as full only when it holds exactly 10 rows, so a page of 7 turns load-more
        // off.
        boolean hasMore = NullSafeOps.safeListSize(results) == 10;
        listener.showResults(this.results, hasMore);
    }

}
