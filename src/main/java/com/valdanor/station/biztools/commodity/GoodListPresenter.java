/*
 * Loads a paged goods list from the server and hands each page to a GoodListView. A first-page
 * request draws a new list id from CommonListIdProvider and resets offset and pageIndex. Each
 * applied page then advances both values, and loadMore sends them as they stand. A response is
 * applied only while its list id still equals lastListId, so pages from an older refresh are
 * dropped. When a GoodsCountDown count is pending, applying a page first waits for it on a worker
 * thread and then returns to the UI thread.
 */
package com.valdanor.station.biztools.commodity;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.commodity.provider.CommonListIdProvider;
import com.valdanor.station.biztools.commodity.util.GoodsCountDown;
import com.valdanor.station.biztools.commodity.util.GoodsUtil;
import com.valdanor.station.biztools.entity.GoodsListResponse;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.network.RequestUtil;

import java.util.HashMap;
import java.util.List;

public class GoodListPresenter {

    private final int pageId = 2778;
    private String pageSn = "";
    /**
     * The next page to request. It starts at 1 and rises by one for each applied page.
     */
    private int pageIndex = 1;
    private final int pageSize = 20;
    GoodListView view;
    /**
     * Set by refresh and still in force for later loadMore calls.
     */
    private boolean shouldAwaitCountDown = true;
    private CommonListIdProvider repository = new CommonListIdProvider();
    /**
     * Empty until the first page is requested; loadMore treats empty as nothing to load.
     */
    private String lastListId = "";
    /**
     * The total number of items received for the current list id, sent as offset on the next
     * request. Two pages of 20 items give 40.
     */
    private int offset = 0;

    public void setView(GoodListView view) {
        this.view = view;
    }

    /**
     * 发起商品请求
     */
    public void refresh(String pageSn, boolean shouldAwait) {
        this.shouldAwaitCountDown = shouldAwait;
        requestFirstPage(pageSn);

    }

    /**
     * 初次加载数据接口（重新刷新也调用这个接口）
     */
    public void requestFirstPage(String pageSn) {
        // On PDA devices, or when the goods module is closed, no request is made and the view only
        // gets onNoMoreData.
        if (AppInfo.isPda() || GoodsUtil.isGoodsModuleClosed()) {
            notifyNoMoreData();
            return;
        }
        // A new list id makes any response still in flight for the old id stale, because the
        // callbacks compare their captured id against lastListId.
        repository.generate();
        lastListId = repository.getListId();
        offset = 0;
        this.pageSn = pageSn;
        this.pageIndex = 1;

        requestGoodList(true, lastListId, offset, pageId, pageSn, pageIndex, pageSize);
    }

    public void loadMore() {
        if (AppInfo.isPda() || GoodsUtil.isGoodsModuleClosed()) {
            notifyNoMoreData();
            return;
        }
        if (TextUtils.isEmpty(lastListId)) {
            notifyNoMoreData();
            return;
        }
        PLog.i("GoodListPresenter", "load more");
        // Sends the offset and pageIndex left by the last applied page. After a first page of 20
        // items these are offset 20 and page_index 2.
        requestGoodList(false, lastListId, offset, pageId, pageSn, pageIndex, pageSize);
    }

    /**
     * The callbacks capture listId and isNewRequest, so each response is matched against the id it
     * was requested with, not the current one.
     */
    private void requestGoodList(boolean isNewRequest, String listId, int offset, int pageId, String pageSn, int pageIndex, int pageSize) {
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "list_id", listId);
        NullSafeOps.safeMapPut(params, "offset", offset + "");
        NullSafeOps.safeMapPut(params, "page_id", pageId + "");
        NullSafeOps.safeMapPut(params, "page_sn", pageSn + "");
        NullSafeOps.safeMapPut(params, "page_index", pageIndex + "");
        NullSafeOps.safeMapPut(params, "page_size", pageSize + "");
        PLog.i("GoodListPresenter", "refresh good list, isNewRequest: " + isNewRequest + ", listId: " + listId + ", offset: " + offset + ", pageSn: " + pageSn + ", pageIndex: " + pageIndex);
        RequestUtil.postForm("/api/orion/monet/station/sale/page/goods/list", null, params, new JsonCallback<GoodsListResponse>() {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                super.onFailure(errorCode, errorMessage);
                // A network or server failure reports onLoadResult(false), whatever the list id.
                notifyLoadResult(false);
                PLog.e("GoodListPresenter", "code: " + errorCode + ", errorMsg: " + errorMessage);
            }

            @Override
            public void onSuccess(int statusCode, GoodsListResponse response) {
                handleResponse(statusCode, response);
            }

            public void handleResponse(int statusCode, GoodsListResponse response) {
                super.onSuccess(statusCode, response);
                // A missing response or result is reported as a finished load (true) with no list,
                // and offset and pageIndex stay unchanged.
                if (response == null || response.result == null) {
                    PLog.e("GoodListPresenter", "code: " + statusCode + ", errorMsg: " + (response == null ? "" : response.errorMsg));
                    notifyLoadResult(true);
                    return;
                }

                GoodsListResponse.GoodsListResult result = response.result;
                List<GoodsListResponse.GoodsItem> goodList = result.goodsList;
                if (goodList == null) {
                    PLog.e("GoodListPresenter", "goodList is null");
                    notifyLoadResult(true);
                    return;
                }

                // Waiting happens only when the switch is on (it defaults to true), a count is
                // still pending, and this presenter was told to wait.
                if (AbTest.isTrue("ab_wait_rm_pro_count_down_24000", true)
                        && GoodsCountDown.getInstance().getCount() > 0 && shouldAwaitCountDown) {
                    ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "GoodListPresenter#requestGoodsInfo", new Runnable() {
                        @Override
                        public void run() {
                            PLog.i("GoodListPresenter", "await");
                            // await blocks this worker thread. The page is then applied on the UI
                            // thread, and the list id is checked there, after the wait, because a
                            // refresh may have started in the meantime.
                            if (GoodsCountDown.getInstance().await()) {
                                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "GoodListPresenter#requestGoodsInfo", new Runnable() {
                                    @Override
                                    public void run() {
                                        PLog.i("GoodListPresenter", "handleGoodList");
                                        if (TextUtils.equals(listId, lastListId)) {
                                            handleGoodList(result, isNewRequest, goodList, result.hasMore);
                                        }
                                    }
                                });
                            } else {
                                // If await returns false the page is dropped and the view is told
                                // the load failed.
                                PLog.i("GoodListPresenter", "PersonalCountDownLaunch await got false, please check error stack");
                                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "GoodListPresenter#requestGoodsInfo", new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyLoadResult(false);
                                    }
                                });
                            }
                        }
                    });
                } else if (TextUtils.equals(listId, lastListId)) {
                    handleGoodList(result, isNewRequest, goodList, result.hasMore);
                }
            }
        });
    }

    /**
     * Advances the paging state before notifying the view. An empty page still raises pageIndex by
     * one while offset stays the same.
     */
    private void handleGoodList(
            GoodsListResponse.GoodsListResult result,
            boolean isNewRequest,
            List<GoodsListResponse.GoodsItem> goodList,
            boolean hasMore) {
        offset += NullSafeOps.safeListSize(goodList);
        pageIndex = pageIndex + 1;
        // The static helpers below get the view as the lambda argument, not by reading the field.
        ConsumerUtil.acceptIfNonNull(view, s -> notifyGoodList(result, goodList, hasMore, isNewRequest, s));
    }

    private void notifyLoadResult(boolean isSuccess) {
        ConsumerUtil.acceptIfNonNull(view, s -> notifyResult(isSuccess, s));
    }

    private static void notifyResult(boolean isSuccess, GoodListView s) {
        s.onLoadResult(isSuccess);
    }

    private static void notifyGoodList(GoodsListResponse.GoodsListResult result, List goodList, boolean hasMore, boolean isNewRequest, GoodListView s) {
        s.onGoodListLoaded(result, goodList, hasMore, isNewRequest);
    }

    private void notifyNoMoreData() {
        ConsumerUtil.acceptIfNonNull(view, s -> callNoMoreData(s));
    }

    private static void callNoMoreData(GoodListView s) {
        s.onNoMoreData();
    }

}
