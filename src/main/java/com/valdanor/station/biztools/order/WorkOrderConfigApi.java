/*
 * Wraps two parameterless POST requests about work order enablement and passes the parsed
 * WorkOrderResponse to the caller's callback on success. Only checkHasOpen handles failure itself,
 * by showing the server's error message as a short toast.
 */
package com.valdanor.station.biztools.order;

import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.toast.ToastUtil;

public class WorkOrderConfigApi {

    /**
     * 查询开通状态
     */
    public static void queryOpen(final ResultCallback<WorkOrderResponse> callback) {
        RequestUtil.postWithParams("/api/orion/ticket/config/queryOpen",
                null, null, new JsonCallback<WorkOrderResponse>() {
                    @Override
                    public void onSuccess(int statusCode, WorkOrderResponse response) {
                        // Delegates so the base class's success handling runs before the caller's
                        // callback.
                        handleSuccess(statusCode, response);
                    }

                    public void handleSuccess(int statusCode, WorkOrderResponse workOrderResponse) {
                        super.onSuccess(statusCode, workOrderResponse);
                        // The callback runs only on success; on failure this request gives the
                        // caller nothing.
                        callback.accept(workOrderResponse);
                    }
                });
    }

    /**
     * 查询是否开通，失败时提示错误信息
     */
    public static void checkHasOpen(final ResultCallback<WorkOrderResponse> callback) {
        RequestUtil.postWithParams("/api/orion/ticket/config/hasOpen",
                null, null, new JsonCallback<WorkOrderResponse>() {
                    @Override
                    public void onSuccess(int statusCode, WorkOrderResponse response) {
                        handleSuccess(statusCode, response);
                    }

                    public void handleSuccess(int statusCode, WorkOrderResponse workOrderResponse) {
                        super.onSuccess(statusCode, workOrderResponse);
                        callback.accept(workOrderResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        super.onFailure(statusCode, errorMessage);
                        // Shows the server message to the user; the callback is not invoked on
                        // failure.
                        ToastUtil.showShort(errorMessage);
                    }
                });
    }
}
