/*
 * Drives a parcel scan-out screen that lives inside a FragmentActivity: it reads the waybill
 * number from the input box, asks the server about it, and writes the answers into views it finds
 * in the activity's layout. preOutPackage is the first step: it shows one parcel's details, opens
 * a confirmation dialog for several parcels, or falls through to submitOutScan, which does the
 * outbound request itself. checkReturned, returnPackage, returnPackageCode and confirmCommunicated
 * handle return and "already contacted" flows, all built from the same reason/status selections
 * and message box. State shared across these calls includes the canScan gate, the current package
 * id or code, the chosen reason and status values, and editPackageInfo. setDependencies must run
 * before any request method, since their result handlers use the photo and monitoring components
 * it supplies.
 */
package com.valdanor.station.pop_repo.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.biztools.image.UploadReporter;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.pop_repo.PopTaskHolder;
import com.valdanor.station.pop_repo.dialog.MultiPackageDialog;
import com.valdanor.station.pop_repo.dialog.OnPopItemSelectListener;
import com.valdanor.station.pop_repo.dialog.PopDialogFragment;
import com.valdanor.station.pop_repo.entity.PopItemInfoEntity;
import com.valdanor.station.pop_repo.entity.PopPreEntity;
import com.valdanor.station.pop_repo.entity.PopReasonOption;
import com.valdanor.station.pop_repo.entity.PopReturnEntity;
import com.valdanor.station.pop_repo.entity.PopReturnStatus;
import com.valdanor.station.report.ReportTypes;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.scan_component.PickupCodeAdapter;
import com.valdanor.station.scan_component.PopRepoEntity;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.widgets.StationSelectView;
import com.valdanor.station.util.JsonUtil;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 扫码出库组件
 * 负责出库扫描、包裹退回、已沟通确认等流程
 */
public class PopComponent implements OnPopItemSelectListener {
    /**
     * Log tag passed to every PLog and Logger call in this class.
     */
    private static final String TAG = "PopComponent";

    /**
     * Used both as a Context and, by casting, as the hosting FragmentActivity: for view lookup,
     * fragment managers, setResult and finish.
     */
    private Context context;

    /**
     * Told the package id after each successful outbound scan; null is tolerated.
     */
    private PopTaskHolder popRepoListener;

    private RecyclerView itemRecycler;
    private TextView pickupCodeText;
    private TextView nameText;
    private TextView mobileText;
    private TextView waybillCodeText;
    private TextView wpNameText;
    private PickupCodeAdapter itemAdapter;
    private RelativeLayout infoLayout;
    private StationSelectView reasonSelectView;
    private StationSelectView statusSelectView;
    private EditText returnMessageEdit;
    private RelativeLayout editPackageLayout;
    /**
     * Holds the edit payload only while the edit-package layout is shown; it is cleared to null
     * whenever that layout is hidden by a new scan, pre-check or query.
     */
    private PopRepoEntity.PackageInfoForEdit editPackageInfo;

    private View infoView;

    private TextView errorText;

    private TextView displayText;

    /**
     * A single dialog instance is reused for every multi-package result, so its confirm and
     * dismiss listeners are set once, in the constructor.
     */
    private MultiPackageDialog multiPackageDialog = new MultiPackageDialog();
    /**
     * Taken from the last multi-user result and handed to the search page by jumpAllPackage; it
     * stays null until such a result arrives.
     */
    private String searchKeyword;

    /**
     * Supplied by setDependencies; supplies the manual-upload flag, the pending image, the return
     * parameter checks and the image upload after a successful scan.
     */
    private PhotoComponent scanController;

    //扫码防抖
    private volatile boolean canScan = true;

    //在当前选中的包裹id
    private long packageId = -1;

    /**
     * Set from outside through setPackageCode and sent by confirmCommunicated and
     * returnPackageCode; this class never derives it from a response.
     */
    private String packageCode = "";

    /**
     * -1 means nothing has been picked; onItemSelected stores the picked option's value and
     * resetForm puts -1 back.
     */
    private int selectedReasonValue = -1;
    private int selectedStatusValue = -1;

    /**
     * Receives timing reports from both request phases (1 for the pre-check, 2 for the outbound
     * call) and, behind an AbTest switch, the outbound API report.
     */
    private FoundationComponent popMonitor;

    private EditTextWithDelete numberInput;
    private View loadingView;
    /**
     * Set to true by a type-1 outbound result, or copied from result.multiUser for the other plain
     * result types; forwarded to the search page by jumpAllPackage.
     */
    private boolean multiUser = false;

    /**
     * Together with entrySubType, passed untouched into every reportInboundTiming call.
     */
    private int entryType;

    private int entrySubType;

    /**
     * Implemented by the host to collapse the panels; the return and communicated flows pass true
     * or false depending on how much they want cleared.
     */
    public interface HideAllListener {
        void hideAll(boolean clearAll);
    }

    private TextView confirmButton;

    private HideAllListener hideListener;

    /**
     * The context must be a FragmentActivity whose layout holds every id looked up below; the cast
     * throws otherwise, and each findViewById result is used later without a null check.
     */
    public PopComponent(Context context, PopTaskHolder listener, TextView confirmButton,
                        TextView errorText, RelativeLayout infoLayout, EditTextWithDelete numberInput, View loadingView) {
        this.context = context;
        this.popRepoListener = listener;
        this.confirmButton = confirmButton;
        this.errorText = errorText;
        this.infoLayout = infoLayout;
        this.numberInput = numberInput;
        this.loadingView = loadingView;

        FragmentActivity activity = (FragmentActivity) context;

        editPackageLayout = activity.findViewById(R.id.edit_package_layout);
        mobileText = activity.findViewById(R.id.pickup_mobile);
        nameText = activity.findViewById(R.id.pickup_name);
        waybillCodeText = activity.findViewById(R.id.pickup_waybill_code);
        pickupCodeText = activity.findViewById(R.id.pickup_code);
        wpNameText = activity.findViewById(R.id.pickup_station_name);
        displayText = activity.findViewById(R.id.display_name);
        infoView = activity.findViewById(R.id.pickup_info_view);
        returnMessageEdit = activity.findViewById(R.id.return_message_edit);
        itemRecycler = activity.findViewById(R.id.items_recycler);
        reasonSelectView = activity.findViewById(R.id.reason_select);
        statusSelectView = activity.findViewById(R.id.status_select);


        itemAdapter = new PickupCodeAdapter();
        itemRecycler.setAdapter(itemAdapter);
        // Pickup codes from a multi-user result are shown three per row.
        itemRecycler.setLayoutManager(new GridLayoutManager(context, 3));

        // Confirming a parcel in the dialog resends the outbound scan, with the chosen id carried
        // in PopReturnStatus.reason, which becomes the package_id parameter; closing the dialog
        // re-opens scanning after the usual delay.
        this.multiPackageDialog.setConfirmListener(new MultiPackageDialog.OnPackageConfirmListener() {
            @Override
            public void onPackageConfirmed(String packageId) {
                PopReturnStatus status = new PopReturnStatus();
                status.reason = packageId;
                submitOutScan(null, status);
            }

            @Override
            public void onDismissed() {
                scheduleScanReset();
            }
        });
        reasonSelectView.setOnClickListener(v -> showReasonPicker(context, v));
        statusSelectView.setOnClickListener(v -> showStatusPicker(context, v));
    }

    /**
     * 延迟将扫码防抖状态重置为可扫描。
     */
    private void scheduleScanReset() {
        // Runs on the Tool thread pool rather than the UI thread; canScan is volatile, so the
        // reset is seen by the thread that checks it. Each result path calls this so that a new
        // scan is accepted 500 ms after the previous one is handled.
        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "PopRepoActivity#finishScanPop", new Runnable() {
            @Override
            public void run() {
                canScan = true;
            }
        }, 500);
    }

    /**
     * 显示多包裹确认Dialog。
     */
    private void showMultiPackageDialog(List<PopRepoEntity.PopItemInfo> packageInfos) {

        // The one shared dialog may still be on screen from an earlier scan, so it is dismissed
        // before new packages are set and it is shown again.
        if (isDialogShowing(multiPackageDialog)) {
            multiPackageDialog.dismiss();
        }
        multiPackageDialog.setPackages(packageInfos);
        multiPackageDialog.show(((FragmentActivity) context).getSupportFragmentManager(), null);
    }

    /**
     * 检查Dialog是否正在显示
     */
    private boolean isDialogShowing(DialogFragment dialogFragment) {
        // getDialog() is null before the fragment has built its dialog and after it has been
        // destroyed, so both checks are needed before isShowing is asked.
        return dialogFragment != null && dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing();
    }

    /**
     * 显示加载状态
     */
    private void showLoadingState() {
        // Used when checkReturned finds a returnable package: the error is hidden and the confirm
        // button is enabled, so a return can go ahead.
        NullSafeOps.safeSetVisibility(loadingView, View.VISIBLE);
        errorText.setVisibility(View.GONE);
        confirmButton.setEnabled(true);
    }

    /**
     * 显示错误状态
     */
    private void showErrorState() {
        // The opposite of showLoadingState: the confirm button is disabled until a later pre-check
        // succeeds.
        NullSafeOps.safeSetVisibility(loadingView, View.GONE);
        errorText.setVisibility(View.VISIBLE);
        confirmButton.setEnabled(false);
    }

    /**
     * 重置表单到初始状态。
     */
    private void resetForm() {
        // Puts the input, both pickers, the message and packageId back to their empty values so
        // the next parcel starts clean; it also drops any pending photo and switches
        // scanController back to manual upload.
        numberInput.setText("");
        // 重置原因选择
        reasonSelectView.setText("退回原因");
        reasonSelectView.setTextColor(context.getResources().getColor(R.color.station_black_24));
        // 重置状态选择
        statusSelectView.setText("退回状态");
        statusSelectView.setTextColor(context.getResources().getColor(R.color.station_black_24));
        returnMessageEdit.setText("");
        selectedReasonValue = -1;
        selectedStatusValue = -1;
        packageId = -1;
        scanController.setPendingImage(null);
        scanController.setManualUpload(true);
    }

    /**
     * 显示选择状态的dialog
     */
    private void showStatusPicker(Context context, View v) {
        // Type 2 opens the status list, and the current value is passed so the dialog can show it
        // as selected.
        showPopDialog(2, selectedStatusValue, ((FragmentActivity) context).getSupportFragmentManager());
    }

    /**
     * 显示选择原因的dialog
     */
    private void showReasonPicker(Context context, View v) {
        // Type 1 opens the reason list; with -1 nothing has been chosen yet.
        showPopDialog(1, selectedReasonValue, ((FragmentActivity) context).getSupportFragmentManager());
    }

    /**
     * Must be called before any request method or resetForm, because those use scanController and
     * popMonitor without checking for null.
     */
    public void setDependencies(PhotoComponent scanController, FoundationComponent popMonitor, HideAllListener listener, int entryType, int entrySubType) {
        this.scanController = scanController;
        this.popMonitor = popMonitor;
        this.hideListener = listener;
        this.entryType = entryType;
        this.entrySubType = entrySubType;
    }


    @Override
    public boolean onItemSelected(PopReasonOption item, int type) {
        if (type == 1) {
            selectedReasonValue = item.getValue();
            reasonSelectView.setText(item.getDesc());
            reasonSelectView.setTextColor(context.getResources().getColor(R.color.station_black_80));
        } else {
            selectedStatusValue = item.getValue();
            statusSelectView.setText(item.getDesc());
            statusSelectView.setTextColor(context.getResources().getColor(R.color.station_black_80));
        }
        return true;
    }

    /**
     * @param type 1 选择原因 2 选择状态
     */
    public void showPopDialog(int type, int curValue, FragmentManager manager) {
        // The dialog gets its type and current value through arguments and reports the choice back
        // to onItemSelected through this listener.
        PopDialogFragment dialog = new PopDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putInt("curValue", curValue);
        dialog.setListener(this);
        dialog.setArguments(bundle);
        // Anything thrown by show, for example when the fragment manager has already saved its
        // state, is logged instead of crashing the screen.
        try {
            dialog.show(manager, null);
        } catch (Throwable e) {
            PLog.e(TAG, NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * 设置扫码防抖状态。
     *
     * @param enabled true表示可以扫码，false表示禁止扫码。
     */
    public void setCanScan(boolean enabled) {
        this.canScan = enabled;
    }

    /**
     * 获取当前扫码防抖状态。
     */
    public boolean getCanScan() {
        return canScan;
    }

    /**
     * 提交出库扫描结果
     */
    public void submitOutScan(Map<String, Object> params, PopReturnStatus status) {
        // Marks the confirm button pressed before any check, so an empty input that returns early
        // still leaves it pressed.
        confirmButton.setPressed(true);
        String currentNumber = numberInput.getCurrentText();
        Map<String, Object> params1 = new HashMap<>();
        // With no caller parameters the request is built from the input box. A resend passes the
        // previous map instead, so its waybill, device and flag values are reused unchanged.
        if (params == null) {
            if (TextUtils.isEmpty(currentNumber)) {
                PLog.i(TAG, "curNumber is null");
                return;
            }

            NullSafeOps.safeMapPut(params1, "waybill_code", currentNumber);
            NullSafeOps.safeMapPut(params1, "device", DeviceUtil2.getDeviceId());
            NullSafeOps.safeMapPut(params1, "extend_type", "3");
            NullSafeOps.safeMapPut(params1, "out_flag", "0");
        } else {
            params1.putAll(params);
        }
        // status carries three separate inputs: reason becomes package_id (from the multi-package
        // dialog), returned becomes the multi-package confirm flag, and message becomes
        // history_click (from toast event 1006).
        if (status != null) {
            NullSafeOps.safeMapPut(params1, "package_id", status.reason);
            NullSafeOps.safeMapPut(params1, "pickup_multi_pkg_out_confirm", status.returned);
            NullSafeOps.safeMapPut(params1, "history_click", status.message);
        }

        // Written after the merge, so it replaces any is_manual_input carried over in a resent
        // map; the same flag is captured for the result handler and the upload report.
        NullSafeOps.safeMapPut(params1, "is_manual_input", scanController.isManualUpload());
        final boolean isManual = scanController.isManualUpload();
        final long start = System.currentTimeMillis();
        RequestUtil.postJsonMap("/api/orion/op/cabinet/out/wb", null, params1, new JsonCallback<PopRepoEntity>() {
            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                // A failed request re-opens scanning at once, with no delay.
                canScan = true;
                ToastUtil.showTextCentered(errorMsg);
            }

            @Override
            public void onSuccess(int responseCode, PopRepoEntity o) {
                handleResult(responseCode, (PopRepoEntity) o);
            }

            public void handleResult(int responseCode, PopRepoEntity data) {
                // Phase 2 in the timing report marks the outbound call, measured from just before
                // the request was sent.
                super.onSuccess(responseCode, data);

                popMonitor.reportInboundTiming(scanController.isManualUpload(), start, 2L, entryType, entrySubType);

                if (AbTest.isTrue("ab_monitor_add_5080", true)) {
                    // The fourth argument is true for a resend: either caller parameters were
                    // passed, or a status with returned set, as toast event 1006 sends.
                    popMonitor.reportOutboundApi(ReportTypes.OutboundScene.SCAN.value,
                            null,
                            currentNumber,
                            (params != null) || (status != null && status.returned),
                            isManual,
                            data);
                }
                // The finally block below runs even on the early return for a null body, so
                // scanning is always re-opened and any toast is shown.
                try {
                    errorText.setVisibility(View.GONE);
                    infoLayout.setVisibility(View.GONE);
                    NullSafeOps.safeSetVisibility(infoView, View.GONE);
                    editPackageLayout.setVisibility(View.GONE);
                    editPackageInfo = null;
                    errorText.setVisibility(View.GONE);
                    if (data == null) {
                        return;
                    }
                    PopRepoEntity.Result result = data.getResult();
                    // Proceeds only when the body's success flag is true and a result object is
                    // present; a null success flag goes through UnboxGuard before being tested.
                    if (UnboxGuard.unboxBoolean(ConsumerUtil.CollectionOptional.of(data)
                        .map(entity -> getSuccess(entity))
                        .map(Boolean::valueOf)
                        .get()) && result != null) {
                        if (isManual) {
                            UploadReporter.reportUploadResult("2", currentNumber, "2", "");
                        }
                        // Type 1 lists several pickup codes for one recipient: it shows the
                        // summary line with the parcel count highlighted and fills the
                        // three-column grid.
                        if (result.outBoundResultType == 1) {
                            multiUser = true;
                            if (result.displayInfo != null) {
                                searchKeyword = result.displayInfo.queryContent;
                                NullSafeOps.safeSetVisibility(infoView, View.VISIBLE);
                                String tempName = result.displayInfo.pkgCountDisplay;
                                if (!TextUtils.isEmpty(tempName)) {
                                    SpannableString spannableString = new SpannableString(tempName);
                                    // Finds the first place the count appears in the summary text.
                                    // For "You have 12 parcels" with pkgCount 12, start is 9 and
                                    // the orange span covers characters 9 to 11.
                                    int start = tempName.indexOf(String.valueOf(result.displayInfo.pkgCount));
                                    spannableString.setSpan(new ForegroundColorSpan(SafeCalls.parseColorSafely("#FF7300")), start, start + NullSafeOps.safeStringLength(String.valueOf(result.displayInfo.pkgCount)),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    NullSafeOps.safeSetText(displayText, spannableString);
                                }
                                itemAdapter.setItems(result.displayInfo.pickupCodeList);
                                itemAdapter.notifyDataSetChanged();
                            }
                        } else if (result.outBoundResultType == 2) {
                            if (result.displayInfo != null) {
                                showMultiPackageDialog(result.displayInfo.waybillMultiPkgList);
                            }
                        } else {
                            // Types 4 and 5 show the edit-package layout with a different prompt
                            // and keep the payload for getPackageInfoForEdit; the input keeps the
                            // number.
                            if (result.outBoundResultType == 4) {
                                editPackageInfo = result.packageInfoForEdit;
                                editPackageLayout.setVisibility(View.VISIBLE);
                                NullSafeOps.safeSetText((TextView) editPackageLayout.findViewById(R.id.package_tips), "临时号包裹，是否修改为真实手机号");
                            } else if (result.outBoundResultType == 5) {
                                editPackageInfo = result.packageInfoForEdit;
                                editPackageLayout.setVisibility(View.VISIBLE);
                                NullSafeOps.safeSetText((TextView) editPackageLayout.findViewById(R.id.package_tips), "虚拟号包裹，是否修改为真实手机号");
                            } else if (data.toast != null && !TextUtils.equals(data.toast.type, "11")) {
                                numberInput.setText("");
                            }
                            multiUser = result.multiUser;
                            errorText.setVisibility(View.GONE);
                        }
                        // Run for every successful result type, including the dialog and edit
                        // cases.
                        if (popRepoListener != null) {
                            popRepoListener.onPackageUpdated(result.packageId);
                        }
                        // The photo is uploaded only when the server reports the parcel as
                        // actually scanned out, using the image name it returned and the scanned
                        // number.
                        if (result.scanOutSuccess) {
                            scanController.uploadPopImage(result.getImageName(), currentNumber, isManual);
                        }
                        return;
                    }
                    // Reached when success is false or the result is missing; the error text is
                    // shown only if the message is not empty.
                    String errorMsg = data.errorMsg;
                    if (!TextUtils.isEmpty(errorMsg)) {
                        errorText.setVisibility(View.VISIBLE);
                        NullSafeOps.safeSetText(errorText, errorMsg);
                    }
                    // For these two codes, behind an AbTest switch, the pending photo is dropped
                    // and the mode goes back to manual, as resetForm does.
                    if (data.errorCode == 130208 || data.errorCode == 130207) {
                        if (AbTest.isTrue("ab_pop_image_opt_3000", true)) {
                            scanController.setPendingImage(null);
                            scanController.setManualUpload(true);
                        }
                    }
                } finally {
                    scheduleScanReset();
                    if (data != null && data.toast != null) {
                        // The toast's button presses come back through this consumer; the handling
                        // runs after the finally block, inside the toast callback.
                        GlobalToastUtils.showWithCallback(data, (FragmentActivity) context, new ValueConsumer() {
                            @Override
                            public void accept(Object o) {
                                handleToastButton((SuccessToast.Button) o);
                            }

                            public void handleToastButton(SuccessToast.Button button) {
                                // A press with no button object does nothing.
                                if (button == null) {
                                    return;
                                }
                                switch (button.event_type) {
                                    // Event 1 opens the button's schema URL through the route
                                    // navigator.
                                    case 1:
                                        RouteNavigator.getInstance().navigateByUrl(context, button.schema);
                                        break;
                                    // Event 1001 merges the toast's ext map into the request map
                                    // already sent and resends it as caller parameters, so the
                                    // input is not read again.
                                    case 1001:
                                        if (data.toast != null && data.toast.ext != null) {
                                            Map<String, Object> extMap = JsonUtil.toStringMap(data.toast.ext);
                                            params1.putAll(extMap);
                                            submitOutScan(params1, null);
                                        }
                                        break;
                                    // Event 1006 resends from the input with returned set and the
                                    // button's history_click serialized to JSON as the message.
                                    case 1006:
                                        PopReturnStatus status = new PopReturnStatus();
                                        status.message = JSONFormatUtils.toJson(button.history_click);
                                        status.returned = true;
                                        submitOutScan(null, status);
                                        break;
                                }
                            }
                        });
                    }
                }
            }

            // Can return null when the body has no success flag; the caller unboxes it through
            // UnboxGuard.
            private Boolean getSuccess(PopRepoEntity entity) {
                return entity.success;
            }
        });
    }

    /**
     * 设置包裹id
     */
    public void setPackageId(long pkgId) {
        // An alternative to checkReturned for providing the id that returnPackage needs; values of
        // 0 or below are rejected there.
        this.packageId = pkgId;
    }

    public long getPackageId() {
        return packageId;
    }

    /**
     * 按包裹id退回包裹。
     */
    public void returnPackage() {
        // Both the scanned number and a positive package id are required; the id normally comes
        // from checkReturned, and resetForm sets it back to -1.
        if (TextUtils.isEmpty(numberInput.getCurrentText()) || packageId <= 0) {
            ToastUtil.showTextCentered("包裹id错误");
            Logger.i(TAG, "packageId error ==" + packageId);
            return;
        }
        String message = returnMessageEdit.getText().toString();
        Map<String, Object> params = new HashMap<>();
        // The request is keyed by the numeric package id; returnPackageCode uses the string code
        // under the same key.
        NullSafeOps.safeMapPut(params, "package_id", packageId);
        if (!TextUtils.isEmpty(message)) {
            NullSafeOps.safeMapPut(params, "returned_message", message);
        }
        // A true result stops the request before it is sent; the same selected reason and status
        // values are passed as in confirmCommunicated.
        if (scanController.fillReturnParams(params, selectedReasonValue, selectedStatusValue)) {
            return;
        }

        NullSafeOps.safeMapPut(params, "device", DeviceUtil2.getDeviceId());

        RequestUtil.postJsonMap("/api/orion/op/cabinet/out/return", null, params, new JsonCallback<PopReturnEntity>() {
            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                ToastUtil.showTextCentered(errorMsg);
            }

            @Override
            public void onSuccess(int responseCode, PopReturnEntity o) {
                handleReturn(responseCode, (PopReturnEntity) o);
            }

            // The server toast is shown first in every non-null case; the form is then either
            // reset or the error is shown.
            public void handleReturn(int responseCode, PopReturnEntity data) {
                super.onSuccess(responseCode, data);
                if (data == null) {
                    return;
                }
                GlobalToastUtils.show(data, (FragmentActivity) context);
                // On failure nothing is changed unless the message has text; on success the form
                // is reset and the panels are hidden with false passed to the host.
                if (!data.getResult()) {
                    String errorMsg = data.errorMsg;
                    if (!TextUtils.isEmpty(errorMsg)) {
                        NullSafeOps.safeSetVisibility(loadingView, View.GONE);
                        errorText.setVisibility(View.VISIBLE);
                        NullSafeOps.safeSetText(errorText, errorMsg);
                    }
                } else {
                    resetForm();
                    if (hideListener != null) {
                        hideListener.hideAll(false);
                    }
                }
            }
        });
    }

    /**
     * 提交包裹已沟通
     *
     * @param byPackageId true时以package_id提交，false时以id提交
     */
    public void confirmCommunicated(boolean confirmSend, boolean byPackageId) {
        // The key depends on byPackageId: package_id or id, and both take the string packageCode.
        String message = returnMessageEdit.getText().toString();
        Map<String, Object> params = new HashMap<>();
        if (byPackageId) {
            NullSafeOps.safeMapPut(params, "package_id", packageCode);
        } else {
            NullSafeOps.safeMapPut(params, "id", packageCode);
        }
        if (!TextUtils.isEmpty(message)) {
            NullSafeOps.safeMapPut(params, "returned_message", message);
        }
        if (scanController.fillReturnParams(params, selectedReasonValue, selectedStatusValue)) {
            return;
        }

        NullSafeOps.safeMapPut(params, "device", DeviceUtil2.getDeviceId());
        NullSafeOps.safeMapPut(params, "type", 3);
        // confirm_send is added only for a confirmed resend, as the string "true"; the first
        // attempt leaves it out.
        if (confirmSend) {
            NullSafeOps.safeMapPut(params, "confirm_send", String.valueOf(confirmSend));
        }
        RequestUtil.postJsonMap("/api/orion/op/communicated/in", null, params, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                ToastUtil.showTextCentered(errorMsg);
            }

            @Override
            public void onSuccess(int responseCode, StationBaseHttpEntity o) {
                handleCommunicated(responseCode, (StationBaseHttpEntity) o);
            }

            // The toast is shown whether the request succeeded or not, and any button press starts
            // the confirmed resend.
            public void handleCommunicated(int responseCode, StationBaseHttpEntity data) {
                super.onSuccess(responseCode, data);
                if (data == null) {
                    return;
                }
                GlobalToastUtils.showWithCallback(data, (FragmentActivity) context, new ValueConsumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        // Any toast button press resends as a confirmed send, keyed the same way
                        // as the original request.
                        confirmCommunicated(true, byPackageId);
                    }
                });
                // Result code 500 is set first. Without a toast the host may overwrite it with
                // RESULT_OK; the finish call then returns the last code set.
                if (data.success) {
                    ((FragmentActivity) context).setResult(500, new Intent());
                    // Without a toast the screen closes at once; with a toast of type "3" it
                    // closes after 1500 ms; any other toast leaves the activity open.
                    if (data.toast == null) {
                        resetForm();
                        if (hideListener != null) {
                            hideListener.hideAll(true);
                        }
                        if (byPackageId) {
                            ((FragmentActivity) context).setResult(Activity.RESULT_OK, new Intent());
                        }
                        ((FragmentActivity) context).finish();
                    } else {
                        if (TextUtils.equals(data.toast.type, "3")) {
                            resetForm();
                            if (hideListener != null) {
                                hideListener.hideAll(true);
                            }
                            // The delay runs on the UI thread so the toast can be seen before the
                            // activity closes.
                            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "PopRepoActivity#needContactPop", () -> finishActivity(byPackageId), 1500);
                        }
                    }
                }
            }

            // Skips work if the activity is already finishing, for example when the user left
            // during the delay; true sets RESULT_OK before finishing.
            private void finishActivity(boolean result) {
                if (!((FragmentActivity) context).isFinishing()) {
                    if (result) {
                        ((FragmentActivity) context).setResult(Activity.RESULT_OK, new Intent());
                    }
                    ((FragmentActivity) context).finish();
                }
            }
        });
    }

    /**
     * Must be set before confirmCommunicated or returnPackageCode, which send it as it stands; it
     * starts as an empty string.
     */
    public void setPackageCode(String code) {
        this.packageCode = code;
    }

    public String getPackageCode() {
        return packageCode;
    }

    /**
     * 按包裹编码退回包裹
     */
    public void returnPackageCode() {
        // Sends the same return request as returnPackage but keyed by packageCode, with no check
        // on the input; submitReturn, not fillReturnParams, decides whether it is sent.
        String message = returnMessageEdit.getText().toString();
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "package_id", packageCode);
        if (!TextUtils.isEmpty(message)) {
            NullSafeOps.safeMapPut(params, "returned_message", message);
        }
        if (scanController.submitReturn(params, selectedReasonValue, selectedStatusValue)) {
            return;
        }

        NullSafeOps.safeMapPut(params, "device", DeviceUtil2.getDeviceId());
        RequestUtil.postJsonMap("/api/orion/op/cabinet/out/return", null, params, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                ToastUtil.showTextCentered(errorMsg);
            }

            @Override
            public void onSuccess(int responseCode, StationBaseHttpEntity o) {
                handleReturn(responseCode, (StationBaseHttpEntity) o);
            }

            public void handleReturn(int responseCode, StationBaseHttpEntity data) {
                super.onSuccess(responseCode, data);
                if (data == null) {
                    return;
                }
                GlobalToastUtils.show(data, (FragmentActivity) context);
                // Failure always shows an error, using a default text when the message is empty;
                // success resets the form, hides everything and closes the activity with
                // RESULT_OK.
                if (!data.success) {
                    String errorMsg = data.errorMsg;
                    NullSafeOps.safeSetText(errorText, TextUtils.isEmpty(errorMsg) ? "出库失败" : errorMsg);
                    NullSafeOps.safeSetVisibility(loadingView, View.GONE);
                    errorText.setVisibility(View.VISIBLE);
                } else {
                    resetForm();
                    if (hideListener != null) {
                        hideListener.hideAll(true);
                    }
                    ((FragmentActivity) context).setResult(Activity.RESULT_OK, new Intent());
                    ((FragmentActivity) context).finish();
                }
            }
        });
    }

    /**
     * 预检查当前单号是否可退回，可退回时记录包裹id。
     */
    public void checkReturned() {
        // With an empty input the host is asked to hide its panels (with false) and no request is
        // made; hideListener must be set by then.
        String currentNumber = numberInput.getCurrentText();
        Logger.i(TAG, "prePop start, curNumber == " + currentNumber);
        if (TextUtils.isEmpty(currentNumber)) {
            hideListener.hideAll(false);
            return;
        }
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "waybill_code", currentNumber);
        // Sent as plain parameters, unlike the JSON bodies the other requests use.
        RequestUtil.postWithParams("/api/orion/op/package/wb/returned", null, params, new JsonCallback<PopPreEntity>() {
            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                ToastUtil.showTextCentered(errorMsg);
            }

            @Override
            public void onSuccess(int responseCode, PopPreEntity o) {
                handlePrePop(responseCode, (PopPreEntity) o);
            }

            public void handlePrePop(int responseCode, PopPreEntity data) {
                super.onSuccess(responseCode, data);
                if (data == null) {
                    return;
                }
                String errorMsg = data.errorMsg;
                // This local value hides the field, which is why the store below qualifies it with
                // PopComponent.this.
                long packageId = data.result;
                // Only an empty error with a positive id counts as returnable: the id is stored
                // for returnPackage and the confirm button is enabled. Otherwise the button is
                // disabled and the message is shown.
                if (TextUtils.isEmpty(errorMsg) && packageId > 0) {
                    PopComponent.this.packageId = packageId;
                    showLoadingState();
                } else {
                    showErrorState();
                    errorText.setVisibility(View.VISIBLE);
                    NullSafeOps.safeSetText(errorText, errorMsg);
                }
            }
        });
    }

    /**
     * 出库前预查询包裹信息，单个包裹展示详情，多个包裹弹出确认Dialog。
     */
    public void preOutPackage() {
        // The first step of a scan: an empty input logs and returns without a request, and canScan
        // is left as the caller set it.
        String currentNumber = numberInput.getCurrentText();
        Map<String, Object> params = new HashMap<>();
        if (TextUtils.isEmpty(currentNumber)) {
            PLog.i(TAG, "curNumber is null");
            return;
        }
        NullSafeOps.safeMapPut(params, "waybill_code", currentNumber);
        // Sent as an integer here, while submitOutScan sends the same key as the string "3".
        NullSafeOps.safeMapPut(params, "extend_type", 3);
        final long start = System.currentTimeMillis();

        RequestUtil.postJsonMap("/api/orion/op/package/pre/out", null, params, new JsonCallback<PopItemInfoEntity>() {
            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                canScan = true;
                ToastUtil.showTextCentered(errorMsg);
            }

            @Override
            public void onSuccess(int responseCode, PopItemInfoEntity o) {
                handlePreOut(responseCode, (PopItemInfoEntity) o);
            }

            public void handlePreOut(int responseCode, PopItemInfoEntity data) {
                super.onSuccess(responseCode, data);

                // Phase 1 in the timing report marks this pre-check.
                popMonitor.reportInboundTiming(scanController.isManualUpload(), start, 1L, entryType, entrySubType);

                NullSafeOps.safeSetVisibility(infoView, View.GONE);
                editPackageLayout.setVisibility(View.GONE);
                editPackageInfo = null;

                // An empty or missing list is not an error: the flow goes straight to the outbound
                // request built from the input.
                if (data == null || data.result == null || NullSafeOps.safeListSize(data.result) == 0) {
                    submitOutScan(null, null);
                    Logger.i(TAG, "response is null, just return");
                    return;
                }
                // Exactly one item shows its details, or its block message; a false success flag
                // or a null item goes straight to the outbound request.
                if (NullSafeOps.safeListSize(data.result) == 1) {
                    PopRepoEntity.PopItemInfo infoEntity = NullSafeOps.safeListGet(data.result, 0);
                    if (UnboxGuard.unboxBoolean(ConsumerUtil.CollectionOptional.of(data)
                        .map(entity -> getSuccess(entity))
                        .map(Boolean::valueOf)
                        .get()) && infoEntity != null) {
                        // A blocked parcel shows its message, hides the detail panel and re-opens
                        // scanning after the delay; no outbound request is sent.
                        if (!infoEntity.canOut) {
                            NullSafeOps.safeSetText(errorText, infoEntity.markedWords);
                            errorText.setVisibility(View.VISIBLE);
                            infoLayout.setVisibility(View.GONE);
                            scheduleScanReset();
                            // For waybill status 800 or 810, behind an AbTest switch, the pending
                            // photo is dropped and the mode goes back to manual.
                            if (infoEntity.waybillStatus == 800 || infoEntity.waybillStatus == 810) {
                                if (AbTest.isTrue("ab_pop_image_opt_3000", true)) {
                                    scanController.setPendingImage(null);
                                    scanController.setManualUpload(true);
                                }
                            }
                            return;
                        }
                        // The scan gate is not reset here; the details stay on screen until a
                        // later call such as submitOutScan.
                        errorText.setVisibility(View.GONE);
                        infoLayout.setVisibility(View.VISIBLE);
                        NullSafeOps.safeSetText(mobileText, infoEntity.mobile);
                        NullSafeOps.safeSetText(nameText, infoEntity.name);
                        NullSafeOps.safeSetText(waybillCodeText, infoEntity.waybillCode);
                        NullSafeOps.safeSetText(pickupCodeText, infoEntity.pickupCode);
                        NullSafeOps.safeSetText(wpNameText, infoEntity.wpName);
                    } else {
                        submitOutScan(null, null);
                    }
                } else {
                    // Two or more items open the multi-package dialog; its confirm leads to the
                    // outbound request.
                    showMultiPackageDialog(data.result);
                }
            }

            // Can return null; the caller unboxes it through UnboxGuard.
            private Boolean getSuccess(PopItemInfoEntity entity) {
                return entity.success;
            }
        });
    }

    /**
     * 查询包裹出库状态并刷新展示
     */
    public void queryPackageForOut() {
        String currentNumber = numberInput.getCurrentText();
        // Because && binds tighter than ||, this returns when the input is empty or when both the
        // info view and the edit layout are hidden; a refresh runs only while one of them is on
        // screen.
        if (TextUtils.isEmpty(currentNumber) || infoView.getVisibility() != View.VISIBLE && editPackageLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "waybill_code", currentNumber);
        // Sent as a form body, unlike the pre-check and outbound requests.
        RequestUtil.postForm("/api/orion/op/package/query/out", null, params, new JsonCallback<PopRepoEntity>() {
            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                // On failure only the detail panel is hidden; the info view and edit layout keep
                // their state.
                infoLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int responseCode, PopRepoEntity o) {
                handleQuery(responseCode, (PopRepoEntity) o);
            }

            public void handleQuery(int responseCode, PopRepoEntity data) {
                super.onSuccess(responseCode, data);
                infoLayout.setVisibility(View.GONE);
                if (data == null) {
                    return;
                }
                PopRepoEntity.Result result = data.getResult();
                NullSafeOps.safeSetVisibility(infoView, View.GONE);
                // The edit layout and the input are cleared only if the layout was showing; a type
                // 4 or 5 answer below puts both back.
                if (editPackageLayout.getVisibility() == View.VISIBLE) {
                    editPackageLayout.setVisibility(View.GONE);
                    editPackageInfo = null;
                    numberInput.setText("");
                }
                errorText.setVisibility(View.GONE);
                if (result == null) {
                    return;
                }
                // Type 1 redraws the multi-user summary and grid in the same way as submitOutScan,
                // including the highlighted count.
                if (result.outBoundResultType == 1) {
                    multiUser = true;
                    if (result.displayInfo != null) {
                        searchKeyword = result.displayInfo.queryContent;
                        NullSafeOps.safeSetVisibility(infoView, View.VISIBLE);
                        String tempName = result.displayInfo.pkgCountDisplay;
                        if (!TextUtils.isEmpty(tempName)) {
                            SpannableString spannableString = new SpannableString(tempName);
                            int start = tempName.indexOf(String.valueOf(result.displayInfo.pkgCount));
                            spannableString.setSpan(new ForegroundColorSpan(SafeCalls.parseColorSafely("#FF7300")), start, start + NullSafeOps.safeStringLength(String.valueOf(result.displayInfo.pkgCount)),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            NullSafeOps.safeSetText(displayText, spannableString);
                        }
                        itemAdapter.setItems(result.displayInfo.pickupCodeList);
                        itemAdapter.notifyDataSetChanged();
                    }
                } else if (result.outBoundResultType == 4 || result.outBoundResultType == 5) {
                    editPackageInfo = result.packageInfoForEdit;
                    editPackageLayout.setVisibility(View.VISIBLE);
                    numberInput.setText(currentNumber);
                }
            }
        });
    }

    /**
     * 编辑包裹信息
     */
    public PopRepoEntity.PackageInfoForEdit getPackageInfoForEdit() {
        // Null unless the latest scan or query returned type 4 or 5.
        return editPackageInfo;
    }

    /**
     * Opens the search page with the keyword and multi-user flag from the latest type-1 result;
     * both stay at their old values if no such result has arrived.
     */
    public void jumpAllPackage() {
        PLog.i(TAG, "jumpAllPackage: " + searchKeyword);
        Bundle bundle = new Bundle();
        bundle.putString("search_key", searchKeyword);
        bundle.putString("scene", "pop_multi");
        bundle.putBoolean("multi_user", multiUser);
        Router.build("home_search_page").with(bundle).go(context);
    }
}
