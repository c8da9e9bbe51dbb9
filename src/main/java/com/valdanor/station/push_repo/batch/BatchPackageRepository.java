/*
 * Wraps the candidate package endpoints as form POSTs through RequestUtil: paged listing,
 * deleting, batch scan-in, single scan-in and image lookup. Each method except scanIn builds a
 * string parameter map and posts it. Its JsonCallback first calls the base onSuccess or onFailure,
 * then toasts errors and passes the parsed result, or null, to the caller's callback. Only
 * batchScanIn calls itself: it posts again with confirm_send true after a returned toast is
 * confirmed, and again with the server's batch id while packages remain. Methods that cast context
 * need an Activity or a FragmentActivity.
 */
package com.valdanor.station.push_repo.batch;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.functional.BooleanCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class BatchPackageRepository {
    /**
     * 获取待入库包裹列表
     *
     * @param context  上下文
     * @param offset   分页参数
     * @param callback 回调
     */
    public void fetchCandidatePackages(Context context, int offset, BooleanCallback<BatchPackageListResponse.BatchPackageListResult> callback) {
        // page_index is always "1"; paging depends only on offset, so offset 20 is posted as "20".
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "page_index", "1");
        NullSafeOps.safeMapPut(params, "offset", offset + "");
        RequestUtil.postForm("/api/orion/op/candidate/package/page", null, params, new JsonCallback<BatchPackageListResponse>() {
            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                // On failure the error is toasted through the given context and the callback
                // receives null, so callers can still end their loading state.
                ToastUtil.showWithContext(context, errorMsg);
                if (callback != null) {
                    callback.onCallback(null);
                }
            }

            @Override
            public void onSuccess(int code, BatchPackageListResponse httpResult) {
                handleResponse(code, httpResult);
            }

            public void handleResponse(int code, BatchPackageListResponse httpResult) {
                // A null body returns without calling the callback. Any other body reaches the
                // callback below, even when success is false.
                super.onSuccess(code, httpResult);
                if (httpResult == null) {
                    return;
                }

                if (!httpResult.success) {
                    // context must be an Activity here because of the cast. After the toast, the
                    // result the body carries, possibly null, is still delivered.
                    ToastUtil.showInActivity((Activity) context, httpResult.errorMsg);
                }
                if (callback != null) {
                    callback.onCallback(httpResult.result);
                }
            }
        });
    }

    /**
     * 删除包裹（移除待入库列表）
     *
     * @param context   上下文
     * @param packageId 包裹id
     * @param lightSn   可选的 light_sn 参数
     * @param callback  回调
     */
    public void deletePackage(Context context, long packageId, String lightSn, BooleanCallback<BatchPackageDeleteResponse.DeleteResult> callback) {

        Map<String, String> params = new HashMap<>();
        // package_id is always sent. light_sn is added only when non-empty, so both null and ""
        // leave the key out.
        NullSafeOps.safeMapPut(params, "package_id", String.valueOf(packageId));
        if (!TextUtils.isEmpty(lightSn)) {
            NullSafeOps.safeMapPut(params, "light_sn", lightSn);
        }

        RequestUtil.postForm("/api/orion/op/candidate/package/delete", null, params, new JsonCallback<BatchPackageDeleteResponse>() {
            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                // Transport failures only show a centered toast; this callback is never invoked on
                // this path.
                ToastUtil.showTextCentered(errorMsg);
            }

            @Override
            public void onSuccess(int code, BatchPackageDeleteResponse httpResult) {
                handleResponse(code, httpResult);
            }

            public void handleResponse(int code, BatchPackageDeleteResponse httpResult) {
                super.onSuccess(code, httpResult);
                if (httpResult == null) {
                    return;
                }
                // A missing result or a false result flag counts as failure even if the envelope
                // reports success. The error is toasted and the callback is skipped.
                if (httpResult.result == null || !httpResult.result.result) {
                    ToastUtil.showInActivity((Activity) context, httpResult.errorMsg);
                    return;
                }

                // Success is logged under the presenter tag before the callback receives the
                // delete result.
                PLog.e("BatchPushListPresenter", "deletePackage result");
                if (callback != null) {
                    callback.onCallback(httpResult.result);
                }
            }
        });

    }

    /**
     * 批量入库
     *
     * @param context     上下文
     * @param confirmSend 是否强制入库
     * @param callback    回调
     * @param batchId     服务端返回的批次id，用于继续入库剩余包裹
     */
    public void batchScanIn(Context context, boolean confirmSend, BooleanCallback<BatchScanInResponse> callback, String batchId) {
        Map<String, String> params = new HashMap<>();
        // confirm_send is posted as "true" or "false". batch_id is added only when non-empty, so a
        // first call with null starts without one.
        NullSafeOps.safeMapPut(params, "confirm_send", String.valueOf(confirmSend));
        if (!TextUtils.isEmpty(batchId)) {
            NullSafeOps.safeMapPut(params, "batch_id", batchId);
        }

        RequestUtil.postForm("/api/orion/op/candidate/package/batch/in", null, params, new JsonCallback<BatchScanInResponse>() {
            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                ToastUtil.showTextCentered(errorMsg);
                // The callback is called here and below without a null check, so callers must pass
                // one.
                callback.onCallback(null);
            }

            @Override
            public void onSuccess(int code, BatchScanInResponse httpResult) {
                handleResponse(code, httpResult);
            }

            public void handleResponse(int code, BatchScanInResponse httpResult) {
                super.onSuccess(code, httpResult);
                if (httpResult != null) {
                    // For a toast of type "4", any value delivered to the consumer posts the batch
                    // again with confirmSend true and the original batchId. context must be a
                    // FragmentActivity because of the cast.
                    if (httpResult.toast != null && NullSafeOps.safeStringEquals("4", httpResult.toast.type)) {
                        GlobalToastUtils.showWithCallback(httpResult, (FragmentActivity) context, new ValueConsumer() {
                            @Override
                            public void accept(Object o) {
                                onTypeFourConfirmed((String) o);
                            }

                            public void onTypeFourConfirmed(String o) {
                                PLog.i("BatchPushListPresenter", "package batch in toast type 4");
                                batchScanIn(context, true, callback, batchId);
                            }
                        });
                    } else {

                        // Every other response, including one without a toast, also goes through
                        // showWithCallback. A tapped button with a non-zero event_type posts again
                        // with confirmSend true; a null button or event_type 0 does nothing.
                        GlobalToastUtils.showWithCallback(httpResult, (FragmentActivity) context, new ValueConsumer() {
                            @Override
                            public void accept(Object o) {
                                onButtonConfirmed((SuccessToast.Button) o);
                            }

                            public void onButtonConfirmed(SuccessToast.Button o) {
                                if (o == null) {
                                    return;
                                }
                                if (o.event_type != 0) {// 按钮带事件时强制入库
                                    batchScanIn(context, true, callback, batchId);
                                }
                            }
                        });
                    }

                    // The toast does not block: the success result reaches the callback at once. A
                    // later confirmation starts another request, whose response calls the same
                    // callback again.
                    if (httpResult.success) {
                        callback.onCallback(httpResult);
                        // 还有剩余包裹时用返回的 batchId 继续入库
                        if (httpResult.result != null && !TextUtils.isEmpty(httpResult.result.batchId) && httpResult.result.hasRemain) {
                            batchScanIn(context, confirmSend, callback, httpResult.result.batchId);
                        }
                        return;
                    }
                }
                // Reached for a null body or when success is false: the callback receives null
                // after any toast above has been shown.
                callback.onCallback(null);
            }
        });
    }

    /**
     * 发送入库请求
     *
     * @param callback 回调
     */
    public void scanIn(Map<String, String> params, JsonCallback<BatchPreScanInResponse> callback) {
        // The caller supplies both the parameter map and the JsonCallback, so parsing
        // BatchPreScanInResponse and all error handling are left to the caller.
        RequestUtil.postForm("/api/orion/op/candidate/package/in", null, params, callback);
    }

    /**
     * 查询包裹图片
     *
     * @param context   上下文
     * @param packageId 包裹id
     * @param callback  回调
     */
    public void fetchPackageImage(Context context, long packageId, long imageId, BooleanCallback<BatchImageResponse.Result> callback) {

        Map<String, String> params = new HashMap<>();
        // Both ids are always sent as decimal strings, including 0.
        NullSafeOps.safeMapPut(params, "package_id", String.valueOf(packageId));
        NullSafeOps.safeMapPut(params, "image_id", String.valueOf(imageId));

        RequestUtil.postForm("/api/orion/op/candidate/package/image", null, params, new JsonCallback<BatchImageResponse>() {
            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                // Transport failure only toasts; the callback is not called.
                ToastUtil.showTextCentered(errorMsg);
            }

            @Override
            public void onSuccess(int code, BatchImageResponse httpResult) {
                handleResponse(code, httpResult);
            }

            public void handleResponse(int code, BatchImageResponse httpResult) {
                super.onSuccess(code, httpResult);
                if (httpResult == null) {
                    return;
                }
                // A non-null result is passed on whatever the success flag says. Only a missing
                // result leads to the error toast, and in that case the callback is not called.
                if (httpResult.result != null) {
                    if (callback != null) {
                        callback.onCallback(httpResult.result);
                    }
                    return;
                }
                ToastUtil.showInActivity((Activity) context, httpResult.errorMsg);
            }
        });
    }
}
