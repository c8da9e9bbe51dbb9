/*
 * Wraps three form POST requests and turns each JSON reply into a single callback value, with null
 * standing for failure or no data. queryCouriers unwraps the courier list from a
 * CourierListResponse. selfPostJump hands the jump result to a consumer and, on success, writes
 * two pieces of shared state: the static SendRequestUtils.sendTag and the pickup flag on the
 * CourierSelectionState singleton. queryTaskBaseInfo fetches one task and reports the outcome
 * through SendReporter, comparing the status the caller held with the one returned. Results arrive
 * asynchronously through JsonCallback.
 */
package com.valdanor.station.send.appoint;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.biztools.send.SendPageResponse;
import com.valdanor.station.biztools.send.SendRequestUtils;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.send.CourierSelectionState;
import com.valdanor.station.send.entity.TaskListData;
import com.valdanor.station.send.entity.TaskResult;
import com.valdanor.station.send.report.SendReporter;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;

public class CourierApi {
    /**
     * 获取员工列表信息
     */
    public static void queryCouriers(HashMap<String, String> requestParam,
                                     ResultCallback<List<CourierListResponse.CourierInfo>> callback) {
        // Passes null as the second argument and sends requestParam as form fields; the callback
        // is reached from either onSuccess or onFailure of this JsonCallback.
        RequestUtil.postForm("/api/logistics_roubaix/emp/all_sub_accept/query", null, requestParam, new JsonCallback<CourierListResponse>() {
            @Override
            public void onSuccess(int httpCode, CourierListResponse response) {
                super.onSuccess(httpCode, response);
                // Walks response, then data, then couriers through the Optional chain, so a null
                // at any level gives null instead of throwing.
                List<CourierListResponse.CourierInfo> couriers = ConsumerUtil.Optional.of(response)
                        .map(resp -> resp.data)
                        .map(data -> data.couriers)
                        .orElse(null);

                // An empty list is reported the same as a missing one, so callers receive either
                // null or a list with at least one entry.
                if(couriers != null && NullSafeOps.safeListSize(couriers) > 0) {
                    callback.accept(couriers);
                } else {
                    callback.accept(null);
                }
            }

            @Override
            public void onFailure(int httpCode, String errorMsg) {
                super.onFailure(httpCode, errorMsg);
                callback.accept(null);
            }
        });
    }

    /**
     * 请求 self_post 跳转信息，结果交给 consumer
     */
    public static <T> void selfPostJump(ValueConsumer consumer, HashMap<String, String> params) {
        // Unlike queryCouriers, this reads a success flag inside the body: an HTTP success whose
        // success field is false still counts as failure and shows the server's errorMsg.
        RequestUtil.postForm("/api/orion/basic/self_post/jump/v3", null, params, new JsonCallback<SendPageResponse>() {
            @Override
            public void onSuccess(int httpCode, SendPageResponse response) {
                super.onSuccess(httpCode, response);
                // A null body returns before any consumer call, so in this case the consumer is
                // not invoked at all.
                if (response == null){
                    return;
                }

                if(!response.success) {
                    consumer.accept(null);
                    ToastUtil.showShort(response.errorMsg);
                } else {
                    SendPageResponse.SendPageResult data = response.result;
                    if (consumer != null) {
                        if (data != null) {
                            // These two writes happen before consumer.accept, so code run by the
                            // consumer already sees the new sendTag and pickup flag; a null result
                            // leaves both as they were.
                            SendRequestUtils.sendTag = data.backgroundImageUrl;
                            CourierSelectionState.getInstance().setPickupEnabled(data.hitHomeGrey);
                            consumer.accept(data);
                        } else {
                            consumer.accept(null);
                        }
                    }

                }
            }

            @Override
            public void onFailure(int httpCode, String errorMsg) {
                ToastUtil.showShort(errorMsg);
                consumer.accept(null);
            }
        });
    }

    /**
     * 查询任务基础信息
     * <p>
     * 使用 /api/logistics_roubaix/task/baseInfo 接口获取任务信息
     * </p>
     *
     * @param taskId 任务ID
     * @param currentStatus 当前任务状态（用于上报对比）
     * @param mailOrderSn 运单号（用于上报）
     * @param pickCode 取件码（用于上报）
     * @param callback 回调函数
     */
    public static void queryTaskBaseInfo(long taskId, String currentStatus, final String mailOrderSn, final String pickCode,
                                         final ResultCallback<TaskListData.TaskItem> callback) {
        // When the interceptor reports the call handled, the method returns before building params
        // or sending a request, and the callback is not called here.
        if (EfixPatchProxy.interceptStatic(taskId, currentStatus, mailOrderSn, pickCode, callback, 2538).handled) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "task_id", taskId + "");
        // Normalising a null status to an empty string lets the comparison and the reports below
        // treat null and "" alike.
        final String oldTaskStatus = currentStatus != null ? currentStatus : "";

        RequestUtil.postForm("/api/logistics_roubaix/task/baseInfo", null, params, new JsonCallback<TaskResult>() {
            @Override
            public void onFailure(int httpCode, String errorMsg) {
                if (EfixPatchProxy.interceptTwoArgs(httpCode, errorMsg, this, 2557).handled) {
                    return;
                }
                super.onFailure(httpCode, errorMsg);
                // A request failure is reported with success false, an empty new status and the
                // action "fail", then null goes to the callback if one was given.
                SendReporter.reportTaskBaseInfo(taskId, mailOrderSn, pickCode, false, oldTaskStatus, "", "fail");
                ConsumerUtil.acceptIfNonNull(callback, cb -> cb.accept(null));
            }

            @Override
            public void onSuccess(int httpCode, TaskResult response) {
                if (EfixPatchProxy.interceptTwoArgs(httpCode, response, this, 2552).handled) {
                    return;
                }
                super.onSuccess(httpCode, response);
                // The callback at the end receives this value whatever isSuccess() says, while the
                // report below counts it as present only when isSuccess() is also true.
                TaskListData.TaskItem data = ConsumerUtil.Optional.of(response)
                        .map(TaskResult::getData)
                        .orElse(null);

                boolean serverSuccess = response != null && response.isSuccess();
                boolean hasData = serverSuccess && data != null;

                if (hasData) {
                    // 上报接口成功且有数据返回
                    String newTaskStatus = data.taskStatus != null ? data.taskStatus : "";
                    String action;
                    // 如果请求时任务状态为空，返回时任务状态不为空，则任务状态变化，但是不算需要刷新
                    if (!oldTaskStatus.isEmpty() && !newTaskStatus.isEmpty() && !NullSafeOps.safeStringEquals(newTaskStatus, oldTaskStatus)) {
                        action = "remove";
                    } else {
                        action = "update";
                    }
                    SendReporter.reportTaskBaseInfo(taskId, mailOrderSn, pickCode, true, oldTaskStatus, newTaskStatus, action);
                } else {
                    // 接口成功但无数据返回，或 server_code 接口没成功
                    SendReporter.reportTaskBaseInfo(taskId, mailOrderSn, pickCode, false, oldTaskStatus, "", serverSuccess ? "no_data" : "fail");
                }

                // Runs after the report on every success path, including when data is null.
                ConsumerUtil.acceptIfNonNull(callback, cb -> cb.accept(data));
            }
        });
    }
}
