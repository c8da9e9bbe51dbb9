/*
 * Sends four form POSTs to the pickup backend: listing pending packages, deleting one,
 * initialising and modifying. Each builds a parameter map, posts it through RequestUtil and passes
 * a result or null to a BooleanCallback, showing toasts for errors. Some paths cast the Context to
 * Activity or FragmentActivity, so callers pass an activity. modifyPackage can resend itself after
 * the user confirms a toast.
 */
package com.valdanor.station.rural_scan_component.scanIn;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.BooleanCallback;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInDeleteResponse;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInModifyResponse;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInPackageListResponse;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInQueryResponse;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 扫码揽件 业务请求
 */
public class ScanInPresenter {

    private static final String TAG = "RuralScanInPresenter";

    /**
     * 获取待揽件列表
     */
    public void queryPackageList(final Context context, String action, int offset, BooleanCallback<ScanInPackageListResponse.PackageListResult> callback) {
        // page_index is fixed at "1", so paging goes by offset alone. The callback gets
        // response.result even when success is false (after an error toast), and null on a null
        // response or a transport failure.
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "action", action);
        NullSafeOps.safeMapPut(params, "page_index", "1");
        NullSafeOps.safeMapPut(params, "offset", offset + "");
        RequestUtil.postForm("/logistics/codelivery/cadidate_package/list", null, params, new JsonCallback<ScanInPackageListResponse>() {
            @Override
            public void onSuccess(int code, ScanInPackageListResponse response) {
                handleResponse(code, response);
            }

            public void handleResponse(int code, ScanInPackageListResponse response) {
                // Lets the base JsonCallback handle the response first.
                super.onSuccess(code, response);
                if (response == null) {
                    PLog.i(TAG, "requestRuralPackageList null ");
                    if (callback != null) {
                        callback.onCallback(null);
                    }
                    return;
                }
                PLog.i(TAG, "requestRuralPackageList result: " + response.success);
                if (!response.success) {
                    // context must be an Activity here or the cast throws.
                    ToastUtil.showInActivity((Activity) context, response.errorMsg);
                }
                if (callback != null) {
                    callback.onCallback(response.result);
                }
            }

            @Override
            public void onFailure(int code, String reason) {
                super.onFailure(code, reason);
                // This path accepts any Context.
                ToastUtil.showWithContext(context, reason);
                if (callback != null) {
                    callback.onCallback(null);
                }
                PLog.e(TAG, "requestRuralPackageList fail:" + reason);
            }
        });
    }

    /**
     * 揽件页删除包裹
     */
    public void deletePackage(final Context context, String action, long deletePackageId, String lightSn, BooleanCallback<ScanInDeleteResponse.DeleteResult> callback) {
        // The callback gets the result when one is present. With a response but no result,
        // errorMsg is toasted and the callback gets null; a null response yields null with no
        // toast.
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "package_id", String.valueOf(deletePackageId));
        NullSafeOps.safeMapPut(params, "action", action);
        // light_sn is sent only when non-empty.
        if (!TextUtils.isEmpty(lightSn))
            NullSafeOps.safeMapPut(params, "light_sn", lightSn);
        RequestUtil.postForm("/logistics/codelivery/cadidate_package/delete", null, params, new JsonCallback<ScanInDeleteResponse>() {
            @Override
            public void onSuccess(int code, ScanInDeleteResponse response) {
                handleResponse(code, response);
            }

            public void handleResponse(int code, ScanInDeleteResponse response) {
                super.onSuccess(code, response);
                PLog.i(TAG, "deletePackage onResponse");
                if (response != null) {
                    if (response.result != null) {
                        PLog.i(TAG, "deletePackage result");
                        if (callback != null) {
                            callback.onCallback(response.result);
                        }
                        return;
                    }
                    ToastUtil.showInActivity((Activity) context, response.errorMsg);
                }
                if (callback != null) {
                    callback.onCallback(null);
                }
            }

            @Override
            public void onFailure(int code, String reason) {
                super.onFailure(code, reason);
                ToastUtil.showTextCentered(reason);
                if (callback != null) {
                    callback.onCallback(null);
                }
                PLog.e(TAG, "deletePackage fail:" + reason);
            }
        });
    }


    /**
     * 初始化数据
     */
    public void initPackage(final Context context, BooleanCallback<ScanInQueryResponse.QueryResult> callback) {
        // Sends no parameters. The callback runs only when queryResult is present; a missing
        // result or a failure only shows a toast, and a null response does nothing, so the
        // callback never receives null.
        Map<String, String> params = new HashMap<>();
        RequestUtil.postForm("/logistics/codelivery/action/incabinet/init", null, params, new JsonCallback<ScanInQueryResponse>() {
            @Override
            public void onSuccess(int code, ScanInQueryResponse response) {
                handleResponse(code, response);
            }

            public void handleResponse(int code, ScanInQueryResponse response) {
                super.onSuccess(code, response);
                PLog.i(TAG, "initPackage onResponse");
                if (response != null) {
                    if (response.queryResult != null) {
                        PLog.i(TAG, "initPackage result");
                        if (callback != null) {
                            callback.onCallback(response.queryResult);
                        }
                    } else {
                        ToastUtil.showInActivity((Activity) context, response.errorMsg);
                    }
                }
            }

            @Override
            public void onFailure(int code, String reason) {
                super.onFailure(code, reason);
                ToastUtil.showTextCentered(reason);
                PLog.e(TAG, "initPackage fail:" + reason);
            }
        });
    }

    /**
     * 修改待揽件包裹
     */
    public void modifyPackage(final Context context, final Map<String, String> params, final BooleanCallback<ScanInModifyResponse.ModifyResult> callback) {
        // The caller's map is sent as is, and on a confirm click that same map gains confirm=true
        // and is sent again with the same callback.
        RequestUtil.postForm("/logistics/codelivery/cadidate_package/modify", null, params, new JsonCallback<ScanInModifyResponse>() {
            @Override
            public void onSuccess(int code, ScanInModifyResponse response) {
                handleResponse(code, response);
            }

            public void handleResponse(int code, ScanInModifyResponse response) {
                super.onSuccess(code, response);
                PLog.i(TAG, "modifyPackage onResponse");
                // A null response invokes nothing, not even the callback.
                if (response != null) {
                    // The toast helper sees every response and hands the clicked button to the
                    // handler below.
                    RuralGlobalToastUtils.showToastCallback(response, (FragmentActivity) context, new RuralGlobalToastUtils.ToastCallback() {
                        @Override
                        public void accept(Object data) {
                            handleButton((SuccessToast.Button) data);
                        }

                        public void handleButton(SuccessToast.Button button) {
                            if (button == null) {
                                return;
                            }
                            // Any other event type does nothing here.
                            if (button.event_type == 1001) {
                                // 点"确定按钮"时，设置确认框标识，重新发起请求
                                NullSafeOps.safeMapPut(params, "confirm", "true");
                                modifyPackage(context, params, callback);
                            }
                        }
                    });
                    // A blocking toast stops handling here: the callback is skipped now and runs
                    // only if a confirm click sends the request again.
                    if (response.toast != null && response.toast.need_block) {
                        return;
                    }
                    if (response.result != null) {
                        PLog.i(TAG, "modifyPackage result");
                        if (callback != null) {
                            callback.onCallback(response.result);
                        }
                    } else {
                        if (callback != null) {
                            callback.onCallback(null);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int code, String reason) {
                super.onFailure(code, reason);
                ToastUtil.showTextCentered(reason);
                if (callback != null) {
                    callback.onCallback(null);
                }
                PLog.e(TAG, "modifyPackage fail:" + reason);
            }
        });
    }

}
