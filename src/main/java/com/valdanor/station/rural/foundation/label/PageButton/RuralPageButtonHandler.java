/*
 * Turns taps on package label buttons into station actions. handleLabelClick checks the selected
 * packages, passes the first one to the page, then picks an action by type string: dialing,
 * signing, failure reports, returns, moving into the cabinet, notices, edits, watermark images and
 * light-strip control. Most actions send form or JSON requests through RequestUtil or
 * RuralBaseUtils and handle the reply in anonymous JsonCallback subclasses, which hide the loading
 * mask, show toasts and call the ResultCallback. The handler is itself the MaskControl given to
 * those helpers, and showMask anchors on the view given to setRootView. siteOrderStatus is read
 * through isCabinetStatus to decide whether signing first asks who signs.
 */
package com.valdanor.station.rural.foundation.label.PageButton;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.app_toast.utils.ToastHelper;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.biztools.packetDetail.ReceiverMobileApi;
import com.valdanor.station.biztools.packetDetail.RuralSensitiveDataResponse;
import com.valdanor.station.biztools.utils.LabelStateManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.LightTipEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.rural.foundation.Dialog.RejectionListDialog;
import com.valdanor.station.rural.foundation.Dialog.RuralPacketManagementDialog;
import com.valdanor.station.rural.foundation.MaskControl;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailCardHolder;
import com.valdanor.station.rural.foundation.UiComponent.Detail.WatermarkResponse;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural.foundation.Utils.RuralBaseUtils;
import com.valdanor.station.rural.foundation.entity.EditPackgeInfoResponse;
import com.valdanor.station.rural.foundation.entity.OrgInfo;
import com.valdanor.station.rural.foundation.entity.OrgSelectEntity;
import com.valdanor.station.rural.foundation.entity.ReturnReasonEntity;
import com.valdanor.station.rural.foundation.label.PackageActionHelper;
import com.valdanor.station.rural.foundation.label.ResultCallback;
import com.valdanor.station.rural.foundation.label.TagClickListener;
import com.valdanor.station.rural.foundation.label.model.SelectedLabels;
import com.valdanor.station.rural.foundation.select.RuralSiteSelectDialog;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.widgets.progress2.ProgressDialogController;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.util.ActionThrottle;
import com.valdanor.station.util.JsonUtil;
import com.valdanor.station.util.PageStatsUtil;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理包裹标签按钮点击的通用类。
 * 需要页面配合的结果通过 {@link ResultCallback} 回传给页面层。
 */
public class RuralPageButtonHandler implements MaskControl, TagClickListener {

    private static final String TAG = "RuralPageButtonHandler";

    /**
     * Shows and dismisses the mask used by showMask and hideMask. The same controller serves every
     * request this handler starts.
     */
    private final ProgressDialogController loadingHelper = new ProgressDialogController();
    /**
     * Anchor view for the mask. It stays null until setRootView is called.
     */
    private View rootView;
    /**
     * Page-side receiver for outcomes. Every use checks it for null, so actions still run without
     * it but report nothing back. It also feeds the shouldIntercept check inside isCabinetStatus.
     */
    ResultCallback labelListener;
    /**
     * Host activity. It supplies the fragment manager for dialogs, the context for toasts and
     * routing, and the finishing check used by the return flow.
     */
    FragmentActivity activity;
    // 限制发送通知的点击频率
    private final ActionThrottle clickLimiter = new ActionThrottle();

    /**
     * Tracks light-strip countdowns per siteOrderSn. lightFlash checks it to decide between
     * flashing a light and turning it off, and updateLabel binds label text views to it.
     */
    private LabelStateManager lightHelper = new LabelStateManager();
    /**
     * Status of the page's orders. It can come from the second constructor or from
     * setSiteOrderStatus. isCabinetStatus tests it to choose between signing directly and first
     * asking who signs.
     */
    private String siteOrderStatus;

    /**
     * Statuses that count as cabinet states in isCabinetStatus. A status that is not in this list
     * never takes the direct-sign path.
     */
    private static final List<String> inCabinetStatuses = Arrays.asList(
            "IN_CABINET",
            "SIGN_ON_BEHALF",
            "OUT_CABINET",
            "FAIL_IN_CABINET",
            "VIRTUAL_IN_CABINET"
    );

    /**
     * The "sendNotice" action key is registered with a 10000 ms window, so sendNotice refuses a
     * second submit within ten seconds of the previous one. Both constructors must register it,
     * because handleLabelClick looks the key up through SafeCalls.hash("sendNotice").
     */
    public RuralPageButtonHandler(FragmentActivity activity) {
        clickLimiter.register(SafeCalls.hash("sendNotice"), 10000);
        this.activity = activity;
    }

    /**
     * Works the same as the one-argument constructor, and also sets siteOrderStatus so
     * isCabinetStatus has a value before the first click.
     */
    public RuralPageButtonHandler(FragmentActivity activity, String siteOrderStatus) {
        clickLimiter.register(SafeCalls.hash("sendNotice"), 10000);
        this.activity = activity;
        this.siteOrderStatus = siteOrderStatus;
    }


    /**
     * 关闭灯条
     */
    private void turnOffLight(DeliveryOrder orderEntity) {
        // Stops the local countdown before the request goes out. The label stops counting even if
        // the server call later fails.
        lightHelper.stopCountDown(orderEntity.siteOrderSn);
        Map<String, Object> map = new HashMap<>();
        List<String> siteOrderIdList = new ArrayList<>();
        siteOrderIdList.add(orderEntity.siteOrderSn);
        // The endpoint takes a list, but this call always sends exactly one siteOrderSn.
        SafeCalls.put(map, "site_order_sn_list", siteOrderIdList);
        RequestUtil.postJsonMap("/logistics/codelivery/light/batch_turn_off", null, map,
                new JsonCallback<LightTipEntity>() {
                    // Report dimensions. They are filled once in the initializer below, then
                    // completed with success and error fields once the reply arrives.
                    private final Map<String, String> reportParams = new HashMap<>();
                    private final Map<String, String> reportExtras = new HashMap<>();

                    {
                        SafeCalls.put(reportParams, "dimension", "button");
                        SafeCalls.put(reportParams, "type", "turn_off");
                        SafeCalls.put(reportParams, "scene", "package_detail");
                        SafeCalls.put(reportParams, "page_name", PageStatsUtil.getCurrentPagePath());
                    }


                    private void report() {
                        // Uses the same report id as unbindLight and lightFlash. They are told
                        // apart by the "type" dimension.
                        PmmReportUtil.reportPmm(92285, reportParams, reportExtras);
                    }

                    public void handleResult(int errCode, LightTipEntity lightTipEntity) {
                        // A null reply returns before anything is reported or shown. Only failures
                        // and non-null replies produce a report.
                        if (lightTipEntity == null) {
                            return;
                        }
                        SafeCalls.put(reportParams, "success", lightTipEntity.success ? "1" : "0");
                        SafeCalls.put(reportParams, "err_code", "" + lightTipEntity.errorCode);
                        SafeCalls.put(reportExtras, "err_msg", lightTipEntity.errorMsg);
                        report();

                        RuralGlobalToastUtils.showToast(lightTipEntity, activity);
                    }

                    @Override
                    public void onFailure(int errCode, String msg) {
                        SafeCalls.put(reportParams, "success", "0");
                        SafeCalls.put(reportParams, "err_code", "" + errCode);
                        SafeCalls.put(reportExtras, "err_msg", msg);
                        report();
                        ToastUtil.showInActivity(activity, msg);
                    }

                    @Override
                    public void onSuccess(int errCode, LightTipEntity data) {
                        // onSuccess only forwards to handleResult, which treats a success flag of
                        // false as a reported outcome rather than an error path.
                        handleResult(errCode, (LightTipEntity) data);
                    }
                });
    }

    /**
     * Asks for confirmation first. The unbind request is only sent from the dialog's onConfirm.
     */
    private void unbindLight(DeliveryOrder order) {
        StandardNormalDialog standardNormalDialog = new StandardNormalDialog();
        standardNormalDialog.setContentWithSplit("是否要解绑该灯条", null, "解绑", "取消", true);
        standardNormalDialog.setListener(new StandardNormalDialog.NormalDialogListener() {
            @Override
            public boolean onConfirm() {
                Map<String, Object> map = new HashMap<>();
                SafeCalls.put(map, "site_order_sn", order.siteOrderSn);
                SafeCalls.put(map, "tracking_number", order.trackingNumber);
                // The light id is taken from the order's tipText field.
                SafeCalls.put(map, "light_sn", order.tipText);
                RequestUtil.postJsonMap("/logistics/codelivery/light/unbind", null, map, new JsonCallback<StationBaseHttpEntity>() {

                    private final Map<String, String> reportParams = new HashMap<>();
                    private final Map<String, String> reportExtras = new HashMap<>();

                    {
                        SafeCalls.put(reportParams, "dimension", "button");
                        SafeCalls.put(reportParams, "type", "unbind");
                        SafeCalls.put(reportParams, "page_name", PageStatsUtil.getCurrentPagePath());
                        // The report extras read the package id and waybill back out of the
                        // request map, so the report matches what was sent.
                        SafeCalls.put(reportExtras, "package_id", String.valueOf(SafeCalls.getValue(map, "site_order_sn")));
                        SafeCalls.put(reportExtras, "waybill_code", String.valueOf(SafeCalls.getValue(map, "tracking_number")));
                    }


                    private void report() {
                        PmmReportUtil.reportPmm(92285, reportParams, reportExtras);
                    }

                    @Override
                    public void onFailure(int errCode, String msg) {
                        super.onFailure(errCode, msg);
                        SafeCalls.put(reportParams, "success", "0");
                        SafeCalls.put(reportParams, "err_code", "" + errCode);
                        SafeCalls.put(reportExtras, "err_msg", msg);
                        report();
                        ToastUtil.showInActivity(activity, msg);
                    }

                    @Override
                    public void onSuccess(int errCode, StationBaseHttpEntity data) {
                        handleResult(errCode, (StationBaseHttpEntity) data);
                    }

                    public void handleResult(int errCode, StationBaseHttpEntity entity) {
                        // Runs the base success handling before the null check, so it runs for a
                        // null reply too.
                        super.onSuccess(errCode, entity);
                        if (entity == null) {
                            return;
                        }

                        SafeCalls.put(reportParams, "success", entity.success ? "1" : "0");
                        SafeCalls.put(reportParams, "err_code", "" + entity.errorCode);
                        SafeCalls.put(reportExtras, "err_msg", entity.errorMsg);
                        report();

                        RuralGlobalToastUtils.showToast(entity, activity);
                        // The page refreshes only when the server reports success. A reply with
                        // success false only shows its toast.
                        if (entity.success && labelListener != null) {
                            labelListener.onResult(0);
                        }
                    }
                });
                // Returning true from onConfirm hands control back to StandardNormalDialog.
                return true;
            }
        });
        standardNormalDialog.show(activity.getSupportFragmentManager(), "StationMoveDialog");
    }

    /**
     * 加载水印图片
     */
    private void showWatermarkImage(DeliveryOrder orderEntity) {
        // The mask is hidden in both onFailure and handleDetail, which covers every way the
        // request can end.
        showMask();
        Map<String, Object> map = new HashMap<>();
        SafeCalls.put(map, "site_order_sn", orderEntity.siteOrderSn);
        SafeCalls.put(map, "status", orderEntity.siteOrderStatus);
        RequestUtil.postJsonMap("/logistics/codelivery/package/watermark/detail/status", null, map,
                new JsonCallback<WatermarkResponse>() {
                    public void handleDetail(int errCode, WatermarkResponse apiResponse) {
                        hideMask();
                        if (apiResponse == null) {
                            return;
                        }

                        // A toast is shown for any non-null reply, even one whose result is null
                        // and so does not open the page.
                        GlobalToastUtils.show(apiResponse, activity);

                        if (apiResponse.result == null) {
                            return;
                        }

                        Bundle bundle = new Bundle();
                        // The picture page receives the whole result object and its actionType.
                        // Nothing opens unless the server returned a result.
                        bundle.putSerializable("pic_response", apiResponse.result);
                        bundle.putString("action_type", apiResponse.result.actionType);
                        RouteNavigator.getInstance().buildRoute("rural_pic_detail").with(bundle).go(activity);
                    }

                    @Override
                    public void onFailure(int errCode, String msg) {
                        hideMask();
                        ToastUtil.showInActivity(activity, activity.getString(R.string.station_net_error_toast));
                    }

                    @Override
                    public void onSuccess(int errCode, WatermarkResponse data) {
                        handleDetail(errCode, (WatermarkResponse) data);
                    }
                });
    }

    /**
     * 进行拍照签收操作
     */
    private void signByPhoto(final DeliveryOrder orderEntity) {
        Bundle bundle = new Bundle();
        bundle.putString("order_sn", orderEntity.siteOrderSn);
        // The signer list is shown only when the handler's own siteOrderStatus is not a cabinet
        // status. For example, "IN_CABINET" with no intercepting listener hides it. The order's
        // own status is sent separately.
        bundle.putBoolean("show_signer_list", !isCabinetStatus(siteOrderStatus));
        bundle.putString("site_order_status", orderEntity.siteOrderStatus);
        Router.build("rural_scan_capture").with(bundle).go(activity);
        // onResult(1) is sent right after the capture page is launched, without waiting for that
        // page to finish.
        if (labelListener != null) {
            labelListener.onResult(1);
        }
    }

    /**
     * Looks up the receiver's mobile number from the server, then dials it. If the lookup fails,
     * nothing is dialed.
     */
    private void dialPhone(String siteOrderSn) {
        requestSensitiveData(siteOrderSn,
                new SensitiveDataCallback() {
                    @Override
                    public void onSensitiveDataLoaded(RuralSensitiveDataResponse.SensitiveData sensitiveData) {
                        RuralBaseUtils.dialPhone(activity, sensitiveData.mobile);
                    }
                });
    }

    /**
     * Shows the mask, queries the receiver's mobile, and calls back only for a successful reply
     * with a non-null result. Every other outcome ends with a toast and log, or silently for a
     * null reply.
     */
    private void requestSensitiveData(String siteOrderSn, final SensitiveDataCallback callback) {
        PLog.i(TAG, "requestRealInfo, id = " + siteOrderSn);
        showMask();
        ReceiverMobileApi.queryReceiverMobile(siteOrderSn, new JsonCallback<RuralSensitiveDataResponse>() {
            @Override
            public void onFailure(int errCode, String msg) {
                super.onFailure(errCode, msg);
                hideMask();
                ToastUtil.showTextCentered(msg);
            }

            @Override
            public void onSuccess(int errCode, RuralSensitiveDataResponse data) {
                handleResponse(errCode, (RuralSensitiveDataResponse) data);
            }

            public void handleResponse(int errCode, RuralSensitiveDataResponse apiResponse) {
                // Base success handling and hiding the mask happen before the checks, so the mask
                // is cleared on every reply.
                super.onSuccess(errCode, apiResponse);
                hideMask();
                if (apiResponse == null) {
                    return;
                }
                // Either a missing result or a success flag of false is shown to the user as the
                // server's errorMsg.
                if (apiResponse.result == null || !apiResponse.success) {
                    ToastUtil.showInActivity(activity, apiResponse.errorMsg);
                    PLog.e(TAG, "" + apiResponse.errorMsg);
                    return;
                }
                callback.onSensitiveDataLoaded(apiResponse.result);
            }
        });
    }

    /**
     * 入库
     */
    private void inStockPackage(DeliveryOrder orderEntity) {
        // Puts a single order into the cabinet using its own siteCode. No site is chosen here,
        // unlike selectSite followed by inCabinet.
        HashMap<String, Object> requestParams = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("site_order_sn", orderEntity.siteOrderSn);
            jsonObject.put("site_code", orderEntity.siteCode);
            List<JSONObject> itemList = new ArrayList<>();
            itemList.add(jsonObject);
            SafeCalls.put(requestParams, "package_manage_item_list", itemList);
        } catch (JSONException e) {
            // A JSONException is only logged. RuralBaseUtils.inCabinet is still called below.
            Logger.i(TAG, e);
        }
        // Passes null as the mask control, so this path does not hand the handler's mask to the
        // helper, unlike inCabinet.
        RuralBaseUtils.inCabinet(requestParams, labelListener, null);
    }

    /**
     * Fetches the organisations this account may operate for the virtual in-cabinet scene, then
     * finds the orgCode used by inCabinet.
     */
    private void selectSite(List<DeliveryOrder> orderList) {
        PLog.i(TAG, "selectSite");
        HashMap<String, String> params = new HashMap<>();
        SafeCalls.put(params, "permission_code", "OPERATE_AUTHORITY");
        SafeCalls.put(params, "query_scene", "VIRTUAL_IN_CABINET");
        showMask();
        RequestUtil.postForm("/logistics/codelivery/emp/org/list", null, params, new JsonCallback<OrgSelectEntity>() {
            @Override
            public void onFailure(int errCode, String msg) {
                super.onFailure(errCode, msg);
                hideMask();
                PLog.i(TAG, "selectSize onFailure code=%d errorMsg=%s", errCode, msg);
                ToastUtil.showTextCentered("入库失败");
            }

            @Override
            public void onSuccess(int errCode, OrgSelectEntity data) {
                handleResponse(errCode, (OrgSelectEntity) data);
            }

            public void handleResponse(int errCode, OrgSelectEntity orgSelectEntity) {
                hideMask();
                // The mask is hidden before the base handling and the toast, so it clears even
                // when the reply turns out unusable.
                super.onSuccess(errCode, orgSelectEntity);

                RuralGlobalToastUtils.showToast(orgSelectEntity, activity);

                if (orgSelectEntity == null || orgSelectEntity.result == null) {
                    PLog.i(TAG, "response or result is null");
                    return;
                }
                OrgSelectEntity.Result result = orgSelectEntity.result;
                List<OrgInfo> siteList = result.orgSiteList;
                List<OrgInfo> centerList = result.orgCenterList;

                // Both the site list and the center list must be non-empty. If either is missing
                // or empty, the action stops with a "no authorised station" toast.
                if (siteList == null || SafeCalls.size(siteList) == 0 || centerList == null || SafeCalls.size(centerList) == 0) {
                    PLog.i(TAG, "siteList or centerList is empty");
                    ToastUtil.showTextCentered("入库失败，当前账号无授权共配站");
                    return;
                }
                // With exactly one site and one center there is nothing to choose, so the first
                // site's orgCode is used directly. For example, 1 site and 2 centers still opens
                // the picker dialog.
                if (SafeCalls.size(siteList) == 1 && SafeCalls.size(centerList) == 1) {
                    PLog.i(TAG, "siteList and centerList size=1");
                    String orgCode = SafeCalls.get(siteList, 0).orgCode;
                    inCabinet(orderList, orgCode);
                    return;
                }
                RuralSiteSelectDialog siteSelectDialog = new RuralSiteSelectDialog();
                siteSelectDialog.setData(result, new RuralSiteSelectDialog.OnSiteSelectListener() {
                    @Override
                    public void onSiteSelected(OrgInfo orgInfo) {
                        PLog.i(TAG, "onOrgSelected %s", orgInfo);
                        inCabinet(orderList, orgInfo.orgCode);
                    }
                });
                siteSelectDialog.show(activity.getSupportFragmentManager(), "site_select_dialog");
                PLog.i(TAG, "show SiteSelectDialog");
            }
        });
    }

    /**
     * Sends every selected order under the chosen operating organisation. Each order contributes
     * only its siteOrderSn.
     */
    private void inCabinet(List<DeliveryOrder> orderList, String orgCode) {
        PLog.i(TAG, "inCabinet orgCode=%s", orgCode);
        HashMap<String, Object> params = new HashMap<>();
        List<JSONObject> packageList = new ArrayList<>();
        try {
            for (DeliveryOrder packageEntity : orderList) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("site_order_sn", packageEntity.siteOrderSn);
                packageList.add(jsonObject);
            }
            SafeCalls.put(params, "package_manage_item_list", packageList);
            SafeCalls.put(params, "operate_org_code", orgCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Passes this handler as the MaskControl, so the helper can drive the same mask as the
        // handler's own requests.
        RuralBaseUtils.inCabinet(params, labelListener, this);
    }

    /**
     * Builds the item list for all selected orders, then either signs at once or first asks who
     * signed.
     */
    private void signPackages(final List<DeliveryOrder> orderList) {
        final Map<String, Object> params = new HashMap<>();
        List<JSONObject> packageList = new ArrayList<>();
        try {
            for (DeliveryOrder packageEntity : orderList) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("site_order_sn", packageEntity.siteOrderSn);
                packageList.add(jsonObject);
            }
            SafeCalls.put(params, "package_manage_item_list", packageList);
        } catch (JSONException e) {
            Logger.e(TAG, e);
        }

        // In a cabinet status, the status sent is the first order's own siteOrderStatus. It is
        // assumed to hold for the whole batch.
        if (isCabinetStatus(siteOrderStatus)) {
            SafeCalls.put(params, "site_order_status", SafeCalls.get(orderList, 0).siteOrderStatus);
            RuralBaseUtils.sign(params, labelListener, null, this);
        } else {
            RuralBaseUtils.showChooseDialog("signer_list", new RuralPacketManagementDialog.OnConfirmListener() {
                @Override
                public void onConfirm(String value, RuralPacketManagementDialog signerDialog) {
                    SafeCalls.put(params, "signer_name", value);
                    // The signer chosen in the dialog is added to the shared params map before it
                    // is submitted.
                    confirmSign(params, signerDialog);
                }
            }, "选择签收人", activity.getSupportFragmentManager(), "确认签收");
        }
    }

    /**
     * Sends the sign request and closes the signer dialog when it finishes or is cancelled.
     */
    private void confirmSign(Map<String, Object> params, final RuralPacketManagementDialog signerDialog) {
        RuralBaseUtils.sign(params, labelListener, new RuralBaseUtils.UpdateCallback() {
            @Override
            public void onFinished(boolean isFreezed) {
                if (signerDialog != null) {
                    signerDialog.dismiss();
                }
            }

            @Override
            public void onCancel() {
                if (signerDialog != null) {
                    // dismissAllowingStateLoss does not throw when the activity state is already
                    // saved, while dismiss does. The AB flag, which defaults to true, chooses
                    // between them.
                    if (AbTest.isTrue("ab_fix_sign_crash_3180", true)) {
                        signerDialog.dismissAllowingStateLoss();
                    } else {
                        signerDialog.dismiss();
                    }
                }
            }
        }, signerDialog);
    }

    /**
     * Lets the user pick a failure reason, then reports all selected orders as failed with that
     * value as fail_code.
     */
    private void reportFailure(final List<DeliveryOrder> orderList) {
        RuralBaseUtils.showChooseDialog("fail_reason_list", new RuralPacketManagementDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String value, final RuralPacketManagementDialog failDialog) {
                // The params are built inside onConfirm, so each confirmation sends a fresh
                // request with the reason just chosen.
                HashMap<String, Object> params = new HashMap<>();
                SafeCalls.put(params, "fail_code", value);
                List<JSONObject> packageList = new ArrayList<>();
                try {
                    for (DeliveryOrder packageEntity : orderList) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("site_order_sn", packageEntity.siteOrderSn);
                        packageList.add(jsonObject);
                    }
                    SafeCalls.put(params, "package_manage_item_list", packageList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                RuralBaseUtils.fail(params, labelListener, new RuralBaseUtils.UpdateCallback() {
                    @Override
                    public void onFinished(boolean isFreezed) {
                        if (failDialog != null) {
                            // The reason dialog is closed only through onFinished. No cancel path
                            // is overridden here.
                            failDialog.dismiss();
                        }
                    }
                }, RuralPageButtonHandler.this);
            }
        }, "选择异常类型", activity.getSupportFragmentManager(), "确认");
    }

    /**
     * Works like signPackages, but the cabinet path also goes through confirmSignOnBehalf, passing
     * a null dialog because none was shown.
     */
    private void signOnBehalf(final List<DeliveryOrder> orderList) {
        final Map<String, Object> params = new HashMap<>();
        List<JSONObject> packageList = new ArrayList<>();
        try {
            for (DeliveryOrder packageEntity : orderList) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("site_order_sn", packageEntity.siteOrderSn);
                packageList.add(jsonObject);
            }
            SafeCalls.put(params, "package_manage_item_list", packageList);
        } catch (JSONException e) {
            Logger.e(TAG, e);
        }

        if (isCabinetStatus(siteOrderStatus)) {
            SafeCalls.put(params, "site_order_status", SafeCalls.get(orderList, 0).siteOrderStatus);
            confirmSignOnBehalf(params, null);
        } else {
            RuralBaseUtils.showChooseDialog("signer_list", new RuralPacketManagementDialog.OnConfirmListener() {
                @Override
                public void onConfirm(String value, RuralPacketManagementDialog signerDialog) {
                    SafeCalls.put(params, "signer_name", value);
                    confirmSignOnBehalf(params, signerDialog);
                }
            }, "选择签收人", activity.getSupportFragmentManager(), "确认签收");
        }
    }

    /**
     * Takes a plain DialogFragment, because the cabinet path passes null and the signer path
     * passes the chooser dialog.
     */
    private void confirmSignOnBehalf(Map<String, Object> params, final DialogFragment signerDialog) {
        RuralBaseUtils.signOnBehalf(params, labelListener, new RuralBaseUtils.UpdateCallback() {
            @Override
            public void onFinished(boolean isFreezed) {
                if (signerDialog != null) {
                    signerDialog.dismiss();
                }
            }
        }, this);
    }

    /**
     * Loads the configured return reasons with an empty form body, then opens RejectionListDialog.
     * Picking a reason sends the return through submitReturn.
     */
    private void chooseReturnReason(final List<DeliveryOrder> orderList) {
        HashMap<String, String> params = new HashMap<>();
        showMask();
        RequestUtil.postForm("/logistics/codelivery/setting/return_reason/list", null, params,
                new JsonCallback<ReturnReasonEntity>() {
                    @Override
                    public void onFailure(int errCode, String msg) {
                        super.onFailure(errCode, msg);
                        hideMask();
                    }

                    @Override
                    public void onSuccess(int errCode, ReturnReasonEntity data) {
                        handleResponse(errCode, (ReturnReasonEntity) data);
                    }

                    public void handleResponse(int errCode, ReturnReasonEntity apiResponse) {
                        // A finishing activity or a null reply returns before the mask is hidden
                        // and before any dialog is shown on a dying activity.
                        if (activity.isFinishing() || apiResponse == null) {
                            return;
                        }
                        hideMask();
                        super.onSuccess(errCode, apiResponse);
                        RuralGlobalToastUtils.showToast(apiResponse, activity);

                        if (apiResponse.result == null) {
                            return;
                        }

                        RejectionListDialog rejectionListDialog = new RejectionListDialog();
                        // The first argument is passed as null. Only the reason list and the
                        // selection listener are supplied.
                        rejectionListDialog.setData(null, apiResponse.result.returnReasonList, new RejectionListDialog.OnReasonSelectedListener() {
                            @Override
                            public void onReasonSelected(String selectedReason) {
                                submitReturn(orderList, selectedReason);
                            }
                        });

                        rejectionListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });

                        rejectionListDialog.show(activity.getSupportFragmentManager(), null);
                    }
                });
    }

    /**
     * Sends a return for the given orders with the chosen reason. Null orders and orders without a
     * siteOrderSn are skipped.
     */
    private void submitReturn(List<DeliveryOrder> packageEntityList, String reason) {
        HashMap<String, Object> params = new HashMap<>();
        SafeCalls.putValue(params, "return_reason", reason);
        List<JSONObject> itemList = new ArrayList<>();
        for (DeliveryOrder packageEntity : packageEntityList) {
            if (packageEntity == null || packageEntity.siteOrderSn == null) {
                continue;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("site_order_sn", packageEntity.siteOrderSn);
            } catch (JSONException e) {
                Logger.e(TAG, e);
            }
            itemList.add(jsonObject);
        }
        SafeCalls.putValue(params, "package_manage_item_list", itemList);
        showMask();
        RequestUtil.postJsonMap("/logistics/codelivery/package_manage/return", null, params,
                new JsonCallback<StationBaseHttpEntity>() {
                    public void handleResult(int errCode, StationBaseHttpEntity entity) {
                        // Like chooseReturnReason, this returns before hiding the mask when the
                        // activity is finishing or the reply is null.
                        if (activity.isFinishing() || entity == null) {
                            return;
                        }
                        hideMask();

                        RuralGlobalToastUtils.showToast(entity, activity);

                        // onResult(0) fires for any non-null reply, whether or not the server set
                        // success. This differs from unbindLight, which requires success.
                        if (labelListener != null) {
                            labelListener.onResult(0);
                        }
                    }

                    @Override
                    public void onFailure(int errCode, String msg) {
                        super.onFailure(errCode, msg);
                        hideMask();
                    }

                    @Override
                    public void onSuccess(int errCode, StationBaseHttpEntity data) {
                        handleResult(errCode, (StationBaseHttpEntity) data);
                    }
                });
    }

    /**
     * Works in two passes. The first call, with isConfirm false, only shows a confirmation dialog,
     * and confirming calls this method again with isConfirm true. The throttle is checked only on
     * that second pass, so cancelling never reaches it.
     */
    private void sendNotice(int actionHashcode, final List<DeliveryOrder> orderList, boolean isConfirm) {
        if (!isConfirm) {
            StandardNormalDialog standardNormalDialog = new StandardNormalDialog();
            standardNormalDialog.setContent("", "即将发通知给收件人，是否继续此操作", "确认", "取消");
            standardNormalDialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                @Override
                public boolean onConfirm() {
                    sendNotice(actionHashcode, orderList, true);
                    return true;
                }
            });
            standardNormalDialog.show(activity.getSupportFragmentManager(), "ConfirmDialog");
            return;
        }
        // actionHashcode is SafeCalls.hash("sendNotice"), the key registered in the constructors.
        // The clickLimiter decides by that key's window.
        if (clickLimiter.isThrottled(actionHashcode)) {
            ToastHelper.showToast(activity, "您操作的太快了，请稍后重试");
            return;
        }
        // The helper gets the handler's siteOrderStatus and this handler as mask control, in
        // addition to the orders and the listener.
        RuralBaseUtils.sendSms(orderList, labelListener, activity, siteOrderStatus, this);
    }

    /**
     * Toggles the light. If a countdown already exists for this order, it turns the light off.
     * Otherwise it asks the server to flash it, with optional extra params.
     */
    private void lightFlash(DeliveryOrder orderEntity, Map<String, Object> params) {
        if (lightHelper.hasCountDown(orderEntity.siteOrderSn)) {
            turnOffLight(orderEntity);
            return;
        }
        Map<String, Object> queryParam = new HashMap<>();
        SafeCalls.put(queryParam, "tracking_number", orderEntity.trackingNumber);
        SafeCalls.put(queryParam, "site_order_sn", orderEntity.siteOrderSn);
        if (params != null) {
            // Extra params are merged last, so their keys replace tracking_number or site_order_sn
            // if they share them.
            queryParam.putAll(params);
        }

        RequestUtil.postJsonMap("/logistics/codelivery/light/flash", null, queryParam,
                new JsonCallback<LightTipEntity>() {

                    private final Map<String, String> reportParams = new HashMap<>();
                    private final Map<String, String> reportExtras = new HashMap<>();

                    {
                        SafeCalls.put(reportParams, "dimension", "button");
                        SafeCalls.put(reportParams, "type", "light");
                        SafeCalls.put(reportParams, "scene", "package_detail");
                        SafeCalls.put(reportParams, "page_name", PageStatsUtil.getCurrentPagePath());
                        SafeCalls.put(reportExtras, "package_id", String.valueOf(SafeCalls.getValue(queryParam, "site_order_sn")));
                        SafeCalls.put(reportExtras, "waybill_code", String.valueOf(SafeCalls.getValue(queryParam, "tracking_number")));
                    }

                    private void report() {
                        PmmReportUtil.reportPmm(92285, reportParams, reportExtras);
                    }


                    // A toast button with event_type 1001 repeats the flash request with the
                    // button's history_click data as extra params. Other buttons are ignored.
                    private void handleButton(DeliveryOrder orderEntity, SuccessToast.Button button) {
                        if (button == null) {
                            return;
                        }
                        if (button.event_type == 1001) {
                            Map<String, Object> params = JsonUtil.toStringObjectMap(button.history_click);
                            lightFlash(orderEntity, params);
                        }
                    }

                    @Override
                    public void onFailure(int errCode, String msg) {
                        super.onFailure(errCode, msg);
                        SafeCalls.put(reportParams, "success", "0");
                        SafeCalls.put(reportParams, "err_code", "" + errCode);
                        SafeCalls.put(reportExtras, "err_msg", msg);
                        report();
                        ToastUtil.showInActivity(activity, msg);
                    }

                    @Override
                    public void onSuccess(int errCode, LightTipEntity data) {
                        handleFlash(errCode, (LightTipEntity) data);
                    }

                    public void handleFlash(int errCode, LightTipEntity apiResponse) {
                        super.onSuccess(errCode, apiResponse);
                        if (apiResponse == null) {
                            return;
                        }

                        SafeCalls.put(reportParams, "success", apiResponse.success ? "1" : "0");
                        SafeCalls.put(reportParams, "err_code", "" + apiResponse.errorCode);
                        SafeCalls.put(reportExtras, "err_msg", apiResponse.errorMsg);
                        report();

                        // The flash is shown only if a result came back with text or a positive
                        // lightTime, and lightHelper is enabled. For example, lightTime 0 with a
                        // null textList falls to the toast branch.
                        if (apiResponse.result != null && (apiResponse.result.textList != null || apiResponse.result.lightTime > 0) && lightHelper.isEnabled()) {
                            lightHelper.showFlash(orderEntity.siteOrderSn, apiResponse.result.lightTime, apiResponse.result.textList, activity.getSupportFragmentManager());
                            // The page is refreshed only for a successful flash. It is not
                            // refreshed when the reply goes to the toast branch.
                            if (apiResponse.success && labelListener != null) {
                                labelListener.onResult(0);
                            }
                        } else {
                            // The toast may carry a button. Its callback goes through
                            // handleButton, which can start another lightFlash.
                            RuralGlobalToastUtils.showToastCallback(apiResponse, activity, button -> handleButton(orderEntity, button));
                        }
                        PLog.i(TAG, "lightFlash:" + apiResponse.success);
                    }
                });
    }


    /**
     * Callback used by requestSensitiveData. It is invoked only with a non-null result from a
     * successful reply.
     */
    public interface SensitiveDataCallback {
        void onSensitiveDataLoaded(RuralSensitiveDataResponse.SensitiveData sensitiveData);
    }

    @Override
    public void showMask() {
        // Shows a transparent mask over rootView, using the last view given to setRootView.
        loadingHelper.showStyled(rootView, null, ProgressStyle.TRANSPARENT, true);
    }

    @Override
    public void hideMask() {
        loadingHelper.dismiss();
    }

    @Override
    public boolean onTagClick(String type, Object valueStore) {
        // Casts valueStore to SelectedLabels. Any other non-null type throws ClassCastException
        // here.
        return handleLabelClick(type, (SelectedLabels) valueStore);
    }

    @Override
    public void onTagBound(Object valueStore, TextView view) {
        // Casts the same way as onTagClick, then binds the view to the first order's light state.
        updateLabel((SelectedLabels) valueStore, view);
    }

    public void setLabelListener(ResultCallback labelListener) {
        this.labelListener = labelListener;
    }

    public void setSiteOrderStatus(String siteOrderStatus) {
        this.siteOrderStatus = siteOrderStatus;
    }

    /**
     * True only when status is non-null, is in inCabinetStatuses, and there is either no listener
     * or the listener does not intercept. For example, "IN_CABINET" with shouldIntercept true
     * gives false.
     */
    public boolean isCabinetStatus(String status) {
        return status != null && inCabinetStatuses.contains(status)
                && (labelListener == null || !labelListener.shouldIntercept());
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }


    /**
     * Returns false when a check rejects the click, and true once the checks pass, even for a type
     * that matches no case. The first order is passed to onItemDetail before any action runs.
     */
    public boolean handleLabelClick(String type, SelectedLabels selectedLabels) {
        // The click throttle applies only when the selection is null or marked empty. The AB flag
        // picks the 1000 ms window over ClickThrottle's default. Non-empty selections skip it.
        if ((selectedLabels == null || selectedLabels.empty) && (AbUtils.isFastClickRural() ? ClickThrottle.isThrottledWithin(1000L)
                : ClickThrottle.isThrottled())) {
            return false;
        }

        if (selectedLabels == null) {
            PLog.e(TAG, "package entity invalid");
            return false;
        }

        List<DeliveryOrder> orderList = selectedLabels.items;
        if (SafeCalls.size(orderList) == 0) {
            ToastUtil.showTextCentered("至少选择一个包裹");
            return false;
        }

        // Caps the batch size. One order more than PackageDetailCardHolder.maxSelectCount is
        // refused with a toast.
        if (SafeCalls.size(orderList) > PackageDetailCardHolder.maxSelectCount) {
            ToastUtil.showTextCentered("最多选择" + PackageDetailCardHolder.maxSelectCount + "个包裹");
            return false;
        }

        Logger.i(TAG, "handle label click, type = " + type);

        // Single-order actions below always act on this first order, even when several are
        // selected.
        DeliveryOrder currentPackage = SafeCalls.get(orderList, 0);
        if (labelListener != null) {
            labelListener.onItemDetail(currentPackage);
        }

        switch (type) {

            case "phone": {
                if (SafeCalls.size(orderList) > 0 && currentPackage != null) {
                    dialPhone(currentPackage.siteOrderSn);
                }
                break;
            }
            case "fail": {
                reportFailure(orderList);
                break;
            }
            case "sign": {
                signPackages(orderList);
                break;
            }
            case "signOnBehalf": {
                signOnBehalf(orderList);
                break;
            }
            case "sendNotice": {
                // The hash of the type string is the same key the constructors registered with
                // clickLimiter.
                sendNotice(SafeCalls.hash(type), orderList, false);
                break;
            }
            case "modify": {
                showMask();
                HashMap<String, String> params = new HashMap<>();
                // The edit form is keyed only by the first order.
                SafeCalls.putValue(params, "site_order_sn", currentPackage.siteOrderSn);
                RequestUtil.postForm("/logistics/codelivery/package/modify/detail", null, params,
                        new JsonCallback<EditPackgeInfoResponse>() {
                            public void handleEditInfo(int errCode, EditPackgeInfoResponse apiResponse) {
                                super.onSuccess(errCode, apiResponse);
                                hideMask();
                                if (apiResponse == null || apiResponse.result == null) {
                                    return;
                                }
                                Bundle bundle = new Bundle();
                                bundle.putString("site_order_sn", apiResponse.result.site_order_sn);
                                bundle.putString("wp_code", apiResponse.result.wp_code);
                                bundle.putString("wall_code", apiResponse.result.way_bill_code);
                                bundle.putString("wp_name", apiResponse.result.wp_name);
                                bundle.putString("user_name", apiResponse.result.customer_name);
                                bundle.putString("user_mobile", apiResponse.result.mobile);

                                bundle.putBoolean("show_remark", true);
                                bundle.putString("remark", apiResponse.result.remark);

                                // When the server says the service provider cannot be changed, the
                                // edit page only allows changing the remark.
                                bundle.putBoolean("onlyModifyRemark", !apiResponse.result.can_modify_sp);
                                bundle.putInt("new_package_type", apiResponse.result.new_package_type);

                                bundle.putBoolean("is_big_zone", RuralBaseSettingManager.getInstance().isLightZoneEnabled());

                                // Request code 10001 lets the activity recognise the edit page's
                                // result.
                                RouteNavigator.getInstance().
                                        buildRoute("package_edit").
                                        with(bundle).
                                        requestCode(10001).
                                        go(activity);
                            }

                            @Override
                            public void onFailure(int errCode, String msg) {
                                super.onFailure(errCode, msg);
                                hideMask();
                            }

                            @Override
                            public void onSuccess(int errCode, EditPackgeInfoResponse data) {
                                handleEditInfo(errCode, (EditPackgeInfoResponse) data);
                            }
                        });
                break;
            }
            case "inCabinet": {
                // When selectedLabels.empty is false, only the first order goes through
                // inStockPackage with its own site code. Otherwise the whole list goes through
                // site selection.
                if (!selectedLabels.empty) {
                    inStockPackage(currentPackage);
                    break;
                }
                selectSite(orderList);
                break;
            }
            case "signScan": {
                // Opens the sign page with request code 1300. It does not use the selected orders.
                Router.build("rural_pop_sign").requestCode(1300).go(activity);
                break;
            }
            case "signByPhoto": {
                if (currentPackage != null) {
                    signByPhoto(currentPackage);
                }
                break;
            }
            case "return": {
                chooseReturnReason(orderList);
                break;
            }
            case "reInCabinet": {
                if (currentPackage != null) {
                    PackageActionHelper.reInCabinet(currentPackage.siteOrderSn, labelListener, activity);
                }
                break;
            }
            case "inStockPackage": {
                if (currentPackage != null) {
                    PackageActionHelper.searchMultiPackage(currentPackage.siteOrderSn, activity);
                }
                break;
            }
            case "printLabel": {
                // Collects every selected siteOrderSn for the page to print. Without a listener,
                // this case does nothing.
                List<String> orderIds = new ArrayList<>();
                for (DeliveryOrder entity : orderList) {
                    orderIds.add(entity.siteOrderSn);
                }
                if (labelListener != null) {
                    labelListener.onSelected(orderIds);
                }
                break;
            }
            case "watermarkImage": {
                if (currentPackage != null) {
                    showWatermarkImage(currentPackage);
                }
                break;
            }
            case "lightFlash": {
                if (currentPackage != null) {
                    lightFlash(currentPackage, null);
                }
                break;
            }

            case "bindLight": {
                Bundle bundle = new Bundle();
                bundle.putInt("previewMode", 3);
                bundle.putString("title", "灯条绑定");
                // The PDA build opens its own capture route. Both routes use request code 1600 and
                // the same bundle.
                Router.build(AppInfo.isPda() ? "pda_scan_capture" : "scan_capture")
                        .requestCode(1600)
                        .with(bundle).
                        go(activity);
                break;
            }
            case "unbindLight": {
                if (currentPackage != null) {
                    unbindLight(currentPackage);
                }
                break;
            }
        }
        return true;
    }


    /**
     * Binds textView only to the first selected order's light state. A null selection, an empty
     * list or a null first order leaves the view untouched.
     */
    public void updateLabel(SelectedLabels selectedPackage, TextView textView) {
        if (selectedPackage == null) {
            return;
        }

        List<DeliveryOrder> orderList = selectedPackage.items;

        if (SafeCalls.size(orderList) == 0) {
            return;
        }

        DeliveryOrder currentPackage = SafeCalls.get(orderList, 0);
        if (currentPackage == null) {
            return;
        }

        // 只按第一个运单刷新灯条信息
        lightHelper.bindTextView(currentPackage.siteOrderSn, textView);
    }
}
