/*
 * Drives the send-home page: it loads the package list and the filter options, sends batch
 * outbound requests, and pushes the results to the page view. List results are flattened into one
 * list of aggregation groups, and a reset load zeroes the detail loader's request counter. A
 * successful batch outbound asks the view to reset. A confirm button in the server's toast can
 * send the batch again with extra parameters.
 */
package com.valdanor.station.send_home;

import android.support.v4.app.FragmentActivity;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.report.BatchPopReporter;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.station_package_common.entity.PacketResultEntity;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.util.JsonUtil;
import com.valdanor.station.util.PageStackManager;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendHomePresenter {
    private final String TAG = "SendHomePresenter";
    private SendHomePageView view;
    private SendHomeMarker model = new SendHomeCallbackImpl();

    public SendHomePresenter(SendHomePageView view) {
        this.view = view;
    }

    // 查询包裹列表
    public void searchPackages(final boolean reset, final FilterModel2 filterModel,
                               final PackageDetailLoader loader) {
        // Posts the filter model's request params. The view is called back on every path; when the
        // request fails or returns no entity or no result, it gets an empty list with total "0".
        String api = "/api/orion/op/package/delivery";

        RequestUtil.postJsonMap(api, null, filterModel.toRequestParams(), new JsonCallback<SendHomeResponse>() {
            @Override
            public void onSuccess(int code, SendHomeResponse searchListEntity) {
                Logger.i(TAG, "doSearch onResponse");
                super.onSuccess(code, searchListEntity);
                int pageIndex = 0;
                // page_index falls back to 0 when missing or not numeric, because Integer.parseInt
                // throws NumberFormatException for null and for text such as "abc".
                try {
                    pageIndex = Integer.parseInt(filterModel.get("page_index"));
                } catch (NumberFormatException e) {
                }
                if (searchListEntity == null) {
                    Logger.i(TAG, "searchListEntity == null");
                    if (view != null) {
                        view.onListLoaded(new ArrayList<>(), reset, pageIndex, "0");
                    }
                    return;
                }

                SendHomeData result = searchListEntity.getResult();
                if (result == null) {
                    Logger.i(TAG, "result == null");
                    if (view != null) {
                        view.onListLoaded(new ArrayList<>(), reset, pageIndex, "0");
                    }
                    // Only the null-result case shows the server's error message; a null entity
                    // shows nothing.
                    ToastUtil.showTextCentered(searchListEntity.errorMsg);
                    return;
                }

                Logger.i(TAG, "doSearch onSuccess, aggregation_package_list.size == " + (result.aggregationPackageList == null ? "0" : NullSafeOps.safeListSize(result.aggregationPackageList)));
                Logger.i(TAG, "doSearch onSuccess, package_list.size == " + (result.packageList != null ? NullSafeOps.safeListSize(result.packageList) : "0"));

                // A fresh load restarts the detail loader's limit count, while appending a page
                // keeps it.
                if (reset) {
                    loader.setRequestCount(0);
                }
                // Server groups come first, and loose packages follow as one added group marked
                // selected and unchecked. For example, 2 groups and 5 loose packages give 3
                // entries, the last holding the 5.
                List<SendHomeData.AggregationItem> aggregationEntityList = new ArrayList<>();
                if (result.aggregationPackageList != null && NullSafeOps.safeListSize(result.aggregationPackageList) > 0) {
                    aggregationEntityList.addAll(result.aggregationPackageList);
                }
                if (result.packageList != null && NullSafeOps.safeListSize(result.packageList) != 0) {
                    SendHomeData.AggregationItem aggregationEntity = new SendHomeData.AggregationItem();
                    aggregationEntity.itemList = result.packageList;
                    aggregationEntity.selected = true;
                    aggregationEntity.checked = false;
                    aggregationEntityList.add(aggregationEntity);
                }

                if (view != null) {
                    view.onListLoaded(aggregationEntityList, reset, pageIndex, result.total);
                }
            }


            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                int pageIndex = 0;
                try {
                    pageIndex = Integer.parseInt(filterModel.get("page_index"));
                } catch (NumberFormatException e) {
                }
                // Failure sends the same empty list and total "0" as a missing result, and then
                // shows the failure message.
                view.onListLoaded(new ArrayList<>(), reset, pageIndex, "0");
                ToastUtil.showTextCentered(msg);
            }
        });
    }

    //------------> 过滤器
    public void fetchFilterOptions() {
        // Requests filter options with no parameters. The view's second argument tells whether a
        // response arrived: it is false on failure, and true on success even when the result is
        // missing and null is passed.
        String api = "/api/orion/op/status/delivery/option";
        Map<String,String> params = new HashMap<>();
        RequestUtil.postWithParams(api, null, params, new JsonCallback<FilterResponse>() {
            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                view.onItemUpdated(null, false);
                ToastUtil.showTextCentered(msg);
            }

            @Override
            public void onSuccess(int code, FilterResponse response) {
                super.onSuccess(code, response);
                Logger.i(TAG, "fetchFilterData onResponse code == " + code);
                if (response != null && response.getResult() != null) {
                    view.onItemUpdated(response.getResult(), true);
                    Logger.i(TAG, "fetch filter data success " + code);
                } else {
                    view.onItemUpdated(null, true);
                    Logger.i(TAG, "fetch filter data error " + code);
                }
            }
        });
    }


    /**
     * Sends one outbound request for several packages, always with out_flag 0 and operate_scene
     * 1071. extra is merged only into the map-built body, so retries happen only on that path.
     */
    public void batchOutPackages(final ArrayList<String> packageIds, final String signer, Map<String, Object> extra) {
        String api = "/api/orion/op/cabinet/out/batch";
        final JSONObject object = new JSONObject();
        // The switch picks how the body is built. Both branches end as a JSON string posted raw,
        // holding the same four fields.
        boolean isMap = AbTest.isTrue("ab_out_batch_50800", true);
        Map<String, Object> map = new HashMap<>();
        if (isMap) {
            NullSafeOps.safeMapPut(map, "package_ids", packageIds);
            NullSafeOps.safeMapPut(map, "out_flag", "0");
            NullSafeOps.safeMapPut(map, "operate_scene", "1071");
            NullSafeOps.safeMapPut(map, "signer", signer);
            if (extra != null) {
                // Keys in extra overwrite base fields of the same name.
                map.putAll(extra);
            }
        } else {
            // If a put throws, the exception is logged and the body is sent with only the fields
            // set before it.
            JSONArray array = new JSONArray(packageIds);
            try {
                object.put("package_ids", array);
                object.put("out_flag", "0");
                object.put("operate_scene", "1071");
                object.put("signer", signer);
            } catch (JSONException e) {
                Logger.e(TAG, e);
            }
        }
        RequestUtil.postRaw(api, null, isMap ? new JSONObject(map).toString() : object.toString(), new JsonCallback<PacketResultEntity>() {
            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                ToastUtil.showTextCentered(msg);
            }

            @Override
            public void onSuccess(int code, PacketResultEntity entity) {
                super.onSuccess(code, entity);
                if (AbTest.isTrue("ab_monitor_add_5080", true)) {
                    // The count is the number of ids sent. The retry flag is always false here,
                    // even for a retry.
                    BatchPopReporter.reportOutbound(NullSafeOps.safeArrayListSize(packageIds), signer, entity != null ? entity.result : false, false,
                            entity);
                }
                // The toast attaches to whatever activity is on top. When there is none, nothing
                // is shown and the view is not reset, even on success.
                if (entity == null || PageStackManager.getInstance().getTopActivity() == null) {
                    return;
                }
                GlobalToastUtils.showWithCallback(entity, (FragmentActivity) PageStackManager.getInstance().getTopActivity(), new ValueConsumer<SuccessToast.Button>() {
                    @Override
                    public void accept(SuccessToast.Button button) {
                        if (button == null) {
                            return;
                        }
                        switch (button.event_type) {
                            case 1:
                                RouteNavigator.getInstance().navigateByUrl(PageStackManager.getInstance().getTopActivity(), button.schema);
                                return;
                            case 1001:
                                // Retries happen only in map mode: the toast ext becomes extra for
                                // a new request with the same ids and signer. In JSON mode this
                                // button does nothing.
                                if (isMap && entity.toast != null) {
                                    Map<String, Object> map = JsonUtil.toStringObjectMap(entity.toast.ext);
                                    batchOutPackages(packageIds, signer, map);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                });
                // The reset follows success at once, whatever button the user later presses.
                if (entity.success) {
                    view.onReset();
                }
            }
        });
    }
}
