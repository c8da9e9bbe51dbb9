/*
 * Turns label button presses on a package into actions. handleLabelClick, reached directly or
 * through onButtonClick, drops throttled clicks and null entities, then switches on the label
 * value to open a page through the router, call the package listener, or post a request to a
 * station endpoint. Request callbacks mostly show the server's toast or error text in the activity
 * and, after a successful change, call the listener's onPositionChanged(0), while page openings
 * call onPositionChanged(1). Some flows resend themselves when a toast button is pressed, merging
 * parameters from the response into the next request. One LabelStateManager per handler holds
 * per-package light countdowns and bound label views.
 */
package com.valdanor.station.station_package_common.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.TextView;

import com.melvetor.android.common.callback.ICommonCallBack;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.biztools.entity.RecordListResponse;
import com.valdanor.station.biztools.packetDetail.identity.DialHelper;
import com.valdanor.station.biztools.utils.LabelStateManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.BasePackageEntity;
import com.valdanor.station.entity.CommonHttpEntity;
import com.valdanor.station.entity.LightTipEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.JsonResultEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.entity.packages.SensitiveDataResponse;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.functional.util.Optionals;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.network.packageapi.PackageApi;
import com.valdanor.station.report.BatchPopReporter;
import com.valdanor.station.scan_component.signer.SignerManager;
import com.valdanor.station.scan_component.signer.SignerSelectDialog;
import com.valdanor.station.station_package_common.PackageActionListener;
import com.valdanor.station.station_package_common.entity.PacketDetailEntity;
import com.valdanor.station.station_package_common.entity.PacketResultEntity;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.widgets.label.LabelActionCallback;
import com.valdanor.station.util.JsonUtil;
import com.valdanor.station.util.PageStatsUtil;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 统一label text显示和功能
 */
public class PackageLabelHandler implements LabelActionCallback {

    private final static String TAG = "PackageLabelHandler";

    /**
     * Host activity used for toasts, router navigation, dialogs and its support fragment manager;
     * set once in the constructor and read by every callback.
     */
    FragmentActivity activity;
    /**
     * Optional receiver of refresh, close, selection and position-change events; every call site
     * checks it for null, so leaving it unset only drops those notifications.
     */
    PackageActionListener packageListener;

    /**
     * Optional; when null, signing for a package with waybill status 200 skips the signer dialog
     * and submits with an empty signer.
     */
    private SignerManager signerManager;

    /**
     * Created per handler, so light countdowns and label views bound through refreshLabelView are
     * shared only among calls on the same instance, keyed by package id.
     */
    private LabelStateManager labelStateHelper;

    public PackageLabelHandler(FragmentActivity activity){
        labelStateHelper = new LabelStateManager();
        this.activity = activity;
    }

    public void setSignerManager(SignerManager signerManager) {
        this.signerManager = signerManager;
    }

    public void setPackageListener(PackageActionListener packageListener) {
        this.packageListener = packageListener;
    }

    /**
     * Callback entry from the label widget; the entity must be a BasePackageEntity or the cast
     * throws ClassCastException before any handling.
     */
    @Override
    public void onButtonClick(int buttonType, Object entity){
        this.handleLabelClick(buttonType, (BasePackageEntity) entity);
    }

    /**
     * Dispatches a label value to its action; label values without a case are passed to the
     * listener's onPackageSelected, so new values reach the listener unless a case is added here.
     */
    public void handleLabelClick(int labelValue, BasePackageEntity packageEntity){
        // The throttle check runs before the null check, so a throttled click is dropped without
        // logging even when the entity is null.
        if(ClickThrottle.isThrottled()) return;
        if(packageEntity == null){
            PLog.e(TAG, "package entity invalid");
            return;
        }

        PLog.i(TAG, "handle label click, type = " + labelValue);

        switch (labelValue) {
            case 3:
                notifyRefresh();
                break;
            case 2:
                // Only status 200 goes through signer selection, and only when a signer manager
                // was set; every other status, or a missing manager, submits at once with an empty
                // username, which submitBatchOut leaves out of the request.
                if(packageEntity.getWaybillStatus() == 200){
                    if(signerManager != null) showSignerSelect(signerManager, packageEntity, null);
                    else {
                        PLog.w(TAG, "signer manager is null, direct signPop");
                        submitBatchOut(packageEntity, null, "");
                    }
                } else {
                    submitBatchOut(packageEntity, null, "");
                }
                break;
            case 4:
                notifyIn(packageEntity, null);
                break;
            case 6:
                handleInfoFetch(packageEntity);
                break;
            case 7:
                searchPackage(packageEntity);
                break;
            case 10:
                handlePhoneFetch(packageEntity);
                break;
            case 13:
                changeDelivery(packageEntity);
                break;
            case 14:
                confirmReturn(packageEntity);
                break;
            case 15:
                openScanCapture(packageEntity, false);
                break;
            case 16:
                openRepoPage();
                break;
            case 5:
                changePackage(packageEntity);
                break;
            case 17:
                changeSign(packageEntity);
                break;
            case 19:
                queryPictureInfo(packageEntity.getPackageId());
                break;
            case 20:
                openScanCapture(packageEntity, true);
                break;
            case 24:{
                // Acts as a toggle: a running countdown for this package id means the light is
                // treated as on and is turned off, otherwise a flash is requested with no history
                // click parameters.
                if(labelStateHelper.hasCountDown(packageEntity.getPackageId())) turnOffLight(packageEntity);
                else lightFlash(packageEntity, null);
                break;
            }
            case 25: {
                Bundle bundle = new Bundle();
                bundle.putInt("previewMode", 3);
                bundle.putString("title", "灯条绑定");
                // PDA devices use a different scan route; request code 1600 and preview mode 3 are
                // passed as given, and no listener notification follows, unlike the other page
                // openings.
                Router.build(AppInfo.isPda() ? "pda_scan_capture" : "scan_capture").requestCode(1600).with(bundle).go(activity);
                break;
            }
            case 26: {
                unbindLight(packageEntity);
                break;
            }
            default:
                // Here labelValue is forwarded unchanged, so the listener receives the raw value
                // that no case above matched.
                if(packageListener != null) packageListener.onPackageSelected(labelValue, packageEntity);
        }
    }

    /**
     * inner adds pageFrom 1 to the bundle; label 15 passes false and label 20 passes true,
     * otherwise the two open the same scan page with scanMode 2 and rescan set for this package
     * id.
     */
    private void openScanCapture(BasePackageEntity entity, boolean inner){
        Bundle bundle = new Bundle();
        bundle.putInt("scanMode", 2);
        bundle.putString("packageID", entity.getPackageId());
        bundle.putBoolean("rescan", true);
        if(inner) bundle.putInt("pageFrom", 1);
        Router.build("scan_capture").with(bundle).go(activity);
        // The position change is sent right after navigation is started, without waiting for any
        // result from the scan page.
        if (packageListener != null) packageListener.onPositionChanged(1);
    }

    /**
     * Opens the repository page with request code 600; like openScanCapture it then notifies
     * position 1 regardless of what the page does.
     */
    private void openRepoPage(){
        Bundle bundle = new Bundle();
        bundle.putInt("pop_type", 1);
        bundle.putInt("page_from",4);
        Router.build("pop_repo_page").with(bundle).requestCode(600).go(activity);
        if (packageListener != null) packageListener.onPositionChanged(1);
    }

    /**
     * Asks the server to flash the package's light. histClick, when present, is copied in after
     * the base fields, so its keys override package_id or waybill_code of the same name.
     */
    private void lightFlash(BasePackageEntity entity, Map<String, Object> histClick){
        final Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "waybill_code", entity.getWaybillCode());
        NullSafeOps.safeMapPut(params, "package_id", entity.getPackageId());

        // putAll is used directly instead of a null-safe helper; the map came from
        // JsonUtil.toStringObjectMap in the retry path.
        if(histClick != null) params.putAll(histClick);

        // The callback's instance initializer below runs when the callback is created, that is
        // when the request is sent, so page_name records the page current at send time, not at
        // response time.
        RequestUtil.postJsonMap("/api/orion/light/flash", null, params, new JsonCallback<LightTipEntity>(){
            private final Map<String, String> pageParams = new HashMap<>();
            private final Map<String, String> trackExtra = new HashMap<>();
            {
                NullSafeOps.safeMapPut(pageParams, "dimension", "button");
                NullSafeOps.safeMapPut(pageParams, "type", "light");
                NullSafeOps.safeMapPut(pageParams, "scene", "package_detail");
                NullSafeOps.safeMapPut(pageParams, "page_name", PageStatsUtil.getCurrentPagePath());

                // package_id and waybill_code are read back from params so the report shows what
                // was actually sent, including any overrides from histClick; String.valueOf turns
                // a null lookup result into the text "null".
                NullSafeOps.safeMapPut(trackExtra, "package_id", String.valueOf(NullSafeOps.safeMapGet(params, "package_id")));
                NullSafeOps.safeMapPut(trackExtra, "waybill_code", String.valueOf(NullSafeOps.safeMapGet(params, "waybill_code")));
            }
            // Sends one report per response; both onSuccess with a non-null result and onFailure
            // fill success, err_code and err_msg before calling it, so no report is sent for a
            // null result.
            private void flushTrack(){
                PmmReportUtil.reportPmm(92285, pageParams, trackExtra);
            }

            @Override
            public void onSuccess(int statusCode, LightTipEntity result) {
                super.onSuccess(statusCode, result);

                // A null result returns before reporting, so neither a toast nor a report is
                // produced for it.
                if(result == null) return;

                NullSafeOps.safeMapPut(pageParams, "success", result.success ? "1" : "0");
                NullSafeOps.safeMapPut(pageParams, "err_code", result.errorCode + "");
                NullSafeOps.safeMapPut(trackExtra, "err_msg", result.errorMsg);
                flushTrack();

                // The toast-with-retry path is taken when no light result came back, when there is
                // neither a text list nor a positive light time, or when the state manager refuses another
                // binding. Only otherwise is the label saved as bound.
                if(result.result == null || (result.result.textList == null && result.result.lightTime <= 0) || !labelStateHelper.isEnabled()) {
                    GlobalToastUtils.showWithCallback(result, activity, (ValueConsumer<SuccessToast.Button>) button -> {
                        if(button == null) return;
                        // Only event type 1001 retries; the button's history_click is converted to
                        // a map and lightFlash is called again for the same entity, which overlays
                        // those keys on a fresh copy of the base parameters.
                        if (button.event_type == 1001) {
                            Map<String, Object> histClick = JsonUtil.toStringObjectMap(button.history_click);
                            lightFlash(entity, histClick);
                        }
                    });
                } else {
                    // Hands the server's light time and text list to the state manager under this
                    // package id; this entry is what hasCountDown later checks for label 24.
                    labelStateHelper.showFlash(entity.getPackageId(), result.result.lightTime, result.result.textList, activity.getSupportFragmentManager());
                    // The state manager is updated even when result.success is false, but the
                    // listener only hears of a successful flash.
                    if(result.success && packageListener != null) packageListener.onPositionChanged(0);
                }
                PLog.i(TAG, "lightFlash:" + result.success);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                // Failures are reported with success "0" and the transport error code, in the same
                // report shape used for server results.
                NullSafeOps.safeMapPut(pageParams, "success", "0");
                NullSafeOps.safeMapPut(pageParams, "err_code", errorCode + "");
                NullSafeOps.safeMapPut(trackExtra, "err_msg", errorMsg);
                flushTrack();

                ToastUtil.showInActivity(activity, errorMsg);
            }
        });
    }

    /**
     * Stops the local countdown before the request is sent, so the label state is cleared even if
     * the turn-off call fails.
     */
    private void turnOffLight(BasePackageEntity packageEntity) {
        labelStateHelper.stopCountDown(packageEntity.getPackageId());

        HashMap<String ,Object> params = new HashMap<>();
        List<String> idList = new ArrayList<>();
        idList.add(packageEntity.getPackageId());
        // The endpoint takes a list of ids; here it always holds exactly this one package id.
        NullSafeOps.safeHashMapPut(params, "package_ids", idList);

        RequestUtil.postJsonMap("/api/orion/op/package/light/turn_off", null, params, new JsonCallback<LightTipEntity>() {

            private final Map<String, String> trackParams = new HashMap<>();
            private final Map<String, String> trackExtra = new HashMap<>();
            {
                NullSafeOps.safeMapPut(trackParams, "dimension", "button");
                NullSafeOps.safeMapPut(trackParams, "type", "turn_off");
                NullSafeOps.safeMapPut(trackParams, "scene", "package_detail");
                NullSafeOps.safeMapPut(trackParams, "page_name", PageStatsUtil.getCurrentPagePath());
            }
            private void flushTrack(){
                PmmReportUtil.reportPmm(92285, trackParams, trackExtra);
            }

            @Override
            public void onSuccess(int statusCode, LightTipEntity result) {
                // Unlike the other callbacks in this handler, neither this method nor onFailure
                // calls the superclass handler, and a null result returns without reporting.
                if(result == null) return;

                NullSafeOps.safeMapPut(trackParams, "success", result.success ? "1" : "0");
                NullSafeOps.safeMapPut(trackParams, "err_code", result.errorCode + "");
                NullSafeOps.safeMapPut(trackExtra, "err_msg", result.errorMsg);
                flushTrack();

                // Only a toast follows; no listener notification is sent after turning a light
                // off.
                GlobalToastUtils.show(result, activity);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                NullSafeOps.safeMapPut(trackParams, "success", "0");
                NullSafeOps.safeMapPut(trackParams, "err_code", errorCode + "");
                NullSafeOps.safeMapPut(trackExtra, "err_msg", errorMsg);
                flushTrack();

                ToastUtil.showInActivity(activity, errorMsg);
            }
        });
    }

    /**
     * Asks for confirmation first; the unbind request is built and sent only from onConfirm, so
     * cancelling the dialog sends nothing.
     */
    private void unbindLight(BasePackageEntity packageEntity) {
        StandardNormalDialog normalDialog = new StandardNormalDialog();
        normalDialog.setContentWithSplit("是否要解绑该灯条", null, "解绑", "取消", true);
        normalDialog.setListener(new StandardNormalDialog.NormalDialogListener() {
            @Override
            public boolean onConfirm() {
                Map<String, Object> params = new HashMap<>();
                NullSafeOps.safeMapPut(params, "package_id", packageEntity.getPackageId());
                NullSafeOps.safeMapPut(params, "waybill_code", packageEntity.getWaybillCode());
                // light_sn is only available on PacketDetailEntity; for other entity types the
                // request goes out without it.
                if(packageEntity instanceof PacketDetailEntity){
                    PacketDetailEntity packetDetailEntity = (PacketDetailEntity) packageEntity;
                    NullSafeOps.safeMapPut(params, "light_sn", packetDetailEntity.lightSn);
                }
                NullSafeOps.safeMapPut(params, "wp_code", packageEntity.getWpCode());
                RequestUtil.postJsonMap("/api/orion/light/unbind", null, params, new JsonCallback<StationBaseHttpEntity>() {
                    private final Map<String, String> trackParams = new HashMap<>();
                    private final Map<String, String> trackExtra = new HashMap<>();
                    {
                        NullSafeOps.safeMapPut(trackParams, "dimension", "button");
                        NullSafeOps.safeMapPut(trackParams, "type", "unbind");
                        NullSafeOps.safeMapPut(trackParams, "page_name", PageStatsUtil.getCurrentPagePath());

                        // As in lightFlash, the tracked ids are read back from the request map so
                        // the report matches what was posted.
                        NullSafeOps.safeMapPut(trackExtra, "package_id", String.valueOf(NullSafeOps.safeMapGet(params, "package_id")));
                        NullSafeOps.safeMapPut(trackExtra, "waybill_code", String.valueOf(NullSafeOps.safeMapGet(params, "waybill_code")));
                    }
                    private void flushTrack(){
                        PmmReportUtil.reportPmm(92285, trackParams, trackExtra);
                    }

                    @Override
                    public void onSuccess(int statusCode, StationBaseHttpEntity result) {
                        super.onSuccess(statusCode, result);
                        if (result == null) return;

                        NullSafeOps.safeMapPut(trackParams, "success", result.success ? "1" : "0");
                        NullSafeOps.safeMapPut(trackParams, "err_code", result.errorCode + "");
                        NullSafeOps.safeMapPut(trackExtra, "err_msg", result.errorMsg);
                        flushTrack();

                        GlobalToastUtils.show(result, activity);
                        // The toast is shown for every non-null result, but the list position is
                        // only updated when the unbind succeeded.
                        if (result.success && packageListener != null)
                            packageListener.onPositionChanged(0);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        super.onFailure(errorCode, errorMsg);
                        NullSafeOps.safeMapPut(trackParams, "success", "0");
                        NullSafeOps.safeMapPut(trackParams, "err_code", errorCode + "");
                        NullSafeOps.safeMapPut(trackExtra, "err_msg", errorMsg);
                        flushTrack();

                        ToastUtil.showInActivity(activity, errorMsg);
                    }
                });
                // Returns true once the request has been queued; the result arrives later through
                // the callback above.
                return true;
            }
        });
        normalDialog.show(activity.getSupportFragmentManager(), "StationMoveDialog");
    }

    /** 代签 */
    private void changeSign(BasePackageEntity packageEntity) {
        // The map is sized for its single entry, the package id being signed for.
        HashMap<String, Object> queryMap = new HashMap<>(1);
        NullSafeOps.safeHashMapPut(queryMap, "package_id", packageEntity.getPackageId());
        RequestUtil.postJsonMap("/api/orion/op/package/change/sign", null, queryMap, new JsonCallback<JsonResultEntity>() {
            @Override
            public void onSuccess(int statusCode, JsonResultEntity result) {
                super.onSuccess(statusCode, result);
                if (result == null) return;

                // Success is decided by the presence of a sign_result key in the result JSON, not
                // by the success flag; without that key the server's toast is shown and the error
                // message logged.
                if (JsonHelper.hasKey(result.result, "sign_result")) {
                    ToastUtil.showInActivity(activity, "代签成功");
                    if (packageListener != null) packageListener.onPositionChanged(0);
                } else {
                    GlobalToastUtils.show(result, activity);
                    PLog.e(TAG, result.errorMsg);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showInActivity(activity, errorMsg);
            }
        });
    }

    private void queryPictureInfo(String packageId) {
        // A null id is logged and dropped before any request; an empty id is still sent.
        if (packageId == null) {
            Logger.e(TAG, "queryPictureInfo packageId null");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params, "package_id", packageId);
        RequestUtil.postForm("/api/orion/op/package/out/image", null, params, new JsonCallback<RecordListResponse>() {
            @Override
            public void onSuccess(int statusCode, RecordListResponse response) {
                // A null response or a finishing activity both end in a log line only, so no toast
                // or navigation is attempted on a closing screen.
                if (response == null || activity.isFinishing()) {
                    Logger.e(TAG, "queryPictureInfo: " + response);
                } else {
                    if (!response.success) {
                        ToastUtil.showInActivity(activity, response.errorMsg);
                        Logger.e(TAG, response.errorMsg);
                    } else {
                        List result = response.getResultList();
                        // An empty image list is treated as an error and only logged, so the
                        // detail page opens only when there is at least one record.
                        if (result == null || NullSafeOps.safeListSize(result) == 0) {
                            Logger.e(TAG, "response.getResult error: " + result);
                        } else {
                            Bundle mBundle = new Bundle();
                            // The whole response is put in the bundle as a Serializable, so the
                            // detail page receives every record, not just the first.
                            mBundle.putSerializable("pic_response", response);
                            RouteNavigator.getInstance().buildRoute("pic_detail").with(mBundle).go(activity);
                        }
                    }
                }

            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                ToastUtil.showInActivity(activity, errorMsg);
            }
        });
    }

    /**
     * histClick is passed through unchanged to submitBatchOut once a signer is picked; the call
     * from label 2 always passes null.
     */
    private void showSignerSelect(SignerManager signerManager, BasePackageEntity packageEntity, Map<String, Object> histClick){
        signerManager.showSignerDialog(activity, new SignerSelectDialog.SignerSelectListener() {
            @Override
            public void onSignerSelected(String username) {
                submitBatchOut(packageEntity, histClick, username);
            }
        });
    }

    /**
     * Posts a batch out request for this package. With histClick null it builds package_ids,
     * device, out_flag "0" and, when username is not empty, signer; otherwise the request is
     * exactly a copy of histClick.
     */
    private void submitBatchOut(BasePackageEntity packageEntity, Map<String, Object> histClick, final String username){
        Map<String, Object> params = new HashMap<>();
        if(histClick == null){
            NullSafeOps.safeMapPut(params, "package_ids", new String[]{packageEntity.getPackageId()});
            NullSafeOps.safeMapPut(params, "device", DeviceUtil2.getDeviceId());
            NullSafeOps.safeMapPut(params, "out_flag", "0");
            if(!TextUtils.isEmpty(username)){
                NullSafeOps.safeMapPut(params, "signer", username);
            }
        } else {
            // On a retry histClick is the previous request map with toast ext merged in, so all
            // earlier fields are resent with ext values overriding keys they share.
            params.putAll(histClick);
        }

        RequestUtil.postJsonMap("/api/orion/op/cabinet/out/batch", null, params, new JsonCallback<PacketResultEntity>() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showTextCentered(errorMsg);
            }

            @Override
            public void onSuccess(int statusCode, PacketResultEntity entity) {
                super.onSuccess(statusCode, entity);

                // The outbound report runs before the null check, so a null response is reported
                // too, with false as its result; the fourth argument records whether histClick was
                // given.
                if(AbTest.isTrue("ab_monitor_add_5080", true)){
                    BatchPopReporter.reportOutbound(1, username, entity != null ? entity.result : false,
                            histClick != null, entity);
                }

                // A null response shows a fixed error toast and skips both the button callback and
                // the listener.
                if (entity == null) {
                    ToastUtil.showTextCentered("all pop error");
                    return;
                }
                GlobalToastUtils.showWithCallback(entity, activity, new ValueConsumer<SuccessToast.Button>() {
                    @Override
                    public void accept(SuccessToast.Button button) {
                        if (button == null) return;
                        // Example: the first request sends package_ids, device, out_flag and
                        // signer; pressing a 1001 button merges toast ext into that same params
                        // map and calls submitBatchOut again with it as histClick. A 1001 button
                        // with no toast or ext falls through to the last branch.
                        if (button.event_type == 1001 && entity.toast != null && entity.toast.ext != null) {
                            Map<String, Object> ext = JsonUtil.toStringObjectMap(entity.toast.ext);
                            params.putAll(ext);
                            submitBatchOut(packageEntity, params, username);
                        } else if (button.event_type == 1) {
                            RouteNavigator.getInstance().navigateByUrl(activity, button.schema);
                        } else {
                            // The listener is only told here when the request failed; on success
                            // it is told once below, right after the toast is shown.
                            if (packageListener != null && !entity.success)
                                packageListener.onPositionChanged(0);
                        }
                    }
                });

                // Runs as soon as the toast is shown, without waiting for a button press, so a
                // successful out is reported to the listener exactly once.
                if (entity.success && packageListener != null)
                    packageListener.onPositionChanged(0);
            }
        });
    }

    /**
     * Label 3 sends no request; it only asks the listener to refresh, and does nothing without a
     * listener.
     */
    private void notifyRefresh(){
        if(packageListener != null){
            packageListener.onRefresh();
        }
    }

    /**
     * Sends a single in-notice for this package; histClick, given only on a retry, is merged after
     * package_id_list and can override it.
     */
    private void notifyIn(BasePackageEntity packageEntity, Map<String, Object> histClick) {
        Map<String, Object> postEntity = new HashMap<>();
        NullSafeOps.safeMapPut(postEntity, "package_id_list", new String[]{packageEntity.getPackageId()});
        if (histClick != null) {
            postEntity.putAll(histClick);
        }
        RequestUtil.postJsonMap("/api/orion/op/notify/in/single", null, postEntity, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onSuccess(int statusCode, StationBaseHttpEntity entity) {
                super.onSuccess(statusCode, entity);
                if (entity == null) {
                    PLog.e(TAG, "send msg error");
                    return;
                }

                GlobalToastUtils.showWithCallback(entity, activity, (ValueConsumer<SuccessToast.Button>) button -> {
                    if(button == null) return;
                    // Only event type 1011 with a toast retries, passing the toast's parsed ext
                    // params as histClick; other buttons close with no listener call, and this
                    // flow never calls onPositionChanged.
                    if (button.event_type == 1011 && entity.toast != null) {
                        notifyIn(packageEntity, entity.toast.parseExtConformParams());
                    }
                });


            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showInActivity(activity, errorMsg);
            }
        });
    }

    /**
     * Uses PUT with package_id and device; success shows a fixed toast and moves the list position
     * to 0.
     */
    private void changePackage(BasePackageEntity packageEntity) {
        HashMap<String, String> queryMap = new HashMap<>();
        NullSafeOps.safeHashMapPut(queryMap, "package_id", packageEntity.getPackageId());
        NullSafeOps.safeHashMapPut(queryMap, "device", DeviceUtil2.getDeviceId());
        RequestUtil.putJson("/api/orion/op/package/change", null, queryMap, new JsonCallback<CommonHttpEntity>() {
            @Override
            public void onSuccess(int statusCode, CommonHttpEntity result) {
                super.onSuccess(statusCode, result);

                // success is read through the Optional chain and checked with UnboxGuard instead
                // of result.success, so the check does not read result's field directly.
                Boolean success = Optionals.Optional.of(result)
                        .map(entity -> entity.success)
                        .map(it -> (Boolean) it)
                        .get();
                if (UnboxGuard.unboxBoolean(success)) {
                    ToastUtil.showInActivity(activity, "操作成功");
                    if (null != packageListener) packageListener.onPositionChanged(0);
                } else {
                    // The Optional path tolerated a null result, but the toast below needs one, so
                    // a null result ends here silently.
                    if (result == null) return;
                    GlobalToastUtils.show(result, activity);
                    // This line runs when success is not true and a result came back.
                    PLog.e(TAG, result.errorMsg);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showInActivity(activity, errorMsg);
            }
        });
    }

    /**
     * Fetches sensitive fields for the package with the given dimension (3 from info fetch, 4 from
     * phone fetch). On success every non-empty mobile, name and waybill code is copied into the
     * entity before callback runs, so callbacks read the entity rather than the data argument.
     */
    private void fetchSensitiveData(int dimension, BasePackageEntity packageEntity, ICommonCallBack<SensitiveDataResponse.SensitiveData> callback){
        PackageApi.reverseSensitiveData(packageEntity.getPackageId(), dimension, new JsonCallback<SensitiveDataResponse>() {
            @Override
            public void onSuccess(int statusCode, SensitiveDataResponse response) {
                super.onSuccess(statusCode, response);
                if (response == null) return;
                // Both a non-null result and a true success flag are required; otherwise the error
                // text is toasted and the callback is never invoked.
                if(response.result != null && response.success){
                    String phone = response.result.mobile;
                    if(!TextUtils.isEmpty(phone)) packageEntity.setRealPhone(phone);
                    if(!TextUtils.isEmpty(response.result.customerName)) packageEntity.setRealName(response.result.customerName);
                    if(!TextUtils.isEmpty(response.result.waybillCode)) packageEntity.setRealWaybillCode(response.result.waybillCode);
                    // The first callback argument is always 0 here; the two callbacks in this
                    // handler receive it as their dimension parameter and ignore it.
                    callback.invoke(0, response.result);
                } else {
                    ToastUtil.showInActivity(activity, response.errorMsg);
                    PLog.e(TAG, "" + response.errorMsg);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showInActivity(activity, errorMsg);
            }
        });
    }

    /**
     * Without a listener nothing happens, not even the fetch, because the only outcome of this
     * flow is the listener's onClose.
     */
    private void handleInfoFetch(BasePackageEntity packageEntity) {
        if (packageListener == null) return;

        // When the entity already holds all info, the listener is closed at once and no request is
        // made.
        if(packageEntity.hasAllInfo()){
            packageListener.onClose();
        } else {
            // After the fetch fills the entity, onInfoSensitiveData checks hasAllInfo again; if
            // the server's data left fields empty, onClose is not called.
            fetchSensitiveData(3, packageEntity, (code, sensitiveData) -> {
                onInfoSensitiveData(packageEntity, code, sensitiveData);
            });
        }
    }

    /**
     * Dials straight away when a real phone is already cached on the entity; otherwise fetches it
     * first, so the phone is requested from the server at most once per entity that gets one.
     */
    private void handlePhoneFetch(BasePackageEntity packageEntity){
        if(!TextUtils.isEmpty(packageEntity.getRealPhone())){
            DialHelper.dialPhone(activity, packageEntity.getRealPhone());
        } else {
            // onPhoneSensitiveData dials only if the fetch stored a non-empty mobile; a success
            // with no mobile ends silently.
            fetchSensitiveData(4, packageEntity, (code, sensitiveData) -> {
                onPhoneSensitiveData(packageEntity, code, sensitiveData);
            });
        }
    }

    /**
     * Opens the search page with the given text as search key, in multi package scene with
     * multi_user set.
     */
    private void openHomeSearch(String content) {
        Bundle bundle = new Bundle();
        bundle.putString("search_key", content);
        bundle.putString("scene", "multi_package");
        bundle.putBoolean("multi_user", true);
        Router.build("home_search_page").with(bundle).go(activity);
    }

    /**
     * 通过搜索启动多包页
     */
    private void searchPackage(BasePackageEntity packageEntity) {
        // The package id is used as the search text.
        openHomeSearch(packageEntity.getPackageId());
    }

    /**
     * Uses PUT with the package id only; the server toast is shown for every non-null result,
     * success or not.
     */
    private void changeDelivery(BasePackageEntity entity) {
        HashMap<String, String> postEntity = new HashMap<>();
        NullSafeOps.safeHashMapPut(postEntity, "package_id", entity.getPackageId());
        RequestUtil.putJson("/api/orion/op/package/change/delivery", null, postEntity, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onSuccess(int statusCode, StationBaseHttpEntity result) {
                super.onSuccess(statusCode, result);
                if (result == null) return;
                GlobalToastUtils.show(result, activity);
                // Only success notifies the listener; failure is logged with the server's message.
                if (result.success) {
                    if (null != packageListener) packageListener.onPositionChanged(0);
                } else {
                    PLog.e(TAG, result.errorMsg);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showInActivity(activity, errorMsg);
            }
        });
    }

    /**
     * Posted as a form with package_id and device; the listener moves to position 0 only when the
     * result reports success.
     */
    private void confirmReturn(BasePackageEntity packageEntity) {
        HashMap<String, String> postEntity = new HashMap<>();
        NullSafeOps.safeHashMapPut(postEntity, "package_id", packageEntity.getPackageId());
        NullSafeOps.safeHashMapPut(postEntity, "device", DeviceUtil2.getDeviceId());
        RequestUtil.postForm("/api/orion/op/cabinet/out/return/confirm", null, postEntity, new JsonCallback<PacketResultEntity>() {
            @Override
            public void onSuccess(int statusCode, PacketResultEntity result) {
                super.onSuccess(statusCode, result);
                if (result == null) return;
                GlobalToastUtils.show(result, activity);
                if (result.success && packageListener != null) {
                    packageListener.onPositionChanged(0);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showInActivity(activity, errorMsg);
            }
        });
    }

    /**
     * Reads the phone from the entity, which fetchSensitiveData has just updated, rather than from
     * sensitiveData.
     */
    private void onPhoneSensitiveData(BasePackageEntity packageEntity, int dimension, SensitiveDataResponse.SensitiveData sensitiveData){
        if(!TextUtils.isEmpty(packageEntity.getRealPhone())){
            DialHelper.dialPhone(activity, packageEntity.getRealPhone());
        }
    }


    /**
     * Re-checks hasAllInfo after the fetch has copied the returned fields in; the listener is null
     * checked again since this runs later in a callback.
     */
    private void onInfoSensitiveData(BasePackageEntity packageEntity, int dimension, SensitiveDataResponse.SensitiveData sensitiveData){
        if(packageEntity.hasAllInfo()){
            if(packageListener != null) packageListener.onClose();
        }
    }

    /**
     * Binds the text view to this package id in the state manager, the same key lightFlash and
     * turnOffLight use for the package's light state.
     */
    public void refreshLabelView(BasePackageEntity packageEntity, TextView labelView){
        labelStateHelper.bindTextView(packageEntity.getPackageId(), labelView);
    }

    /**
     * Widget binding callback; like onButtonClick it casts the entity to BasePackageEntity, which
     * throws for other types.
     */
    @Override
    public void onButtonBind(Object entity, TextView viewHolder) {
        this.refreshLabelView((BasePackageEntity) entity, viewHolder);
    }
}
