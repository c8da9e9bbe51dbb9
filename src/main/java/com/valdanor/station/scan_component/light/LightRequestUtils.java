/*
 * Wraps three station endpoints as static calls that post a request and turn the reply into
 * callbacks for the caller. operateBind and checkRepairedSn post JSON maps and report through a
 * result method plus a done method. When the response carries a toast, the done call is left to
 * the toast dialog's listeners instead of being made directly. queryDeviceSnByGroup posts a form
 * and calls its consumer once on each path. Failures and error responses show errorMsg as a toast.
 */
package com.valdanor.station.scan_component.light;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.support.SafeInvoker;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.scan_component.entity.BooleanResultResponse;
import com.valdanor.station.scan_component.entity.DeviceBindResponse;
import com.valdanor.station.scan_component.entity.DeviceSnListResponse;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LightRequestUtils {

    /**
     * ctx must be a FragmentActivity whenever the response has a toast, since it is cast for the
     * dialog. opType is sent as a decimal string (10 becomes "10") and is passed back unchanged in
     * onOperateResult.
     */
    public static void operateBind(Context ctx, List<String> deviceSnList, int opType, OperateBindCallback cb) {
        String url = "/api/orion/post_helper/station/operate_bind";
        Map<String, Object> paramMap = new HashMap<>();
        NullSafeOps.safeMapPut(paramMap,"operate_type", "" + opType);
        NullSafeOps.safeMapPut(paramMap,"device_sn_list", deviceSnList);

        RequestUtil.postJsonMap(url, null, paramMap, new JsonCallback<DeviceBindResponse>() {
            @Override
            public void onSuccess(int i, DeviceBindResponse o) {
                DeviceBindResponse operateResponse = (DeviceBindResponse) o;
                handleOperateResponse(i, operateResponse);
            }

            public void onFailure(int errorCode, String errorMsg) {
                // A transport failure skips onOperateResult, ends the flow, then toasts the
                // message.
                SafeInvoker.acceptIfPresent(cb, OperateBindCallback::onOperateDone);
                ToastUtil.showWithContext(ctx, errorMsg);
            }

            public void handleOperateResponse(int i, DeviceBindResponse response) {
                // A null body ends the flow without a result or a toast.
                if (response == null) {
                    PLog.e("LightRequestUtils", "response is null");
                    SafeInvoker.acceptIfPresent(cb, OperateBindCallback::onOperateDone);
                    return;
                }
                boolean showToastDialog = false;
                //对toast通用字段解析
                if (response.toast != null) {
                    showToastDialog = true;
                    // Each of the four listeners passed here calls onOperateDone, so the dialog,
                    // not this method, ends the flow.
                    GlobalToastUtils.showWithListener(response, (FragmentActivity) ctx,
                            ret -> {SafeInvoker.acceptIfPresent(cb, OperateBindCallback::onOperateDone);},
                            ret -> {SafeInvoker.acceptIfPresent(cb, OperateBindCallback::onOperateDone);},
                            ret -> {SafeInvoker.acceptIfPresent(cb, OperateBindCallback::onOperateDone);},
                            () -> {SafeInvoker.acceptIfPresent(cb, OperateBindCallback::onOperateDone);}, true, null);
                }

                // A result is delivered only when success is true and result is present; otherwise
                // errorMsg is toasted. This runs even when a toast dialog was shown, so the caller
                // can get onOperateResult before the dialog ends the flow.
                if (response.success && response.result != null) {
                    PLog.i("LightRequestUtils", "request OperateBind success, successNum: "
                            + response.result.successNum +
                            "; bindInfoSList: " + response.result.bindInfoList +
                            "; successBindInfoSList: " + response.result.successBindInfoList);
                    SafeInvoker.acceptIfPresent(cb, (t) -> t.onOperateResult(opType, response.result));
                } else {
                    ToastUtil.showWithContext(ctx, response.errorMsg);
                }
                //弹窗时由弹窗回调结束流程
                if (!showToastDialog) {
                    SafeInvoker.acceptIfPresent(cb, OperateBindCallback::onOperateDone);
                }
            }
        });
    }

    /**
     * Posts the scanned code as group_no. The consumer gets an empty list on failure, on a null
     * body or when result is missing; otherwise result.deviceSnList is passed on as is and may be
     * null, so callers check for null, as bindDeviceSnList does.
     */
    public static void queryDeviceSnByGroup(Context ctx, String codeString, ValueConsumer<List<String>> consumer) {
        PLog.i("LightRequestUtils", "processQrCode" + codeString);
        String url = "/api/orion/post_helper/station/query_sn_by_group";
        Map<String, String> postParams = new HashMap<>();
        NullSafeOps.safeMapPut(postParams,"group_no", codeString);

        RequestUtil.postForm(url, null, postParams, new JsonCallback<DeviceSnListResponse>() {
            @Override
            public void onSuccess(int statusCode, DeviceSnListResponse o) {
                DeviceSnListResponse response = (DeviceSnListResponse) o;
                handleDeviceSnList(statusCode, response);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                consumer.accept(new ArrayList<>());
                ToastUtil.showWithContext(ctx, errorMsg);
            }

            public void handleDeviceSnList(int statusCode, DeviceSnListResponse response) {
                if (response == null) {
                    consumer.accept(new ArrayList<>());
                    return;
                }

                if (response.result != null) {
                    List<String> retList = response.result.deviceSnList;
                    consumer.accept(retList);
                } else {
                    consumer.accept(new ArrayList<>());
                    ToastUtil.showWithContext(ctx, response.errorMsg);
                }
            }
        });
    }

    /**
     * Follows operateBind's callback pattern, but the toast dialog is shown only when ctx is a
     * FragmentActivity; for any other context onRepairCheckDone is called directly.
     */
    public static void checkRepairedSn(Context ctx, List<String> snList, RepairCheckCallback cb) {
        String url = "/api/orion/post_helper/station/batch_check_repaired_light_sn";
        Map<String, Object> postParams = new HashMap<>();
        NullSafeOps.safeMapPut(postParams,"device_sn_list", snList);
        PLog.i("LightRequestUtils", "checkRepairSn params: " + postParams);

        RequestUtil.postJsonMap(url, null, postParams, new JsonCallback<BooleanResultResponse>() {
            @Override
            public void onSuccess(int i, BooleanResultResponse o) {
                BooleanResultResponse response = (BooleanResultResponse) o;
                handleRepairResponse(i, response);
            }

            public void handleRepairResponse(int statusCode, BooleanResultResponse response) {
                super.onSuccess(statusCode, response);
                // A null response only calls the done method, so the caller's flow still ends
                // here.
                if (response == null) {
                    SafeInvoker.acceptIfPresent(cb, RepairCheckCallback::onRepairCheckDone);
                    return;
                }
                if (response != null) {
                    boolean showToastDialog = false;
                    //对toast通用字段解析
                    if (response.toast != null && ctx instanceof FragmentActivity) {
                        showToastDialog = true;
                        GlobalToastUtils.showWithListener(response, (FragmentActivity) ctx,
                                ret -> {SafeInvoker.acceptIfPresent(cb, RepairCheckCallback::onRepairCheckDone);},
                                ret -> {SafeInvoker.acceptIfPresent(cb, RepairCheckCallback::onRepairCheckDone);},
                                ret -> {SafeInvoker.acceptIfPresent(cb, RepairCheckCallback::onRepairCheckDone);},
                                () -> {SafeInvoker.acceptIfPresent(cb, RepairCheckCallback::onRepairCheckDone);}, true, null);
                    }

                    // Unlike operateBind, success alone, with no check on result, is enough to
                    // deliver response.result.
                    if (response.success) {
                        SafeInvoker.acceptIfPresent(cb, (t) -> t.onRepairChecked(response.result));
                    } else {
                        ToastUtil.showWithContext(ctx, response.errorMsg);
                    }
                    //弹窗时由弹窗回调结束流程
                    if (!showToastDialog) {
                        SafeInvoker.acceptIfPresent(cb, RepairCheckCallback::onRepairCheckDone);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // A failure toasts the message and ends the flow without calling onRepairChecked.
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showWithContext(ctx, errorMsg);
                SafeInvoker.acceptIfPresent(cb, RepairCheckCallback::onRepairCheckDone);
            }
        });
    }
}
