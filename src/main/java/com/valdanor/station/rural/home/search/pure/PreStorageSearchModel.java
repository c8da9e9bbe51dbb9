/*
 * Pages through candidate packages matching a tracking number, ten per request. loadData()
 * computes the page from paging state inherited from PureSearchPresenter, shows the loading view
 * and posts the query. It then hands the reply's candidate list, or an empty list on failure, to
 * onPageLoaded, which passes it to the superclass unchanged. Unlike the delivery order search, it
 * sends no offset, only the page number and size.
 */
package com.valdanor.station.rural.home.search.pure;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.rural.home.response.CandidatePackageResponse;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PreStorageSearchModel extends PureSearchPresenter {

    /**
     * Sets the inherited listener and starts with an empty results list.
     */
    public PreStorageSearchModel(ResultView listener) {
        this.listener = listener;
        results = new ArrayList<>();
    }

    @Override
    public void loadData(String key, boolean refresh, LoadingView loadingView) {
        JSONObject params = new JSONObject();
        // A refresh requests page 1; otherwise it requests pageNo + 1, so after page 1 the next
        // call asks for page 2.
        int requestPage = refresh ? 1 : pageNo + 1;
        try {
            params.put("page_no", requestPage);
            params.put("page_size", 10);
            params.put("tracking_number", key);
        } catch (JSONException e) {
            Logger.e("PreStorageModel", e);
        }
        Logger.i("PreStorageModel","request,content=%s key:%s", key, params.toString());

        // Skipped when no loading view is passed; the same holds for hiding it in the callback.
        ConsumerUtil.acceptIfNonNull(loadingView, LoadingView::showLoading);
        JsonCallback jsonCallback = new JsonCallback<CandidatePackageResponse>() {
            @Override
            public void onFailure(int errorCode, String message) {
                super.onFailure(errorCode, message);
                ConsumerUtil.acceptIfNonNull(loadingView, LoadingView::hideLoading);
                ToastUtil.showTextCentered(message);
                onPageLoaded(new ArrayList<>(), refresh, requestPage);
            }

            @Override
            public void onSuccess(int errorCode, CandidatePackageResponse body) {
                handleResponse(errorCode, (CandidatePackageResponse) body);
            }

            public void handleResponse(int errorCode, CandidatePackageResponse body) {
                super.onSuccess(errorCode, body);
                ConsumerUtil.acceptIfNonNull(loadingView, LoadingView::hideLoading);
                // A null body only hides the loading view and delivers no page.
                if (body == null) {
                    Logger.e("PreStorageModel", "request body null.");
                    return;
                }
                // An unsuccessful reply shows the server message and delivers an empty page for
                // requestPage.
                if (!body.success) {
                    ToastUtil.showTextCentered(body.errorMsg);
                    onPageLoaded(new ArrayList<>(), refresh, requestPage);
                    return;
                }
                CandidatePackageResponse.CandidatePackageResult result = body.result;
                // The candidate list is delivered as DeliveryOrder items; a missing result or list
                // becomes an empty page.
                if (result != null && result.candidatePackageList != null) {
                    Logger.e("PreStorageModel","request suc. size:" + NullSafeOps.safeListSize(result.candidatePackageList));
                    onPageLoaded(result.candidatePackageList, refresh, requestPage);
                } else {
                    Logger.e("PreStorageModel", "request result null.");
                    onPageLoaded(new ArrayList<>(), refresh, requestPage);
                }
            }
        };
        RequestUtil.postRaw("/logistics/codelivery/candidate_package/page/query", null, params.toString(), jsonCallback);
    }

    @Override
    public void onPageLoaded(List<DeliveryOrder> newResults, boolean refresh, int pageNo) {
        super.onPageLoaded(newResults, refresh, pageNo);
    }

}
