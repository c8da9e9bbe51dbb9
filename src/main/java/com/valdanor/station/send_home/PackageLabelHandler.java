/*
 * Turns a package label button click into one action on one package: batch outbound, rescan,
 * arrival notification, dialing the stored number, an intelligent-call request, or a status
 * change. Clicks come in through onButtonClick or handleLabelClick, pass a throttle and a null
 * check, and are sent on by action code; unknown codes go to the listener's onLabelClick. Network
 * actions show their toasts on the held activity. The listener's onActionDone fires with 0 after a
 * successful outbound, intelligent-call or status-change request, and with 1 after the scan page
 * opens. Outbound and notification requests can be sent again with extra parameters when the
 * server's toast offers a confirm button.
 */
package com.valdanor.station.send_home;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.melvetor.android.common.callback.ICommonCallBack;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.biztools.packetDetail.identity.DialHelper;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.CommonHttpEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.entity.packages.SensitiveDataResponse;
import com.valdanor.station.report.BatchPopReporter;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.network.packageapi.PackageApi;
import com.valdanor.station.station_package_common.entity.PacketResultEntity;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.widgets.label.LabelActionCallback;
import com.valdanor.station.util.JsonUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理包裹标签按钮的点击事件
 */
public class PackageLabelHandler implements LabelActionCallback {

    /**
     * Activity used for toasts, routing and dialing; it is set once, in the constructor.
     */
    FragmentActivity activity;
    /**
     * Optional. Every use is null-checked, so actions still run without a listener but report
     * nothing back.
     */
    LabelActionListener listener;

    public PackageLabelHandler(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Posts an outbound request for one package. With extra null it builds the first request (a
     * single id, the device id and out_flag 0). With extra present it sends exactly extra, which
     * on a retry already holds the first request's fields plus the server's additions.
     */
    private void outPackages(final SendHomeData.PackageItem item, final Map<String, Object> extra) {
        String api = "/api/orion/op/cabinet/out/batch";
        Map<String, Object> params = new HashMap<>();
        if (extra == null) {
            NullSafeOps.safeMapPut(params, "package_ids", new String[]{item.packageId});
            NullSafeOps.safeMapPut(params, "device", DeviceUtil2.getDeviceId());
            NullSafeOps.safeMapPut(params, "out_flag", "0");
        } else {
            params.putAll(extra);
        }
        RequestUtil.postJsonMap(api, null, params, new JsonCallback<PacketResultEntity>() {
            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                ToastUtil.showTextCentered(msg);
            }

            @Override
            public void onSuccess(int code, PacketResultEntity entity) {
                super.onSuccess(code, entity);
                if (AbTest.isTrue("ab_monitor_add_5080", true)) {
                    // The fourth argument marks a retry, since only the confirm-button path passes
                    // a non-null extra. The outcome is reported as false when the entity is null.
                    BatchPopReporter.reportOutbound(1, null, entity != null ? entity.result : false, extra != null, entity);
                }
                if (entity == null) {
                    ToastUtil.showTextCentered("all pop error");
                    return;
                }
                GlobalToastUtils.showWithCallback(entity, activity, new ValueConsumer<SuccessToast.Button>() {
                    @Override
                    public void accept(SuccessToast.Button button) {
                        if (button == null) {
                            return;
                        }
                        // Button 1001 confirms the request. The toast's ext object is merged over
                        // this request's params, overwriting matching keys, and the merged map is
                        // sent again as extra.
                        if (button.event_type == 1001 && entity.toast != null && entity.toast.ext != null) {
                            Map<String, Object> map = JsonUtil.toStringObjectMap(entity.toast.ext);
                            params.putAll(map);
                            outPackages(item, params);
                        } else if (button.event_type == 1) {
                            // Button 1 opens the URL in the button's schema.
                            RouteNavigator.getInstance().navigateByUrl(activity, button.schema);
                        } else if (listener != null && !entity.success) {
                            listener.onActionDone(0);
                        }
                    }
                });
                // This runs as soon as showWithCallback returns; it does not wait for a button
                // press.
                if (entity.success && listener != null) {
                    listener.onActionDone(0);
                }
            }
        });
    }

    /**
     * Asks the server to call the package's mobile id. The list always holds exactly this one id.
     */
    private void requestIntelligentCall(SendHomeData.PackageItem item) {
        final String api = "/api/orion/op/delivery/intelligent/call";
        String mobileId = item.mobileId;
        List<String> mobileIdList = new ArrayList<>();
        mobileIdList.add(mobileId);
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "mobile_id_list", mobileIdList);
        NullSafeOps.safeMapPut(params, "operate_scene", "1");
        RequestUtil.postJsonMap(api, null, params, new JsonCallback<StationBaseHttpEntity>() {

            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                // A failure is only logged; unlike the other actions, no toast is shown.
                PLog.i("PackageLabelHandler", api + " onFailure");
            }

            @Override
            public void onSuccess(int code, StationBaseHttpEntity entity) {
                super.onSuccess(code, entity);
                // A null entity skips the success branch and only reaches the toast below.
                if (entity != null && entity.success) {
                    PLog.i("PackageLabelHandler", api + " success");
                    if (null != listener) {
                        listener.onActionDone(0);
                    }
                }
                GlobalToastUtils.show(entity, activity);
            }
        });
    }

    /**
     * Posts an arrival notification for one package. When extra is given it is merged over the
     * single-id list, so a retry keeps the id unless the server's params replace package_id_list.
     */
    private void sendNotifyMessage(final SendHomeData.PackageItem item, final Map<String, Object> extra) {
        String api = "/api/orion/op/notify/in/single";
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "package_id_list", new String[]{item.packageId});
        if (extra != null) {
            params.putAll(extra);
        }
        RequestUtil.postJsonMap(api, null, params, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                ToastUtil.showInActivity(activity, msg);
            }

            @Override
            public void onSuccess(int code, StationBaseHttpEntity entity) {
                super.onSuccess(code, entity);
                // A null entity is logged, and nothing is shown to the user.
                if (entity == null) {
                    Logger.e("PackageLabelHandler", "send msg error");
                    return;
                }
                GlobalToastUtils.showWithCallback(entity, activity, new ValueConsumer<SuccessToast.Button>() {
                    @Override
                    public void accept(SuccessToast.Button button) {
                        if (button == null) {
                            return;
                        }
                        // Button 1011 sends the notification again with params parsed from the
                        // toast ext. The new response can offer the same button, so the chain can
                        // repeat once per press.
                        if (button.event_type == 1011 && entity.toast != null) {
                            Map<String, Object> nextParams = entity.toast.parseExtConformParams();
                            sendNotifyMessage(item, nextParams);
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts a form request to change the package's status, keyed by package id and device id. This
     * action has no retry path.
     */
    private void changePackageStatus(final SendHomeData.PackageItem item) {
        String api = "/api/orion/op/package/change";
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "package_id", item.packageId);
        NullSafeOps.safeMapPut(params, "device", DeviceUtil2.getDeviceId());
        RequestUtil.postForm(api, null, params, new JsonCallback<CommonHttpEntity>() {
            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                ToastUtil.showInActivity(activity, msg);
            }

            @Override
            public void onSuccess(int code, CommonHttpEntity entity) {
                super.onSuccess(code, entity);
                // The success flag is read through an optional chain and an unboxing guard, not
                // from entity directly. A true flag shows a fixed success toast and notifies the
                // listener with 0.
                if (UnboxGuard.unboxBoolean(ConsumerUtil.Optional.of(entity)
                        .map(entity1 -> entity1.success)
                        .map(Boolean::valueOf)
                        .get())) {
                    ToastUtil.showInActivity(activity, "操作成功");
                    if (listener != null) {
                        listener.onActionDone(0);
                    }
                } else {
                    GlobalToastUtils.show(entity, activity);
                    // entity may be null here, so errorMsg is read only when it is present.
                    PLog.e("PackageLabelHandler", "" + (entity != null ? entity.errorMsg : null));
                }
            }
        });
    }

    /**
     * Fetches unmasked details of the given type for the package and copies each non-empty field
     * onto item: mobile into packageDate, customerName into packageTime, waybillCode into
     * packageNote. Fields that come back empty keep their old values.
     */
    private void fetchSensitiveData(int type, final SendHomeData.PackageItem item, final ICommonCallBack<SensitiveDataResponse.SensitiveData> callback) {
        PackageApi.reverseSensitiveData(item.packageId, type, new JsonCallback<SensitiveDataResponse>() {
            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                ToastUtil.showInActivity(activity, msg);
            }

            @Override
            public void onSuccess(int code, SensitiveDataResponse response) {
                super.onSuccess(code, response);
                // A null response ends here without a message, so callback is never invoked.
                if (response == null) {
                    return;
                }
                if (response.result != null && response.success) {
                    String mobile = response.result.mobile;
                    if (!TextUtils.isEmpty(mobile)) {
                        item.packageDate = mobile;
                    }
                    if (!TextUtils.isEmpty(response.result.customerName)) {
                        item.packageTime = response.result.customerName;
                    }
                    if (!TextUtils.isEmpty(response.result.waybillCode)) {
                        item.packageNote = response.result.waybillCode;
                    }
                    // The callback runs after item is updated, so it can read the new values from
                    // item itself.
                    callback.invoke(0, response.result);
                } else {
                    // A response with no result, or with success false, shows the server's error
                    // message.
                    ToastUtil.showInActivity(activity, response.errorMsg);
                    PLog.e("PackageLabelHandler", "" + response.errorMsg);
                }
            }
        });
    }

    /**
     * Dials at once when packageDate already holds a number. Otherwise it fetches type 4 data
     * first, which can fill packageDate for the dial that follows.
     */
    private void showPacketIdentity(final SendHomeData.PackageItem item) {
        if (!TextUtils.isEmpty(item.packageDate)) {
            DialHelper.dialPhone(activity, item.packageDate);
            return;
        }
        // The callback type is raw, so data is cast back to SensitiveData.
        fetchSensitiveData(4, item, new ICommonCallBack() {
            @Override
            public void invoke(int code, Object data) {
                onSensitiveDataLoaded(item, code, (SensitiveDataResponse.SensitiveData) data);
            }
        });
    }

    /**
     * Opens the scan page in rescan mode for this package and reports action 1 at once, without
     * waiting for a scan result.
     */
    private void openScanCapture(SendHomeData.PackageItem item) {
        Bundle bundle = new Bundle();
        bundle.putInt("scanMode", 2);
        bundle.putString("packageID", item.packageId);
        bundle.putBoolean("rescan", true);
        bundle.putInt("pageFrom", 1);
        Router.build("scan_capture").with(bundle).go(activity);
        if (null != listener) {
            listener.onActionDone(1);
        }
    }

    /**
     * Only item is read here: the dial happens if the fetch filled packageDate. code and response
     * are ignored.
     */
    private void onSensitiveDataLoaded(SendHomeData.PackageItem item, int code, SensitiveDataResponse.SensitiveData response) {
        if (!TextUtils.isEmpty(item.packageDate)) {
            DialHelper.dialPhone(activity, item.packageDate);
        }
    }

    public void setListener(LabelActionListener listener) {
        this.listener = listener;
    }

    /**
     * Entry point for a label click on a package. Throttled clicks are dropped first; after that a
     * null item is logged and ignored.
     */
    public void handleLabelClick(int action, SendHomeData.PackageItem item) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        if (item == null) {
            PLog.e("PackageLabelHandler", "package entity invalid");
            return;
        }
        PLog.i("PackageLabelHandler", "handle label click, type = " + action);
        // Each handled code returns after its action; for example, 15 and 20 both open the rescan
        // page.
        switch (action) {
            case 2:
                outPackages(item, null);
                return;

            case 15:
            case 20:
                openScanCapture(item);
                return;
            case 4:
                sendNotifyMessage(item, null);
                return;
            case 10:
                showPacketIdentity(item);
                return;
            case 18:
                requestIntelligentCall(item);
                return;
            case 5:
                changePackageStatus(item);
                return;
            // Unhandled codes go to the listener, whose onLabelClick does nothing unless the
            // listener overrides it.
            default:
                if (listener != null) {
                    listener.onLabelClick(action, item);
                }
        }
    }

    /**
     * data must be a PackageItem or null. Any other type fails the cast with a ClassCastException
     * before the handler runs.
     */
    @Override
    public void onButtonClick(int actionType, Object data) {
        handleLabelClick(actionType, (SendHomeData.PackageItem) data);
    }
}
