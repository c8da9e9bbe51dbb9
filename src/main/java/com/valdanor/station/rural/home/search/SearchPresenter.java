/*
 * Presents package search for a SearchView. search() passes straight through to a SearchModel
 * created in the constructor, and fetchConstantData() loads filter conditions into a static shared
 * list.
 */
package com.valdanor.station.rural.home.search;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.Filter.RuralFilterEntity;
import com.valdanor.station.rural.foundation.SiteOrderQuery;
import com.valdanor.station.rural.foundation.Utils.RuralBaseUtils;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SearchPresenter {

    private SearchRequest searcher;

    private SearchView view;

    public SearchPresenter(SearchView view) {
        this.view = view;
        searcher = new SearchModel();
    }

    /**
     * Only reorders the arguments for SearchRequest, where the query and the view come before the
     * search type.
     */
    public void search(boolean load, JSONObject params, int type, SiteOrderQuery siteOrderQuery, boolean fromHis) {
        searcher.search(load, params, siteOrderQuery, view, type, fromHis);
    }

    /**
     * Fetches filter conditions into the static RuralBaseUtils.constantDicts, shared by every user of
     * that list.
     */
    public void fetchConstantData() {
        // Sent as an empty form; the request carries no parameters.
        Map<String, String> params = new HashMap<>();

        JsonCallback callback = new JsonCallback<RuralFilterEntity>() {
            private void handleConstants(int errorCode, RuralFilterEntity body) {
                Logger.i("SearchActivityPresenter", "fetchConstantData onResponse code == " + errorCode);
                // A null body, null result, null list or empty list keeps the previous shared list
                // unchanged and only logs the code.
                if (body == null || body.result == null || body.result.constantDicts == null || NullSafeOps.safeListSize(body.result.constantDicts) <= 0) {
                    Logger.i("SearchActivityPresenter", "fetchConstantData error " + errorCode);
                } else {
                    // Clearing then adding replaces the contents in place, so holders of the same
                    // list object see the new entries.
                    RuralBaseUtils.constantDicts.clear();
                    RuralBaseUtils.constantDicts.addAll(body.result.constantDicts);
                }
            }

            @Override
            public void onSuccess(int error, RuralFilterEntity body) {
                handleConstants(error, (RuralFilterEntity) body);
            }

            @Override
            public void onFailure(int error, String errorMsg) {
                // Failure only shows the message; the shared list keeps what it held.
                ToastUtil.showTextCentered(errorMsg);
            }
        };
        RequestUtil.postForm("/logistics/codelivery/common/constant/condition/list", null,
                params, callback);
    }
}
