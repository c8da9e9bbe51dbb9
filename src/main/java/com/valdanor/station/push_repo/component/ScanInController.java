/*
 * Drives the scan-in (inbound) screen: it holds the state of the manual-entry toggle, the
 * edited-waybill flag and the image preview, turns server toast buttons into follow-up actions,
 * builds the scan-in request parameters, and sends timing and API reports. A host screen creates
 * it with its views and a ScanInCallback, and the controller reports progress, cancellation and
 * confirmed retries back through that callback. State set in one call is read by later calls.
 * buildScanInParams stores the wp code that the 1012 button later posts. The timing methods pass
 * start marks to each other through the shared result.timings map and remove them once used.
 */
package com.valdanor.station.push_repo.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorridex.station.OcrResult;
import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.biztools.entity.RecordListResponse;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.ocr.OcrCache;
import com.valdanor.station.biztools.ocr.OcrConfig;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.pda.PdaManager;
import com.valdanor.station.biztools.pda.PdaManagerProvider;
import com.valdanor.station.biztools.utils.BizUtils;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.biztools.utils.LocationPermissionHelper;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.device.DeviceModels;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.push_repo.batch.BatchImageResponse;
import com.valdanor.station.push_repo.batch.BatchPackageListEntity;
import com.valdanor.station.push_repo.batch.BatchPackageRepository;
import com.valdanor.station.push_repo.batch.BatchPreScanInResponse;
import com.valdanor.station.push_repo.batch.BatchScanInResponse;
import com.valdanor.station.push_repo.batch.BatchSeekBar;
import com.valdanor.station.push_repo.dialog.JumpPreviewHelper;
import com.valdanor.station.push_repo.entity.CouriersEntity;
import com.valdanor.station.push_repo.entity.ExtraInfo2;
import com.valdanor.station.push_repo.entity.PrepareResponse;
import com.valdanor.station.push_repo.entity.ScanInResultResponse;
import com.valdanor.station.push_repo.helper.PushRepoViewUtil;
import com.valdanor.station.report.ReportTypes;
import com.valdanor.station.report.ReportManager;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.scan_component.lightbar.LightBarComponent;
import com.valdanor.station.scan_component.multiOcrCode.CodeDiffHelper;
import com.valdanor.station.scan_component.multiOcrCode.MultiCodeLayer;
import com.valdanor.station.scan_component.multiOcrCode.ResultCallback;
import com.valdanor.station.scan_component.report.ScanProcessReporter;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.widgets.LabelLayout;
import com.valdanor.station.util.StartupUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance belongs to one screen and assumes its Context is an Activity, and for dialogs a
 * FragmentActivity, because several methods cast it directly.
 */
public class ScanInController {

    private Context context;
    private LabelLayout labelLayout;
    private EditTextWithDelete codeInput;
    private MultiCodeLayer multiCodeLayer;
    private JumpPreviewHelper jumpPreviewHelper;
    private ImageView toggleImage;
    private LinearLayout toggleLayout;
    /**
     * Toggle state shown by toggleImage; buildScanInParams sends it as "type" 2 when true and 1
     * when false.
     */
    private boolean selected;
    /**
     * In simple mode jumpPreviewHelper is never created, and the device id and extend_type
     * parameters are left out of the request.
     */
    private boolean simpleMode;
    /**
     * Starts true; only judgeIsManual clears it and only resetState sets it back.
     */
    private boolean isManual=true;
    /**
     * Baseline text for the waybill input; afterTextChanged sets textModified only when the
     * current text differs from this value.
     */
    private String lastInputText="";
    private boolean textModified=false;
    /**
     * Despite its name this holds an elapsed time in milliseconds (now minus the start_cabinet
     * mark), not a start time.
     */
    private long cabinetStartTime;
    /**
     * Filled by buildScanInParams and read later by the 1012 button handler, so a request must
     * have been built before that button can send a meaningful wp_code.
     */
    private String wpCode;
    /**
     * When true, courier_id is always sent as "0" and the 1012 button skips the wp/update request.
     */
    private boolean legoVillageScene=false;
    private ScanInController.ScanInCallback callback;

    /**
     * Finds the toggle views inside parentView and attaches the click listener only if the panel
     * exists. The preview helper is set up only outside simple mode, and the cached OCR frame is
     * cleared when a preview is available so that an old frame is not shown. The text watcher
     * marks edits and re-renders the waybill type tags after every change.
     */
    public ScanInController(Context context, ViewGroup parentView, EditTextWithDelete codeInput, LabelLayout labelLayout,
                            boolean absJumpCamera, boolean simpleMode, boolean legoVillageScene, ScanInCallback callback) {
        this.context = context;
        this.codeInput = codeInput;
        this.labelLayout = labelLayout;
        this.legoVillageScene = legoVillageScene;
        toggleImage = parentView.findViewById(R.id.scan);
        toggleLayout = parentView.findViewById(R.id.ll_panel_main);
        if (toggleLayout != null) {
            toggleLayout.setOnClickListener(this::onLayoutClick);
        }
        this.simpleMode = simpleMode;
        if (!simpleMode) {
            jumpPreviewHelper = new JumpPreviewHelper();
            jumpPreviewHelper.init(parentView, absJumpCamera);
            if (jumpPreviewHelper.isAvailable()) {
                OcrCache.clearFrame();
            }
        }

        this.codeInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Comparing with lastInputText means that restoring the baseline text does not set
                // the flag, but once set, the flag stays true until setTextModified or resetState
                // clears it.
                if (!TextUtils.equals(s.toString(), lastInputText)) {
                    textModified = true;
                }
                PushRepoViewUtil.renderWaybillTypeTags(null, codeInput, labelLayout);
            }
        });
        this.callback = callback;
    }


    /**
     * Reuses one lazily created MultiCodeLayer across calls and tells the host that work is in
     * progress before showing it.
     */
    private void showMultiCodeLayer(ViewGroup parent,
                                    OcrResult ocrResult,
                                    String parseAbCode,
                                    ResultCallback resultCallback) {
        if (multiCodeLayer == null) {
            multiCodeLayer = new MultiCodeLayer(context);
        }
        if (callback != null) {
            callback.onProgressChanged(true);
        }
        CodeDiffHelper.show(parent, multiCodeLayer, ocrResult, parseAbCode, resultCallback);
    }

    /**
     * Reads "button_direction" from the toast's ext only when ext is a Gson JsonObject; a missing
     * entity, toast or ext, or any other ext type, gives 0.
     */
    private int getButtonDirection(StationBaseHttpEntity baseHttpEntity) {
        if (baseHttpEntity != null
                && baseHttpEntity.toast != null
                && baseHttpEntity.toast.ext != null
                && baseHttpEntity.toast.ext instanceof JsonObject) {
            return JsonHelper.getInt(baseHttpEntity.toast.ext, "button_direction");
        }
        return 0;
    }


    /**
     * Toast dismiss hook; the argument is ignored, and it only tells the host that loading has
     * ended.
     */
    private void notifyLoadingDone(Object o) {
        if (callback != null) {
            callback.onProgressChanged(false);
        }
    }


    /**
     * Maps the tapped toast button's event_type to a new ExtraInfo2 and, for confirm-type buttons,
     * asks the host to retry the scan-in with those flags. Progress is cleared first, even when no
     * button was tapped. Only case 1002 copies anything (sourceTag) from the incoming extraInfo2;
     * the other cases start from a fresh object. Unknown event types do nothing.
     */
    private void handleScanInButton(ScanResult2 result,
                                    boolean isManual,
                                    boolean isReset,
                                    ExtraInfo2 extraInfo2,
                                    StationBaseHttpEntity baseHttpEntity,
                                    WpComponent wpComponent,
                                    SuccessToast.Button button) {
        if (callback != null) {
            callback.onProgressChanged(false);
        }
        if (button == null) {
            return;
        }

        // These flags come back as request fields through buildScanInParams: enabled becomes
        // confirm_flag, offline becomes receiver_type_confirm, sourceTag becomes in_cabinet_type
        // and remark becomes history_click.
        ExtraInfo2 extraInfo = new ExtraInfo2();
        switch (button.event_type) {
            case 1001:
                extraInfo.enabled = true;
                extraInfo.ignoreCase = true;
                PLog.i("FoundationComponent", "afterScanIn." + 1001);
                if (callback != null) {
                    callback.onScanInResult(extraInfo, result, isManual, isReset);
                }
                break;
            case 1002:
                extraInfo.enabled = true;
                if (!TextUtils.isEmpty(extraInfo2.sourceTag)) {
                    extraInfo.sourceTag = extraInfo2.sourceTag;
                }
                extraInfo.remark = JSONFormatUtils.toJson(button.history_click);
                extraInfo.ignoreCase = true;
                PLog.i("FoundationComponent", "afterScanIn." + 1002);
                if (callback != null) {
                    callback.onScanInResult(extraInfo, result, isManual, isReset);
                }
                break;
            // For example, a 1003 tap yields offline true and sourceTag "2", so the retried
            // request carries in_cabinet_type "2" and receiver_type_confirm "true".
            case 1003:
                extraInfo.offline = true;
                extraInfo.sourceTag = String.valueOf(2);
                extraInfo.remark = JSONFormatUtils.toJson(button.history_click);
                extraInfo.ignoreCase = true;
                PLog.i("FoundationComponent", "afterScanIn." + 1003);
                if (callback != null) {
                    callback.onScanInResult(extraInfo, result, isManual, isReset);
                }
                break;
            case 1004:
                extraInfo.offline = true;
                extraInfo.sourceTag = String.valueOf(1);
                extraInfo.remark = JSONFormatUtils.toJson(button.history_click);
                extraInfo.ignoreCase = true;
                PLog.i("FoundationComponent", "afterScanIn." + 1004);
                if (callback != null) {
                    callback.onScanInResult(extraInfo, result, isManual, isReset);
                }
                break;
            case 1005:  //取消入库
                if (callback != null) {
                    callback.onCancelled();
                }
                break;
            case 1006:
                extraInfo.enabled = true;
                extraInfo.sourceTag = String.valueOf(2);
                extraInfo.remark = JSONFormatUtils.toJson(button.history_click);
                extraInfo.ignoreCase = true;
                PLog.i("FoundationComponent", "afterScanIn." + 1006);
                if (callback != null) {
                    callback.onScanInResult(extraInfo, result, isManual, isReset);
                }
                break;
            case 1010:
                extraInfo.enabled = false;
                extraInfo.offline = false;
                extraInfo.sourceTag = String.valueOf(2);
                extraInfo.remark = JSONFormatUtils.toJson(button.history_click);
                extraInfo.ignoreCase = true;
                PLog.i("FoundationComponent", "afterScanIn." + 1010);
                if (callback != null) {
                    callback.onScanInResult(extraInfo, result, isManual, isReset);
                }
                break;
            // Forwards only when the entity carries a toast; the confirm parameters parsed from
            // the toast ext travel in extras, and no other flag is set.
            case 1011:
                if (baseHttpEntity.toast != null && callback != null) {
                    extraInfo.extras = baseHttpEntity.toast.parseExtConformParams();
                    callback.onScanInResult(extraInfo, result, isManual, isReset);
                }
                break;
            // The courier is parsed before branching. In the lego village scene the retry fires at
            // once. Otherwise the retry waits until the wp/update request succeeds, and the parsed
            // courier is set on wpComponent first so that the retried request sends its
            // courier_id.
            case 1012:
                CouriersEntity couriersEntity = parseOfflineCourier(baseHttpEntity);
                if (legoVillageScene) {
                    PLog.i("FoundationComponent", "case 1012 skip wp/update, legoVillageScene");
                    callback.onScanInResult(extraInfo, result, isManual, isReset);
                } else {
                    Map<String, Object> params = new HashMap<>();
                    JSONArray jsonArray = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    // Builds a one-element wp_setting_list array holding this scan's wp code with
                    // an empty value and status 0; a JSONException is only logged, and the partly
                    // filled object is still sent.
                    try {
                        jsonObject.put("value", "");
                        jsonObject.put("wp_code", wpCode);
                        jsonObject.put("status", 0);
                    } catch (JSONException e) {
                        PLog.e("FoundationComponent", e.getMessage() != null ? e.getMessage() : "");
                    }
                    jsonArray.put(jsonObject);
                    NullSafeOps.safeMapPut(params, "wp_setting_list", jsonArray);
                    NullSafeOps.safeMapPut(params, "scene", "online_settlement");
                    RequestUtil.postJsonMap("/api/orion/basic/setting/wp/update", null, params, new JsonCallback<StationBaseHttpEntity>() {
                        @Override
                        public void onFailure(int code, String msg) {
                            super.onFailure(code, msg);
                        }

                        @Override
                        public void onSuccess(int code, StationBaseHttpEntity response) {
                            onWpUpdated(code, (StationBaseHttpEntity) response);
                        }

                        // Runs on success only; a response with success false, or a failed
                        // request, leaves the courier unchanged and never fires the retry.
                        public void onWpUpdated(int code, StationBaseHttpEntity response) {
                            super.onSuccess(code, response);
                            if (response.success) {
                                wpComponent.setCourier(couriersEntity);
                                callback.onScanInResult(extraInfo, result, isManual, isReset);
                            }
                        }
                    });
                }
                break;
            // Opens the system location settings when location services are off, and otherwise the
            // app's location settings, whether or not permission is already granted.
            case 1013:
                if (!LocationPermissionHelper.isLocationEnabled(context)) {
                    PLog.i("FoundationComponent", "LocationPermissionUtils.isLocationServiceEnabled(context) = false");
                    LocationPermissionHelper.openSystemLocationSettings(context);
                }else if (!LocationPermissionHelper.isLocationAllowed()) {
                    PLog.i("FoundationComponent", "LocationPermissionUtils.hasLocationPermission() = false");
                    LocationPermissionHelper.openAppLocationSettings(context);
                }else {
                    LocationPermissionHelper.openAppLocationSettings(context);
                }
                break;
            // Event type 1 is a plain navigation to the button's schema URL, with no scan-in
            // retry.
            case 1:
                RouteNavigator.getInstance().navigateByUrl(context, button.schema);
                break;
            default:
                break;
        }
    }


    /**
     * Only for event type 1009: puts the cursor at the end of the current waybill text and focuses
     * the input without raising the soft keyboard. Other buttons are ignored.
     */
    private void fillInputAndFocus(SuccessToast.Button btn) {
        if (btn == null) {
            return;
        }
        if (btn.event_type == 1009) {
            IntentSender.setSelectionSafe(codeInput.getEditText(), NullSafeOps.safeStringLength(codeInput.getCurrentText()));
            codeInput.requestFocus();
            codeInput.getEditText().setShowSoftInputOnFocus(false);
        }
    }


    /**
     * Does nothing unless incomplete. Otherwise it shows a confirm dialog whose listener backs out
     * of the activity, and resets the batch seek bar right away while the dialog is showing.
     */
    private void showIncompleteDialog(boolean incomplete, String packageCode, BatchSeekBar scrollbar) {
        if (incomplete) {
            String message = "运单号" + packageCode + "信息有误或缺失，退出后无法保存该包裹，确认退出吗？";
            StandardNormalDialog dialog = new StandardNormalDialog();
            dialog.setContent(message, null, "直接退出", "去补充");
            dialog.setListener(() -> {
                return exitActivity();
            });
            dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "BatchTipDialog");
            scrollbar.resetSeekBar();
        }
    }

    /**
     * Returns true to the dialog listener after triggering the activity's back handling.
     */
    private boolean exitActivity() {
        ((Activity) context).onBackPressed();
        return true;
    }


    /**
     * Also used when the shelf number is empty, not only when its format is wrong.
     */
    private void showShelfFormatError() {
        ToastUtil.showInActivity(((Activity) context), "货架号格式为X-X或者XX-XX（X必须为数字）");
    }


    private void showPhoneError() {
        ToastUtil.showInActivity((Activity) context, context.getString(R.string.station_scan_in_err_write_phone));
    }


    private void showCompanyError() {
        ToastUtil.showInActivity((Activity) context, context.getString(R.string.station_scan_in_err_company));
    }


    private void showWaybillError() {
        ToastUtil.showInActivity((Activity) context, context.getString(R.string.station_scan_in_err_waybill));
    }


    /**
     * Wraps one batch package and its fetched image into a single-record RecordListResponse and
     * passes it as a serializable "pic_response" extra to the batch_pic_detail route.
     */
    private void openBatchPicDetail(BatchPackageListEntity packageItem, BatchImageResponse.Result result) {
        Bundle bundle = new Bundle();
        RecordListResponse response = new RecordListResponse();
        List<RecordListResponse.SignRecord> recordList = new ArrayList<>();
        RecordListResponse.SignRecord signRecord = new RecordListResponse.SignRecord();
        signRecord.setImageUrl(result.imageUrl);
        signRecord.tips = result.tips;
        signRecord.pickupAddress = packageItem.mobile;
        signRecord.receiverPhone = packageItem.pickupCode;
        signRecord.setWaybillCode(packageItem.waybillCode);
        signRecord.setCustomerName(packageItem.customerName);
        signRecord.setWpName(packageItem.wpName);
        recordList.add(signRecord);
        response.setResultList(recordList);
        bundle.putSerializable("pic_response", response);
        RouteNavigator.getInstance().buildRoute("batch_pic_detail").with(bundle).go(context);
    }


    /**
     * Flips the toggle and mirrors it on the image; buildScanInParams reads the flag when the next
     * request is built.
     */
    private void onLayoutClick(View view) {
        selected = !selected;
        toggleImage.setSelected(selected);
    }


    /**
     * Sends one inbound-API event (report id 92265). Null optional flags are left out of the tags,
     * and the response subtype decides where image_name and has_print_content come from. Any
     * exception is logged, never thrown.
     */
    public void reportInboundApi(String inboundsType, String confirmFlag, String inCabinetType, String receiverTypeConfirm, String linkPrint, StationBaseHttpEntity baseHttpEntity) {
        try {
            Map<String, String> tags = new HashMap<>();
            Map<String, String> extras = new HashMap<>();
            boolean hasConfirm = false;
            tags.put("interface_scene", ReportTypes.StationFlow.INBOUND.value);
            tags.put("inbounds_type", inboundsType);
            if (confirmFlag != null) {
                tags.put("confirm_flag", confirmFlag);
            }

            if (receiverTypeConfirm != null) {
                tags.put("receiver_type_confirm", receiverTypeConfirm);
            }

            if (inCabinetType != null) {
                tags.put("in_cabinet_type", inCabinetType);
            }

            tags.put("has_link_print", String.valueOf(!TextUtils.isEmpty(linkPrint)));

            if (baseHttpEntity != null) {
                tags.put("success", String.valueOf(baseHttpEntity.success));
                tags.put("error_code", String.valueOf(baseHttpEntity.errorCode));
                if (baseHttpEntity.errorMsg != null) {
                    extras.put("error_domain", baseHttpEntity.errorMsg);
                }

                if (baseHttpEntity instanceof ScanInResultResponse) {
                    ScanInResultResponse inResultResponse = (ScanInResultResponse) baseHttpEntity;
                    if (inResultResponse.result != null) {
                        extras.put("image_name", inResultResponse.result.imageName);
                        tags.put("has_print_content", String.valueOf(!TextUtils.isEmpty(inResultResponse.result.printData)));
                    }
                }

                if (baseHttpEntity instanceof BatchPreScanInResponse) {
                    BatchPreScanInResponse preScanInResponse = (BatchPreScanInResponse) baseHttpEntity;
                    if (preScanInResponse.result != null && preScanInResponse.result.packageData != null) {
                        extras.put("image_name", preScanInResponse.result.packageData.imageName);
                        tags.put("has_print_content", String.valueOf(!TextUtils.isEmpty(preScanInResponse.result.packageData.printData)));
                    }
                }

                // Only the first two toast buttons are inspected. need_confirm is true when either
                // one is a confirm-type event. For example, buttons [1005, 1001] give true, and a
                // single button 1005 gives false, because eventType2 stays 0, which is not in the
                // list.
                if (baseHttpEntity.toast != null) {
                    tags.put("toast_type", baseHttpEntity.toast.type);
                    if (baseHttpEntity.toast.btn_list != null && baseHttpEntity.toast.btn_list.size() > 0) {
                        int eventType1 = baseHttpEntity.toast.btn_list.get(0).event_type;
                        tags.put("event_type_1", String.valueOf(eventType1));
                        int eventType2 = 0;
                        if (baseHttpEntity.toast.btn_list.size() > 1) {
                            eventType2 = baseHttpEntity.toast.btn_list.get(1).event_type;
                            tags.put("event_type_2", String.valueOf(eventType2));
                        }
                        List<Integer> confirmList = Arrays.asList(1001, 1002, 1003, 1004, 1006, 1010, 1011, 1012);
                        hasConfirm = confirmList.contains(eventType1) || confirmList.contains(eventType2);
                    }
                }
            }
            tags.put("need_confirm", String.valueOf(hasConfirm));

            CustomReport report = new CustomReport.CustomReportBuilder().setTags(tags).setExtras(extras).setReportId(92265).build();
            ReportManager.getInstance().report(report);
        } catch (Exception e) {
            PLog.e("FoundationComponent", "reportInboundApi: " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * Batch counterpart of reportInboundApi under the same report id; the failed and success
     * counts go into long fields, and the tags record the batch state and whether any packages
     * remain.
     */
    public void reportBatchInboundApi(boolean batchConfirm, BatchScanInResponse scanInResponse) {
        try {
            Map<String, String> tags = new HashMap<>();
            Map<String, Long> longFields = new HashMap<>();
            Map<String, String> extras = new HashMap<>();
            tags.put("interface_scene", ReportTypes.StationFlow.BATCH.value);
            tags.put("confirm_send", String.valueOf(batchConfirm));
            if (scanInResponse != null) {
                tags.put("success", String.valueOf(scanInResponse.success));
                tags.put("error_code", String.valueOf(scanInResponse.errorCode));
                if (scanInResponse.errorMsg != null) {
                    extras.put("error_domain", scanInResponse.errorMsg);
                }

                if (scanInResponse.result != null) {
                    longFields.put("failed_count", (long) scanInResponse.result.failed_number);
                    longFields.put("success_count", (long) scanInResponse.result.success_number);
                    tags.put("batch_inbound_state", String.valueOf(scanInResponse.result.result));
                    tags.put("has_remain", String.valueOf(scanInResponse.result.hasRemain));
                    extras.put("batch_id", scanInResponse.result.batchId);
                }
            }

            CustomReport report = new CustomReport.CustomReportBuilder().setTags(tags).setLongFields(longFields).setExtras(extras).setReportId(92265).build();
            ReportManager.getInstance().report(report);
        } catch (Exception e) {
            PLog.e("FoundationComponent", "reportBatchInboundApi: " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * Skipped for manual input. biz_ocr is the time from OCR end to this event; for example,
     * end_ocr 1000 and eventTime 1250 give 250. end_ocr is removed after use, but start_pre is
     * kept when it is used as the fallback because reportPrepareCost later reads it to choose the
     * scene.
     */
    public void recordOcrCost(ScanResult2 result, long eventTime, boolean isManual) {
        if (result != null && result.timings != null && !isManual) {
            if (result.timings.containsKey("end_ocr")) {
                long bizOcrTime = eventTime - UnboxGuard.unboxLong((Long) NullSafeOps.safeMapGet(result.timings, "end_ocr"));
                NullSafeOps.safeMapPut(result.timings, "biz_ocr", bizOcrTime);
                result.timings.remove("end_ocr");
            } else if (result.timings.containsKey("start_pre")) {
                long bizOcrTime = eventTime - UnboxGuard.unboxLong((Long) NullSafeOps.safeMapGet(result.timings, "start_pre"));
                NullSafeOps.safeMapPut(result.timings, "biz_ocr", bizOcrTime);
            }
        }
    }

    /**
     * Returns true when the input is invalid. Fields are checked in order (waybill, company,
     * phone, shelf), and only the first missing one is toasted. The toast is posted to the UI
     * thread, so this can be called from a worker thread.
     */
    public boolean checkInputValid(String waybillCode,  String companyName, String phoneNumber, String shelfNumber) {
        if (TextUtils.isEmpty(waybillCode)) {
            ((Activity)context).runOnUiThread(()->{
                showWaybillError();
            });
            PLog.i("FoundationComponent", "waybillCode null.");
            return true;
        }

        // The picker's placeholder prompt text counts as no company selected.
        if (TextUtils.isEmpty(companyName) || TextUtils.equals("请选择快递公司", companyName)) {
            ((Activity)context).runOnUiThread(()->{
                showCompanyError();
            });
            PLog.i("FoundationComponent", "companyName null.");
            return true;
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            ((Activity)context).runOnUiThread(()->{
                showPhoneError();
            });
            PLog.i("FoundationComponent", "phoneNumber null.");
            return true;
        }

        if (TextUtils.isEmpty(shelfNumber)) {
            ((Activity)context).runOnUiThread(()->{
                showShelfFormatError();
            });
            PLog.i("FoundationComponent", "ShelfNumber null.");
            return true;
        }
        return false;
    }

    /**
     * Collects every scan-in request field as strings, with a side effect: it caches the wp code
     * for a later 1012 button. Each component argument except lightBarComponent is dereferenced
     * without a null check.
     */
    public Map<String, String> buildScanInParams(PrinterComponent printerComponent, String inputMobile, String code,
                                                 boolean multiMobile, String selectedClause, String inputTail, String inputName, String selectedExpress,
                                                 ExtraInfo2 extraInfo2, boolean expressMode, WpComponent wpComponent, PhoneComponent phoneComponent,
                                                 PickUpComponent pickUpComponent, LightBarComponent lightBarComponent, boolean isDoubleInital) {
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "printer", printerComponent.getSelectedPrinterName());
        NullSafeOps.safeMapPut(params, "mobile", inputMobile);
        NullSafeOps.safeMapPut(params, "waybill_code", code);
        NullSafeOps.safeMapPut(params, "is_virtual", String.valueOf(multiMobile));
        NullSafeOps.safeMapPut(params, "shelf_number", selectedClause);
        NullSafeOps.safeMapPut(params, "pickup_code", inputTail);
        NullSafeOps.safeMapPut(params, "customer_name", inputName);
        NullSafeOps.safeMapPut(params, "wp_name", selectedExpress);
        NullSafeOps.safeMapPut(params, "type", String.valueOf(selected ? 2 : 1));
        if (lightBarComponent != null) {
            NullSafeOps.safeMapPut(params, "new_package_type", String.valueOf(lightBarComponent.getScanMode()));
        }
        // A sourceTag set by a toast button overrides the mode-derived value. Without one, express
        // mode gives 2, otherwise 1, and this becomes "0" in simple mode when the phone component
        // needs communication and its display type is not 1.
        if (TextUtils.isEmpty(extraInfo2.sourceTag)) {
            NullSafeOps.safeMapPut(params, "in_cabinet_type", String.valueOf(expressMode ? 2 : 1));
            if (phoneComponent.isNeedCommunicate() && simpleMode && phoneComponent.getDisplayType() != 1) {
                NullSafeOps.safeMapPut(params, "in_cabinet_type", "0");
            }
        } else {
            NullSafeOps.safeMapPut(params, "in_cabinet_type", extraInfo2.sourceTag);
        }
        wpCode = wpComponent.getWpCode();
        NullSafeOps.safeMapPut(params, "wp_code", wpComponent.getWpCode());
        // Device id and extend_type (2 for a double initial scan, otherwise 1) are sent only
        // outside simple mode.
        if (!simpleMode) {
            NullSafeOps.safeMapPut(params, "device", DeviceUtil2.getDeviceId());
            NullSafeOps.safeMapPut(params, "extend_type", isDoubleInital ? "2" : "1");
        }
        NullSafeOps.safeMapPut(params, "modify_mobile", String.valueOf(phoneComponent.isMobileEdited()));
        NullSafeOps.safeMapPut(params, "modify_waybill_code", String.valueOf(textModified));
        NullSafeOps.safeMapPut(params, "name_source", String.valueOf(phoneComponent.getNameSource()));
        NullSafeOps.safeMapPut(params, "modify_customer_name", String.valueOf(phoneComponent.isCustomerNameEdited()));
        NullSafeOps.safeMapPut(params, "confirm_flag", String.valueOf(extraInfo2.enabled));
        NullSafeOps.safeMapPut(params, "modify_wp", String.valueOf(wpComponent.getNotInitial()));
        NullSafeOps.safeMapPut(params, "modify_pickup_code", String.valueOf(pickUpComponent.isUserEdited()));
        NullSafeOps.safeMapPut(params, "customer_type", String.valueOf(phoneComponent.getCustomerType()));
        NullSafeOps.safeMapPut(params, "receiver_type", String.valueOf(phoneComponent.getReceiverType()));
        NullSafeOps.safeMapPut(params, "receiver_type_confirm", String.valueOf(extraInfo2.offline));
        if (legoVillageScene) {
            NullSafeOps.safeMapPut(params, "courier_id", "0");
        } else {
            // Outside the lego scene, courier_id is omitted entirely when no courier is selected,
            // rather than sent as 0.
            if (wpComponent.getCourier() != null) {
                NullSafeOps.safeMapPut(params, "courier_id", String.valueOf(wpComponent.getCourier().courier_id));
            }
        }
        if (!TextUtils.isEmpty(extraInfo2.remark)) {
            NullSafeOps.safeMapPut(params, "history_click", String.valueOf(extraInfo2.remark));
        }
        return params;
    }

    /**
     * A null result counts as manual. A result with a shelf code returns false and leaves the
     * isManual field as it is. Any other result returns true but also clears the isManual field,
     * so the return value and the field do not always match.
     */
    public boolean judgeIsManual(ScanResult2 result2) {
        if (result2 == null) {
            PLog.e("FoundationComponent", "judgeIsManual result == null bad case");
            return true;
        }

        if (!TextUtils.isEmpty(result2.shelfCode)) {
            PLog.e("FoundationComponent", "judgeIsManual deal shelfCode: " + result2.shelfCode);
            return false;
        }
        isManual = false;
        PLog.e("FoundationComponent", "judgeIsManual mIsManual = false");
        return true;
    }


    /**
     * Requires a non-null result. On a PDA, when the OCR extra info yields a waybill code, the
     * result is marked valid and the multi-code layer takes over the callback; in every other case
     * the callback fires at once with 0 and null.
     */
    public void handleOcrResult(ViewGroup parent, ScanResult2 result, ResultCallback resultCallback) {
        String parseAbCode;
        OcrResult ocrResult = result.ocrResult;
        if (ocrResult != null) {
            PLog.i("FoundationComponent", "ocrResult != null");
            parseAbCode = BizUtils.getWaybillCode(result.ocrResult.extraInfo);
            boolean abDiffCodeLayer = AppInfo.isPda() && !TextUtils.isEmpty(parseAbCode);
            if (abDiffCodeLayer) {
                PLog.i("FoundationComponent", "abDiffCodeLayer: " + abDiffCodeLayer);
                result.valid = true;
                showMultiCodeLayer(parent, ocrResult, parseAbCode, resultCallback);
                return;
            }
        }
        resultCallback.onResult(0, null);

    }


    public void showIncompleteDialogOnUi(String packageCode, boolean incomplete, BatchSeekBar scrollbar) {
        ((Activity) context).runOnUiThread(() -> showIncompleteDialog(incomplete, packageCode, scrollbar));
    }

    /**
     * Returns true only when the layer exists and is attached to a parent, after dismissing it.
     */
    public boolean dismissMultiCodeLayer() {
        if (multiCodeLayer != null && multiCodeLayer.getParent() != null) {
            multiCodeLayer.dismiss();
            return true;
        }
        return false;
    }

    /**
     * A null response shows nothing; button taps go through fillInputAndFocus.
     */
    public void showPrepareDialog(PrepareResponse response) {
        if (response != null) {
            GlobalToastUtils.<SuccessToast.Button>showWithCallback(response, ((FragmentActivity) context), (btn) -> {
                fillInputAndFocus(btn);
            });
        }
    }

    /**
     * Builds a courier from toast.ext.offline_courier. With no entity, toast or ext, it returns an
     * empty name and id 0. When ext exists but is not a JsonObject or has no offline_courier, the
     * new entity is returned with its fields untouched. A null id string gives 0; any other id
     * goes through parseLongSafely.
     */
    CouriersEntity parseOfflineCourier(StationBaseHttpEntity baseHttpEntity) {
        CouriersEntity couriersEntity = new CouriersEntity();
        if (baseHttpEntity != null && baseHttpEntity.toast != null && baseHttpEntity.toast.ext != null) {
            if (baseHttpEntity.toast.ext instanceof JsonObject) {
                JsonObject jsonObject = JsonHelper.getJsonObject((JsonObject) baseHttpEntity.toast.ext, "offline_courier");
                if (jsonObject != null) {
                    String name = JsonHelper.getString(jsonObject, "name");
                    String id = JsonHelper.getString(jsonObject, "id");
                    couriersEntity.courier_name = name != null ? name : "";
                    couriersEntity.courier_id = id != null ? SafeCalls.parseLongSafely(id) : 0;
                }
            }
        } else {
            couriersEntity.courier_id = 0;
            couriersEntity.courier_name = "";
        }
        return couriersEntity;
    }

    /**
     * Shows the server toast with the button layout taken from ext; a button tap goes to
     * handleScanInButton with the same scan context, and a dismissal clears progress.
     */
    public void showScanInResultDialog(StationBaseHttpEntity data, ExtraInfo2 extraInfo2, ScanResult2 result, boolean isManual, boolean isReset, WpComponent wpComponent) {
        int buttonDirection = getButtonDirection(data);
        GlobalToastUtils.<SuccessToast.Button>showToast(data, ((FragmentActivity) context), btn -> handleScanInButton(result, isManual, isReset, extraInfo2, data, wpComponent, btn), o -> notifyLoadingDone(o), null, null, false, null, buttonDirection);
    }


    public boolean isManual() {
        return isManual;
    }

    public long getCabinetStartTime() {
        return cabinetStartTime;
    }

    public void resetCabinetStartTime() {
        cabinetStartTime = 0;
    }

    /**
     * Re-applies the stored toggle state to the image, for example after the view has been
     * rebuilt.
     */
    public void refreshSelected() {
        toggleImage.setSelected(selected);
    }

    /**
     * Turns the start_cabinet mark into an elapsed time. It keeps it in cabinetStartTime, copies
     * it to inbounds_interface in the timings, and removes the mark so that a second call does
     * nothing. For example, a mark of 5000 read at 5300 stores 300.
     */
    public void recordInboundInterfaceCost(ScanResult2 result) {
        if (result.timings != null && result.timings.containsKey("start_cabinet")) {
            cabinetStartTime = System.currentTimeMillis() - UnboxGuard.unboxLong((Long) NullSafeOps.safeMapGet(result.timings, "start_cabinet"));
            NullSafeOps.safeMapPut(result.timings, "inbounds_interface", cabinetStartTime);
            result.timings.remove("start_cabinet");
        }
    }


    /**
     * Same elapsed-time calculation as recordInboundInterfaceCost, but it only updates
     * cabinetStartTime and does not add inbounds_interface to the timings.
     */
    public void markCabinetStart(ScanResult2 result) {
        if (result.timings != null && result.timings.containsKey("start_cabinet")) {
            cabinetStartTime = System.currentTimeMillis() - UnboxGuard.unboxLong((Long) NullSafeOps.safeMapGet(result.timings, "start_cabinet"));
            result.timings.remove("start_cabinet");
        }

    }

    /**
     * Stores the prepare start mark and the current time as the end mark; it is skipped when the
     * result or its timings map is null.
     */
    public void recordPrepareTime(ScanResult2 result, long startTime) {
        if (result == null || result.timings == null) {
            return;
        }

        NullSafeOps.safeMapPut(result.timings, "t_start_prepare", startTime);
        NullSafeOps.safeMapPut(result.timings, "t_end_prepare", System.currentTimeMillis());
    }


    /**
     * Loads the image asynchronously and opens the detail page from the repository's callback; a
     * null item is ignored.
     */
    public void showBatchImage(BatchPackageListEntity packageItem, BatchPackageRepository packageRepository) {
        if (packageItem != null) {
            packageRepository.fetchPackageImage(context, packageItem.packageId, packageItem.imageId, result -> {
                openBatchPicDetail(packageItem, result);
            });
        }
    }

    /**
     * In continuous OCR mode only the first press (repeat count 0) records a timestamp, and
     * auto-repeat events record 0. Otherwise every key-down, and also a null event, records the
     * current time.
     */
    public void onPdaKeyDown(int keyCode, KeyEvent event) {
        PdaManager pdaManager = PdaManagerProvider.getInstance().getPdaManager();
        if (pdaManager != null) {
            if (OcrConfig.isContinuousOcr() && event != null) {
                long downTs = event.getRepeatCount() == 0 ? System.currentTimeMillis() : 0;
                pdaManager.recordKeyEvent(keyCode, downTs);
            } else {
                pdaManager.recordKeyEvent(keyCode, System.currentTimeMillis());
            }
        }
    }

    /**
     * Records a key-up on the reporter when keyCode matches one of the PDA's configured codes; a
     * code listed more than once records once per match.
     */
    public void handlePdaKeyCode(int keyCode) {
        PdaManager pdaManager = PdaManagerProvider.getInstance().getPdaManager();
        if (pdaManager != null && pdaManager.getKeyCodes() != null) {
            int[] keyCodes = pdaManager.getKeyCodes();
            for (int i = 0; i < keyCodes.length; i++) {
                if (NullSafeOps.safeIntArrayGet(keyCodes, i) == keyCode) {
                    if (scanReporter != null) {
                        scanReporter.recordKeyUp();
                    }
                }
            }
        }
    }

    /**
     * Lives from initScanReporter until reportScanResult. While it is null, the record methods
     * that use it do nothing.
     */
    private ScanProcessReporter scanReporter;

    public void setScanEnabled(boolean enable) {
        if (scanReporter != null) {
            scanReporter.recordPage(enable);
        }
    }

    /**
     * Only records the start of a picture upload on the reporter; it does not stop scanning.
     */
    public void pauseScan() {
        if (scanReporter != null) {
            scanReporter.recordPicUpload();
        }
    }

    /**
     * Only records a successful picture upload on the reporter.
     */
    public void resumeScan() {
        if (scanReporter != null) {
            scanReporter.recordPicUploadSuccess();
        }
    }

    public void initScanReporter() {
        scanReporter = new ScanProcessReporter();
    }

    /**
     * Reports once and then drops the reporter, so a new initScanReporter is needed before the
     * next report. A reporting exception is logged, and the reporter is still cleared.
     */
    public void reportScanResult(ScanProcessReporter.ScanSource source) {
        if (scanReporter != null) {
            try {
                scanReporter.report(source);
            } catch (Exception e) {
                PLog.e("FoundationComponent", "reportScan error: " + NullSafeOps.safeExceptionMessage(e));
            }
            scanReporter = null;
        }
    }


    public void setLastInputText(String lastInputText) {
        this.lastInputText = lastInputText;
    }

    public void setTextModified(boolean textModified) {
        this.textModified = textModified;
    }

    /**
     * Unlike refreshSelected, this changes both the stored flag and the image.
     */
    public void setToggleSelected(boolean selected) {
        this.toggleImage.setSelected(selected);
        this.selected = selected;
    }

    /**
     * Returns the controller to its initial input state and clears the preview and the cached
     * frame outside simple mode. With goScanCapture it opens the scan_capture route (scanMode 1,
     * setting true) and finishes the current activity, in that order.
     */
    public void resetState(boolean goScanCapture) {
        isManual = true;
        textModified = false;
        lastInputText = "";
        toggleImage.setSelected(false);
        selected = false;
        if (!simpleMode) {
            jumpPreviewHelper.showPreview(null, true);
            if (jumpPreviewHelper.isAvailable()) {
                OcrCache.clearFrame();
            }
        }

        if (goScanCapture) {
            Bundle bundle = new Bundle();
            bundle.putInt("scanMode", 1);
            bundle.putBoolean("setting", true);
            Router.build("scan_capture").with(bundle).go(context);
            ((Activity) context).finish();
        }
    }

    /**
     * In continuous mode, shows the cached frame, or clears the view when there is none. Otherwise
     * it works only when a frame is cached and the preview is available, and it relies on
     * jumpPreviewHelper, which exists only when simpleMode was false.
     */
    public void updateImage(boolean continuousOcr, ImageView ivPdaCapture, ScanResult2 result) {
        if (continuousOcr) {
            ImageItem2 frame = OcrCache.getFrame();
            Bitmap bitmap = frame != null ? frame.bitmap : null;
            ImageUtils.setImageSafely(ivPdaCapture, bitmap);
        } else {
            if (OcrCache.getFrame() != null && jumpPreviewHelper.isAvailable()) {
                ImageItem2 frame = OcrCache.getFrame();
                // The frame is marked checked when the result has no bitmap, or when its bitmap
                // hashes differently from the frame's bitmap.
                boolean resultHasImage = result != null && result.image != null && result.image.bitmap != null;
                if (resultHasImage && frame.bitmap != null && NullSafeOps.safeObjectHashCode(frame.bitmap) != NullSafeOps.safeObjectHashCode(result.image.bitmap)) {
                    frame.checked = true;
                }
                if (!resultHasImage && frame.bitmap != null) {
                    frame.checked = true;
                }
                if (result != null) {
                    // Under this AB flag on non-PDA devices, the frame replaces the result image
                    // only if it carries data; otherwise it always does.
                    if (AbTest.isTrue("ab_ocr_add_water_mark_3250", false) && !AppInfo.isPda()) {
                        if (frame.data != null) {
                            result.image = frame;
                        }
                    } else {
                        result.image = frame;
                    }
                }
                jumpPreviewHelper.showPreview(frame.bitmap, false);
            }
        }
    }

    /**
     * Shows the result's image bitmap when there is one, and otherwise the cached frame's bitmap.
     * Passing a previous result also clears the frame's checked mark. Like updateImage, it needs
     * the preview helper created outside simple mode.
     */
    public void updatePreview(ScanResult2 result, ScanResult2 last) {
        Bitmap previewBitmap = (result != null && result.image != null) ? result.image.bitmap :
                (OcrCache.getFrame() != null ? OcrCache.getFrame().bitmap : null);
        jumpPreviewHelper.showPreview(previewBitmap, false);
        if (jumpPreviewHelper.isAvailable() && last != null) {
            ImageItem2 frame = OcrCache.getFrame();
            if (frame != null) {
                frame.checked = false;
            }
        }
    }

    /**
     * Needs the preview helper, so it only works on a controller built with simpleMode false.
     */
    public void clearPreview() {
        jumpPreviewHelper.showPreview(null, true);
    }

    public boolean isPreviewShowing() {
        return jumpPreviewHelper.isAvailable();
    }

    /**
     * Puts down the start mark that recordInboundInterfaceCost and markCabinetStart later turn
     * into an elapsed time.
     */
    public void recordStartCabinet(ScanResult2 result) {
        if (result != null && result.timings != null) {
            NullSafeOps.safeMapPut(result.timings, "start_cabinet", System.currentTimeMillis());
        }
    }

    /**
     * Skipped for manual input or missing timings. It writes the prepare cost and marks, chooses a
     * scene code, adds recognition and light-scan durations, and then reports every entry of
     * result.timings as long fields under report id 90512.
     */
    public void reportPrepareCost(ScanResult2 result,
                                  boolean isManual,
                                  long startTimeMillis,
                                  boolean isBatchMode,
                                  boolean needVideoButton,
                                  Map<String, Long> extras) {
        if (result == null || result.timings == null || isManual) {
            return;
        }

        // 1. 总预处理耗时 = 当前时间 - 开始时间
        long prepareCost = System.currentTimeMillis() - startTimeMillis;
        NullSafeOps.safeMapPut(result.timings, "inbounds_prepare", prepareCost);
        NullSafeOps.safeMapPut(result.timings, "t_start_prepare", startTimeMillis);
        NullSafeOps.safeMapPut(result.timings, "t_end_prepare", System.currentTimeMillis());

        // 2. 根据模式设置 scene 值
        long scene = 1;
        // Video overrides batch: batch alone gives 2, and batch with video gives 11.
        if (isBatchMode) scene = 2;
        if (needVideoButton) scene = 11;

// 3. 特殊 OCR 场景覆盖
        if (result.timings.containsKey("start_pre")) {
            result.timings.remove("start_pre");
            scene = needVideoButton ? 21 : 20;
        }

        // 4. 计算算法识别耗时 recognize_time
        try {
            // On a PDA the recognition time is measured from the first recorded timestamp; on
            // other devices it is measured from start_recognition_time. Casting or lookup errors
            // are logged without stopping the report.
            Long algoReturnTime = (Long) NullSafeOps.safeMapGet(result.timings, "algorithm_return_time");
            if (algoReturnTime != null) {
                if (AppInfo.isPda()) {
                    if (result.timestamps != null && !result.timestamps.isEmpty()) {
                        result.timings.put("recognize_time", algoReturnTime - result.timestamps.get(0));
                    }
                } else {
                    Long startRecTime = (Long) NullSafeOps.safeMapGet(result.timings, "start_recognition_time");
                    if (startRecTime != null) {
                        result.timings.put("recognize_time", algoReturnTime - startRecTime);
                    }
                }
            }

            // The light-bar scan duration is added only when both the start and end marks exist in
            // extras.
            Long enterTimeObj = (Long) NullSafeOps.safeMapGet(extras, "light_scan_start");
            Long failTimeObj = (Long) NullSafeOps.safeMapGet(extras, "light_scan_end");
            if (enterTimeObj != null && failTimeObj != null) {
                long lightCost = failTimeObj - enterTimeObj;
                result.timings.put("scan_light_cost", lightCost);
            }
        } catch (Exception e) {
            PLog.e("FoundationComponent", "reportPrepareCost error: " + NullSafeOps.safeExceptionMessage(e));
        }

        NullSafeOps.safeMapPut(result.timings, "scene", scene);
        // Adds 1 when the long-link request mode is on and 0 otherwise.
        NullSafeOps.safeMapPut(result.timings, "abLongLink", StartupUtils.isLongLinkRequest() ? 1L : 0L);

// 5. 构建标签（tags）
        Map<String, String> tags = new HashMap<>();
        // The scene tag is read back from the timings map, so it matches the long field that was
        // just stored.
        NullSafeOps.safeMapPut(tags, "scene", "" + NullSafeOps.safeMapGet(result.timings, "scene"));
        if (AppInfo.isPda()) {
            NullSafeOps.safeMapPut(tags, "is_multi", String.valueOf(DeviceModels.isSupported(DeviceUtil2.getDeviceModel())));
        }

// 6. 上报
        CustomReport report = new CustomReport.CustomReportBuilder()
                .setTags(tags)
                .setLongFields(result.timings)
                .setReportId(90512)
                .build();
        ReportManager.getInstance().report(report);
    }

    /**
     * Sends one prepare-API event under report id 92265. algo_res counts the entries of the OCR
     * text JSON array, and a parse failure drops into the catch, which logs it and skips the
     * report.
     */
    public void reportPrepareApi(OcrResult ocrResult, boolean isManual, PrepareResponse response) {
        try {
            Map<String, String> tags = new HashMap<>();
            Map<String, Long> longFields = new HashMap<>();
            Map<String, String> extras = new HashMap<>();

            // 基础标签
            tags.put("interface_scene", ReportTypes.StationFlow.PREPARE.value);
            tags.put("manual", String.valueOf(isManual));

            // OCR 结果数量统计（long 字段）
            if (ocrResult != null && !TextUtils.isEmpty(ocrResult.ocrTexts)) {
                int algoCount = new JSONArray(ocrResult.ocrTexts).length();
                longFields.put("algo_res", (long) algoCount);
            }

            // 响应数据统计
            if (response != null) {
                tags.put("success", String.valueOf(response.success));
                tags.put("error_code", String.valueOf(response.errorCode));
                if (response.errorMsg != null) {
                    extras.put("error_domain", response.errorMsg);
                }

                if (response.result != null) {
                    extras.put("waybill_code", response.result.waybill_code);
                    tags.put("show_floating_layer", String.valueOf(response.result.showFloatingLayer));
                    if (response.result.customerList != null) {
                        longFields.put("customer_count", (long) response.result.customerList.size());
                    }
                }

                if (response.toast != null) {
                    tags.put("toast_type", response.toast.type);
                    // Like reportInboundApi, only the first two buttons' event types are tagged,
                    // but no need_confirm flag is derived here.
                    if (response.toast.btn_list != null && response.toast.btn_list.size() > 0) {
                        tags.put("event_type_1", String.valueOf(response.toast.btn_list.get(0).event_type));
                        if (response.toast.btn_list.size() > 1) {
                            tags.put("event_type_2", String.valueOf(response.toast.btn_list.get(1).event_type));
                        }
                    }
                }
            }

            // 构建 & 上报
            CustomReport report = new CustomReport.CustomReportBuilder()
                    .setTags(tags)
                    .setLongFields(longFields)
                    .setExtras(extras)
                    .setReportId(92265)
                    .build();
            ReportManager.getInstance().report(report);
        } catch (Exception e) {
            PLog.e("FoundationComponent", "reportPrepareApi: " + NullSafeOps.safeExceptionMessage(e));
        }
    }


    /**
     * Host hooks: a progress on/off signal, cancellation from button 1005, and a scan-in retry
     * carrying the ExtraInfo2 flags chosen from the tapped button.
     */
    public interface ScanInCallback {

        void onProgressChanged(boolean progress);

        void onCancelled();

        void onScanInResult(ExtraInfo2 extraInfo2, ScanResult2 scanResult2,
                            boolean mlsJudge, boolean multiEx);
    }


}
