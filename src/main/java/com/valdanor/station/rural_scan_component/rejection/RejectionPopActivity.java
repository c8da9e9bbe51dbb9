/*
 * Runs a scanning screen for returned parcels: camera OCR results or manually entered waybills are
 * checked against the server, collected in a bottom-sheet list that is persisted in
 * ScanResultStore, and submitted together with a chosen return reason when the user slides the
 * seek bar to its end. OCR frames arrive in getResult, pass through the ready flag and a throttle,
 * and become ocr_scan requests whose reply either adds the entry directly, resends a single
 * candidate waybill, or opens a chooser. The list is kept in two places, scanList and the adapter,
 * and adds, deletes and upload successes update both and then save the adapter items on an IO
 * thread. The ready flag is shared by the request and dialog paths to hold back new OCR results
 * while one is pending. Most methods first consult EfixPatchProxy and return early when it reports
 * the call as patched.
 */
package com.valdanor.station.rural_scan_component.rejection;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.image.UploadReporter;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.Dialog.RejectionListDialog;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural.foundation.entity.ReturnReasonEntity;
import com.valdanor.station.rural_scan_component.RuralCameraPreView;
import com.valdanor.station.rural_scan_component.RuralSeekBar;
import com.valdanor.station.rural_scan_component.bottomsheet.SheetStateCallback;
import com.valdanor.station.rural_scan_component.bottomsheet.RuralScanBottomSheetLayout;
import com.valdanor.station.rural_scan_component.bottomsheet.BottomSheetAdapter;
import com.valdanor.station.rural_scan_component.b.ScanCacheManager;
import com.valdanor.station.rural_scan_component.b.ScanResultStore;
import com.valdanor.station.rural_scan_component.dialog.WaybillChooseDialog;
import com.valdanor.station.rural_scan_component.entity.RuralCustomerInfo;
import com.valdanor.station.rural_scan_component.entity.RuralOcrMonitorEntity;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.rural_scan_component.entity.ScanUploadItemEntity;
import com.valdanor.station.rural_scan_component.common.CommonComponent;
import com.valdanor.station.rural_scan_component.rejection.entity.RejectionPopItemResponse;
import com.valdanor.station.rural_scan_component.rejection.entity.RejectionPopUploadResponse;
import com.valdanor.station.rural_scan_component.utils.ScanImageReporter;
import com.valdanor.station.rural_scan_component.utils.RuralUploadImageManager;
import com.valdanor.station.rural_scan_component.utils.SerializableMap;
import com.valdanor.station.rural_scan_component.utils.ScanUtils;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back button and the reason row, and as the OcrListener
 * that receives camera results from the preview.
 */
public class RejectionPopActivity extends BaseStationActivity implements View.OnClickListener, OcrListener {
    private TextView backButton;
    /**
     * Throttles OCR handling: getResult starts a limit window after each accepted result and
     * ignores results while isScanLimited reports true.
     */
    private ScanUtils ocrThrottle;
    private FragmentManager fragmentManager;
    private ConstraintLayout reasonContainer;
    private RuralScanBottomSheetLayout bottomSheetLayout;
    private RuralCameraPreView cameraPreView;
    /**
     * Displays the scanned entries; its item list is what saveList persists, what duplicate checks
     * run against and what openEditPage sends as existing waybills.
     */
    private BottomSheetAdapter<ScanResultItemEntity> adapter;
    private CommonComponent scanHelper;
    private ViewGroup footerView;
    /**
     * The last OCR frame sent to ocr_scan; addCurrentEntity builds the upload params and monitor
     * entity from it, so a manual entry can meet the frame of an earlier camera scan.
     */
    private ScanResult2 ocrResult;
    /**
     * The entry being processed: set from the server reply, from the edit page result, or to a
     * blank entity before the edit page opens; addCurrentEntity adds whatever it holds.
     */
    private ScanResultItemEntity currentEntity;
    /**
     * Uploads scan images per entry and, after a successful submit, the images of the accepted
     * waybills; beforeContentLoad initialises it with the "return" action.
     */
    private ScanImageReporter uploadTracker;
    /**
     * Reason picked in RejectionListDialog; submitReturn refuses to send while it is empty, and it
     * is passed back to the dialog as the current selection.
     */
    private String returnReason;
    private TextView reasonView;
    private TextView actionView;
    private TextView titleView;
    /**
     * Parallel copy of the adapter items in the same order: removeItem uses one position for both
     * lists, and submitReturn builds its request from this list, not from the adapter.
     */
    private List<ScanResultItemEntity> scanList;
    // false while a request or dialog is pending; OCR results are ignored meanwhile
    private boolean ready;

    /**
     * Starts with ready true so the first OCR result is accepted; the throttle and the image
     * reporter are created here because getResult and beforeContentLoad use them.
     */
    public RejectionPopActivity() {
        if (EfixPatchProxy.proxy(this, 2041).isPatched) {
            return;
        }
        this.fragmentManager = getSupportFragmentManager();
        this.ready = true;
        this.uploadTracker = new ScanImageReporter();
        this.ocrThrottle = new ScanUtils();
    }

    /**
     * Builds the bottom sheet: title bar, texts, adapter, cached list, seek bar, manual-entry
     * hook, footer visibility and the reason row.
     */
    private void initViews2() {
        if (EfixPatchProxy.proxy(this, 2055).isPatched) {
            return;
        }
        this.bottomSheetLayout = (RuralScanBottomSheetLayout) findViewById(R.id.bottom_sheet_layout);
        // The sheet heights are 80% of the display height and 92dp; on a display 2000 px tall the
        // first value is (int)(2000 * 0.8) = 1600.
        this.bottomSheetLayout.attachSheet((int) (ScreenUtil.getDisplayHeightV2(this) * 0.8), ScreenUtil.dip2px(92.0f), this.cameraPreView);
        View inflate = LayoutInflater.from(this).inflate(R.layout.rural_rejection_pop_top_bar, this.bottomSheetLayout, false);
        this.bottomSheetLayout.setTitleBar(inflate);
        this.bottomSheetLayout.setTipTexts("已扫描退件", "暂无扫描退件包裹", "");
        this.bottomSheetLayout.setSeekBarText("右滑确认退件");
        // Item clicks go to confirmDelete with the click type; only long clicks lead anywhere.
        this.adapter = new RejectionPopBottomSheetAdapter(new RejectionPopBottomSheetAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, boolean isLongClick) {
                RejectionPopActivity.this.confirmDelete(position, isLongClick);
            }
        });
        this.bottomSheetLayout.setAdapter(this.adapter);
        // Reads the cached rejection list off the UI thread, then hands it to the adapter on the
        // UI thread; an empty or missing cache leaves both the adapter and scanList untouched.
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "rejection_load_list", new Runnable() {
            @Override
            public void run() {
                List<ScanResultItemEntity> scanResults = ScanResultStore.getScanResults(ScanCacheManager.ScanType.REJECTION);
                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "rejection_load_list_ui", new Runnable() {
                    @Override
                    public void run() {
                        if (!(RejectionPopActivity.this.adapter instanceof RejectionPopBottomSheetAdapter) || scanResults == null || NullSafeOps.safeListSize(scanResults) <= 0) {
                            return;
                        }
                        RejectionPopActivity.this.scanList = scanResults;
                        ((RejectionPopBottomSheetAdapter) RejectionPopActivity.this.adapter).setItems(scanResults);
                    }
                });
            }
        });
        // Sliding the seek bar to its end submits the whole list; submitReturn resets the bar
        // itself whenever it does not send or the send fails.
        this.bottomSheetLayout.setSeekBarListener(new RuralSeekBar.ProgressEndListener() {
            @Override
            public void onProgressEnd() {
                RejectionPopActivity.this.submitReturn();
            }
        });
        // The sheet's manual-entry action behaves as onManualInput: a blank currentEntity and a
        // request map with a null tracking number open the edit page.
        this.bottomSheetLayout.setSheetListener(new SheetStateCallback.PdaManualListener() {
            @Override
            public void onPdaManual() {
                HashMap hashMap = new HashMap();
                NullSafeOps.safeMapPut(hashMap, "action", "return");
                NullSafeOps.safeMapPut(hashMap, "tracking_number", null);
                RejectionPopActivity.this.currentEntity = new ScanResultItemEntity();
                RejectionPopActivity.this.openEditPage(hashMap);
            }
        });
        this.footerView = (ViewGroup) findViewById(R.id.rl_footer);
        this.footerView.setVisibility(View.GONE);
        // Shows the footer only while the list has items: 8 is View.GONE and 0 is View.VISIBLE.
        this.adapter.setItemNumChangeListener(new BottomSheetAdapter.ItemNumChangeListener() {
            @Override
            public void onItemNumChange(int itemCount) {
                RejectionPopActivity.this.footerView.setVisibility(itemCount == 0 ? 8 : 0);
            }
        });
        // Starts scanList empty; the cache load above replaces it only when the cache holds
        // entries.
        this.scanList = new ArrayList();
        this.reasonView = (TextView) findViewById(R.id.tv_reason);
        this.reasonContainer = (ConstraintLayout) findViewById(R.id.cl_reason);
        this.reasonContainer.setOnClickListener(this);
        this.reasonContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Only a long click on a position inside scanList asks for deletion; short clicks and
     * out-of-range positions do nothing. Confirming calls removeItem with the same position.
     */
    private void confirmDelete(final int position, boolean isLongClick) {
        if (EfixPatchProxy.proxyWithTwoArgs(position, isLongClick ? (byte) 1 : (byte) 0, this, 2060).isPatched) {
            return;
        }
        if (position < 0 || position >= NullSafeOps.safeListSize(this.scanList) || !isLongClick) {
            return;
        }
        ScanResultItemEntity scanResultItemEntity = NullSafeOps.safeListGet(this.scanList, position);
        StandardNormalDialog standardNormalDialog = new StandardNormalDialog();
        // The dialog body names the entry by shipping name and tracking number separated by a
        // space.
        standardNormalDialog.setContent("确认删除吗？", scanResultItemEntity.shippingName + " " + scanResultItemEntity.trackingNumber, "确认", "取消");
        standardNormalDialog.setListener(() -> removeItem(position));
        standardNormalDialog.show(this.fragmentManager, "ScanDeliveryDeleteDialog");
    }

    /**
     * Copies the list before handing it to the IO thread, so later adds and removals on the UI
     * thread do not change what is written; a null list is passed on as null.
     */
    private void saveList(final List<ScanResultItemEntity> list) {
        if (EfixPatchProxy.proxyWithArg(list, this, 2062).isPatched) {
            return;
        }
        final List<ScanResultItemEntity> copy = list == null ? null : new ArrayList<>(list);
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "rejection_saveList", new Runnable() {
            @Override
            public void run() {
                ScanResultStore.saveScanResults(ScanCacheManager.ScanType.REJECTION, copy);
            }
        });
    }

    /**
     * Sends one lookup to ocr_scan and resolves the reply into an entry. Success and failure both
     * set ready back to true and hide the mask first, so a destroyed activity or an empty reply
     * still unblocks OCR.
     */
    private void submitOcrScan(Map<String, Object> map) {
        if (EfixPatchProxy.proxyWithArg(map, this, 2068).isPatched) {
            return;
        }
        RequestUtil.postJsonMap("/logistics/codelivery/action/package/ocr_scan", null, map, new JsonCallback<RejectionPopItemResponse>() {
            public void handleSuccess(int code, RejectionPopItemResponse rejectionPopItemResponse) {
                super.onSuccess(code, rejectionPopItemResponse);
                RejectionPopActivity.this.ready = true;
                RejectionPopActivity.this.hideMask();
                if (RejectionPopActivity.this.isDestroyed() || rejectionPopItemResponse == null) {
                    return;
                }
                RuralGlobalToastUtils.showToast(rejectionPopItemResponse, RejectionPopActivity.this);
                if (rejectionPopItemResponse.result == null) {
                    return;
                }
                List<ScanUploadItemEntity> list = null;
                // An empty tracking number means the server returned candidate waybills instead;
                // with no candidates there is nothing to add.
                if (TextUtils.isEmpty(rejectionPopItemResponse.result.trackingNumber)) {
                    list = rejectionPopItemResponse.result.waybillList;
                    if (list == null || NullSafeOps.safeListSize(list) == 0) {
                        return;
                    }
                }
                // currentEntity is set even in the candidate cases; the chooser's listener checks
                // it is non-null before resending.
                RejectionPopActivity.this.currentEntity = rejectionPopItemResponse.result;
                // A direct tracking number is added at once. A single candidate is sent again as
                // a new ocr_scan request. Two or more candidates make the user pick one, and the
                // pick is sent again as a new ocr_scan request.
                if (list == null) {
                    RejectionPopActivity.this.addCurrentEntity(false);
                } else if (NullSafeOps.safeListSize(list) == 1) {
                    RejectionPopActivity.this.scanWaybill(NullSafeOps.safeListGet(list, 0));
                } else {
                    RejectionPopActivity.this.showWaybillChooser(list);
                }
            }

            @Override
            public void onSuccess(int code, RejectionPopItemResponse response) {
                handleSuccess(code, response);
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                RejectionPopActivity.this.ready = true;
                RejectionPopActivity.this.hideMask();
            }
        });
    }

    /**
     * Adds currentEntity unless it is null or ScanUtils.checkDuplicateScan reports it among the
     * adapter items, then updates both lists, saves, plays the carrier's sound and reports the
     * scan image. isManual tells whether the entry came from the edit page.
     */
    private void addCurrentEntity(boolean isManual) {
        if (EfixPatchProxy.proxyWithArg(isManual ? (byte) 1 : (byte) 0, this, 2070).isPatched) {
            return;
        }
        if (this.currentEntity != null && !ScanUtils.checkDuplicateScan(this.adapter.getItems(), this.currentEntity, this)) {
            this.adapter.onItemAdded(this.currentEntity);
            this.scanList.add(this.currentEntity);
            saveList(this.adapter.getItems());
            // Sound is looked up by the lowercased shipping code, and with no code none plays;
            // AbUtils.isAudioPlayOpt selects which player is used.
            if (!TextUtils.isEmpty(this.currentEntity.shippingCode)) {
                if (AbUtils.isAudioPlayOpt()) {
                    AudioManager2.getInstance().playByName(this, this.currentEntity.shippingCode.toLowerCase());
                } else {
                    StationAudioPlayer.getInstance().playByName(this, this.currentEntity.shippingCode.toLowerCase());
                }
            }
            String additionalInfo = this.currentEntity.additionalInfo;
            String extendInfo = null;
            String mobile = "";
            ArrayList arrayList = new ArrayList();
            ScanUtils.collectMobiles(this.currentEntity.customerInfoList, arrayList);
            // The upload key joins shipping code and tracking number: shipping code "A" and
            // tracking number "1" give "A1", and a null part is joined as the text "null".
            String uploadKey = this.currentEntity.shippingCode + this.currentEntity.trackingNumber;
            // mobile and extendInfo end up with the values of the last non-null customer, since
            // each pass overwrites them: for customers [X, null, Y] both come from Y. With no
            // customers mobile stays empty and extendInfo null.
            if (this.currentEntity.customerInfoList != null && NullSafeOps.safeListSize(this.currentEntity.customerInfoList) > 0) {
                Iterator iterator = NullSafeOps.safeListIterator(this.currentEntity.customerInfoList);
                while (iterator.hasNext()) {
                    RuralCustomerInfo ruralCustomerInfo = (RuralCustomerInfo) iterator.next();
                    if (ruralCustomerInfo != null) {
                        mobile = ruralCustomerInfo.customerMobile;
                        extendInfo = ruralCustomerInfo.customerExtendInfo;
                    }
                }
            } else {
                extendInfo = null;
            }
            // The same params map goes into the monitor entity and into the image upload.
            Map<String, String> buildParams = RuralUploadImageManager.getInstance().buildParams(this.ocrResult, this.currentEntity.trackingNumber, mobile);
            RuralOcrMonitorEntity buildMonitorEntity = RuralUploadImageManager.getInstance().buildMonitorEntity(this.ocrResult, extendInfo, additionalInfo, arrayList, buildParams, "return", false, this.currentEntity.extraInfo);
            ScanResult2 scanResult = this.ocrResult;
            // The image is uploaded only for camera scans. Manual entries, or a missing OCR
            // result, are reported through UploadReporter instead. Note that ocrResult may
            // still hold the previous camera frame when the entry is manual.
            if (scanResult != null && !isManual) {
                this.uploadTracker.uploadBitmap(uploadKey, scanResult.image, buildMonitorEntity, buildParams);
            } else {
                UploadReporter.reportUploadResult("2", this.currentEntity.trackingNumber, "9", "");
            }
        }
    }

    /**
     * Stores the frame in ocrResult before sending so addCurrentEntity can later attach its image;
     * ready stays false until submitOcrScan's reply arrives. recognise_mobile is always sent as
     * false.
     */
    private void scanByOcrResult(ScanResult2 scanResult) {
        if (EfixPatchProxy.proxyWithArg(scanResult, this, 2073).isPatched) {
            return;
        }
        HashMap hashMap = new HashMap();
        NullSafeOps.safeMapPut(hashMap, "action", "return");
        NullSafeOps.safeMapPut(hashMap, "tracking_number", scanResult.ocrResult.waybillCode);
        NullSafeOps.safeMapPut(hashMap, "recognise_mobile", false);
        this.ready = false;
        this.ocrResult = scanResult;
        submitOcrScan(hashMap);
    }

    /**
     * Resends a candidate waybill to ocr_scan, adding shipping_code only when present. It changes
     * neither ready nor ocrResult, so the frame that produced the candidates is still the one
     * reported.
     */
    private void scanWaybill(ScanUploadItemEntity scanUploadItemEntity) {
        if (EfixPatchProxy.proxyWithArg(scanUploadItemEntity, this, 2119).isPatched) {
            return;
        }
        HashMap hashMap = new HashMap();
        NullSafeOps.safeMapPut(hashMap, "action", "return");
        NullSafeOps.safeMapPut(hashMap, "tracking_number", scanUploadItemEntity.trackingNumber);
        NullSafeOps.safeMapPut(hashMap, "recognise_mobile", false);
        if (!TextUtils.isEmpty(scanUploadItemEntity.shippingCode)) {
            NullSafeOps.safeMapPut(hashMap, "shipping_code", scanUploadItemEntity.shippingCode);
        }
        submitOcrScan(hashMap);
    }

    /**
     * Opens the edit page with the request map wrapped in SerializableMap and the tracking numbers
     * already in the adapter, under request code 5000; onActivityResult accepts results only for
     * that code.
     */
    private void openEditPage(Map<String, Object> map) {
        if (EfixPatchProxy.proxyWithArg(map, this, 2206).isPatched) {
            return;
        }
        Bundle bundle = new Bundle();
        SerializableMap serializableMap = new SerializableMap();
        serializableMap.setMap(map);
        bundle.putSerializable("requestInfo", serializableMap);
        List<ScanResultItemEntity> items = this.adapter.getItems();
        ArrayList arrayList = new ArrayList(NullSafeOps.safeListSize(items));
        Iterator iterator = NullSafeOps.safeListIterator(items);
        while (iterator.hasNext()) {
            arrayList.add(((ScanResultItemEntity) iterator.next()).trackingNumber);
        }
        bundle.putSerializable("waybillList", arrayList);
        Router.build("rural_edit_pop").with(bundle).requestCode(5000).go(this);
    }

    /**
     * Fetches the reason list and shows RejectionListDialog with the current reason selected.
     * ready is false from the request until the dialog is dismissed, or until an early return or
     * failure sets it back.
     */
    private void loadReturnReasons() {
        if (EfixPatchProxy.proxy(this, 2210).isPatched) {
            return;
        }
        this.ready = false;
        RequestUtil.postForm("/logistics/codelivery/setting/return_reason/list", null, new HashMap(), new JsonCallback<ReturnReasonEntity>() {
            public void handleReturnReasons(int code, ReturnReasonEntity returnReasonEntity) {
                super.onSuccess(code, returnReasonEntity);
                RejectionPopActivity.this.hideMask();
                if (RejectionPopActivity.this.isDestroyed() || returnReasonEntity == null) {
                    RejectionPopActivity.this.ready = true;
                    return;
                }
                RuralGlobalToastUtils.showToast(returnReasonEntity, RejectionPopActivity.this);
                if (returnReasonEntity.result == null) {
                    RejectionPopActivity.this.ready = true;
                    return;
                }
                RejectionListDialog rejectionListDialog = new RejectionListDialog();
                rejectionListDialog.setData(RejectionPopActivity.this.returnReason, returnReasonEntity.result.returnReasonList, new RejectionListDialog.OnReasonSelectedListener() {
                    @Override
                    public void onReasonSelected(String reason) {
                        RejectionPopActivity.this.returnReason = reason;
                        NullSafeOps.safeSetText(RejectionPopActivity.this.reasonView, reason);
                    }
                });
                rejectionListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        RejectionPopActivity.this.ready = true;
                    }
                });
                // ready returns to true only in the dismiss listener above, so OCR stays paused
                // while the dialog is open.
                rejectionListDialog.show(RejectionPopActivity.this.fragmentManager, null);
            }

            @Override
            public void onSuccess(int code, ReturnReasonEntity response) {
                handleReturnReasons(code, response);
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                RejectionPopActivity.this.ready = true;
                RejectionPopActivity.this.hideMask();
            }
        });
    }

    /**
     * Sends every entry in scanList with the chosen reason to scan_upload/return. On success each
     * accepted waybill is removed from both lists and the remaining adapter items are saved; paths
     * that stop early reset the seek bar so the user can slide again.
     */
    private void submitReturn() {
        if (EfixPatchProxy.proxy(this, 2214).isPatched) {
            return;
        }
        if (TextUtils.isEmpty(this.returnReason)) {
            this.bottomSheetLayout.resetSeekBar();
            ToastUtil.showTextCentered("请选择退件原因");
            return;
        }
        HashMap hashMap = new HashMap();
        NullSafeOps.safeMapPut(hashMap, "action", "return");
        // The reason text is taken from reasonView, which onReasonSelected keeps equal to
        // returnReason.
        if (this.reasonView.getText() != null) {
            NullSafeOps.safeMapPut(hashMap, "return_reason", this.reasonView.getText().toString());
        }
        JSONArray waybillArray = new JSONArray();
        try {
            for (ScanResultItemEntity scanResultItemEntity : this.scanList) {
                JSONObject waybillJson = new JSONObject();
                waybillJson.put("tracking_number", scanResultItemEntity.trackingNumber);
                waybillJson.put("shipping_name", scanResultItemEntity.shippingName);
                waybillJson.put("shipping_code", scanResultItemEntity.shippingCode);
                waybillJson.put("add_list_time", scanResultItemEntity.addListTime);
                // Receiver mobile and name come from the first customer only, whereas
                // addCurrentEntity uses the last non-null one.
                if (scanResultItemEntity.customerInfoList != null && scanResultItemEntity.customerInfoList.size() > 0) {
                    waybillJson.put("receiver_mobile", scanResultItemEntity.customerInfoList.get(0).customerMobile);
                    waybillJson.put("receiver_name", scanResultItemEntity.customerInfoList.get(0).customerName);
                }
                waybillArray.put(waybillJson);
            }
        } catch (Exception e) {
            PLog.e("RejectionPopActivity", NullSafeOps.safeExceptionMessage(e));
        }
        // With nothing to send the bar is reset and no request is made.
        if (waybillArray.length() < 1) {
            this.bottomSheetLayout.resetSeekBar();
            return;
        }
        NullSafeOps.safeMapPut(hashMap, "waybill_list", waybillArray);
        // The mask shown here is hidden in both callbacks before any other step.
        showMessageWithStyle("", ProgressStyle.BLACK);
        RequestUtil.postJsonMap("/logistics/codelivery/scan_upload/return", null, hashMap, new JsonCallback<RejectionPopUploadResponse>() {
            public void handleUploadResult(int code, RejectionPopUploadResponse rejectionPopUploadResponse) {
                super.onSuccess(code, rejectionPopUploadResponse);
                RejectionPopActivity.this.hideMask();
                if (RejectionPopActivity.this.isDestroyed()) {
                    return;
                }
                if (rejectionPopUploadResponse == null) {
                    RejectionPopActivity.this.bottomSheetLayout.resetSeekBar();
                    return;
                }
                RuralGlobalToastUtils.showToast(rejectionPopUploadResponse, RejectionPopActivity.this);
                if (rejectionPopUploadResponse.result == null) {
                    RejectionPopActivity.this.bottomSheetLayout.resetSeekBar();
                    return;
                } else if (RejectionPopActivity.this.scanList == null || NullSafeOps.safeListSize(RejectionPopActivity.this.scanList) == 0 || rejectionPopUploadResponse.result.successList == null || NullSafeOps.safeListSize(rejectionPopUploadResponse.result.successList) == 0) {
                    RejectionPopActivity.this.bottomSheetLayout.resetSeekBar();
                    if (NullSafeOps.safeListSize(RejectionPopActivity.this.scanList) == 0) {
                        ToastUtil.showInActivity(RejectionPopActivity.this, "退件出库扫描列表为空");
                        return;
                    }
                    return;
                } else {
                    // Images are uploaded only for waybills the server reports as accepted.
                    RejectionPopActivity.this.uploadTracker.uploadImages(RejectionPopActivity.this.uploadTracker.buildUploadArray(rejectionPopUploadResponse.result.successList));
                    Iterator iterator = NullSafeOps.safeListIterator(rejectionPopUploadResponse.result.successList);
                    while (iterator.hasNext()) {
                        ScanUploadItemEntity scanUploadItemEntity = (ScanUploadItemEntity) iterator.next();
                        if (scanUploadItemEntity != null) {
                            ScanResultItemEntity matchedEntity = null;
                            // A success entry matches a local entry when tracking number and
                            // shipping code are both equal; if several local entries match, the
                            // last one found is the one removed.
                            Iterator candidates = NullSafeOps.safeListIterator(RejectionPopActivity.this.scanList);
                            while (candidates.hasNext()) {
                                ScanResultItemEntity candidate = (ScanResultItemEntity) candidates.next();
                                if (candidate != null && TextUtils.equals(candidate.trackingNumber, scanUploadItemEntity.trackingNumber) && TextUtils.equals(candidate.shippingCode, scanUploadItemEntity.shippingCode)) {
                                    matchedEntity = candidate;
                                }
                            }
                            if (matchedEntity != null) {
                                List<ScanResultItemEntity> adapterItems = RejectionPopActivity.this.adapter.getItems();
                                // The adapter position is looked up with indexOf rather than
                                // reused from scanList; an entity absent from the adapter is
                                // removed from scanList only.
                                int adapterIndex = adapterItems == null ? -1 : adapterItems.indexOf(matchedEntity);
                                if (adapterIndex >= 0) {
                                    RejectionPopActivity.this.adapter.removeItemAt(adapterIndex);
                                }
                                RejectionPopActivity.this.scanList.remove(matchedEntity);
                            }
                        }
                    }
                    if (RejectionPopActivity.this.bottomSheetLayout != null) {
                        RejectionPopActivity.this.bottomSheetLayout.onUploadSuccess();
                    }
                    // When scanList has become empty but the adapter still holds items, the first
                    // adapter item is removed before saving.
                    if (NullSafeOps.safeListSize(RejectionPopActivity.this.scanList) == 0 && RejectionPopActivity.this.adapter.getItems() != null && NullSafeOps.safeListSize(RejectionPopActivity.this.adapter.getItems()) > 0) {
                        RejectionPopActivity.this.adapter.removeItemAt(0);
                    }
                    RejectionPopActivity.this.saveList(RejectionPopActivity.this.adapter.getItems());
                }
            }

            @Override
            public void onSuccess(int code, RejectionPopUploadResponse response) {
                handleUploadResult(code, response);
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                RejectionPopActivity.this.hideMask();
                if (RejectionPopActivity.this.bottomSheetLayout != null) {
                    RejectionPopActivity.this.bottomSheetLayout.resetSeekBar();
                }
            }
        });
    }

    /**
     * Lets the user pick one of several candidate waybills. ready is false while the dialog is
     * open and returns to true on selection, and a non-null pick is resent to ocr_scan through
     * scanWaybill.
     */
    private void showWaybillChooser(List<ScanUploadItemEntity> list) {
        if (EfixPatchProxy.proxyWithArg(list, this, 2235).isPatched) {
            return;
        }
        final WaybillChooseDialog waybillChooseDialog = new WaybillChooseDialog();
        waybillChooseDialog.setWaybills(list);
        this.ready = false;
        waybillChooseDialog.setListener(new WaybillChooseDialog.OnWaybillSelectedListener() {
            @Override
            public void onWaybillSelected(ScanUploadItemEntity scanUploadItemEntity) {
                RejectionPopActivity.this.ready = true;
                if (RejectionPopActivity.this.currentEntity != null && scanUploadItemEntity != null) {
                    RejectionPopActivity.this.scanWaybill(scanUploadItemEntity);
                }
                waybillChooseDialog.dismiss();
            }
        });
        waybillChooseDialog.show(this.fragmentManager, null);
    }

    /**
     * Runs on the UI thread, posted from getResult. Skips the frame when the adapter reports its
     * limit reached or the waybill code is empty.
     */
    private void processOcrResult(ScanResult2 scanResult) {
        if (EfixPatchProxy.proxyWithArg(scanResult, this, 2239).isPatched) {
            return;
        }
        String waybillCode = scanResult.ocrResult.waybillCode;
        if (this.adapter.checkLimitReached() || TextUtils.isEmpty(waybillCode)) {
            return;
        }
        this.ready = false;
        scanByOcrResult(scanResult);
    }

    /**
     * Removes the same position from scanList and the adapter, then saves the adapter items;
     * returns true unless the patch proxy supplies a result.
     */
    private boolean removeItem(int position) {
        PatchResult patchResult = EfixPatchProxy.proxyWithArg(position, this, 2273);
        if (patchResult.isPatched) {
            return (Boolean) patchResult.result;
        }
        this.scanList.remove(position);
        this.adapter.removeItemAt(position);
        saveList(this.adapter.getItems());
        return true;
    }

    /**
     * Opens the edit page for manual entry; currentEntity is replaced by a blank entity first, and
     * the filled entity arrives later in onActivityResult.
     */
    private void onManualInput(View view) {
        if (EfixPatchProxy.proxyWithArg(view, this, 2276).isPatched) {
            return;
        }
        HashMap hashMap = new HashMap();
        NullSafeOps.safeMapPut(hashMap, "action", "return");
        NullSafeOps.safeMapPut(hashMap, "tracking_number", null);
        this.currentEntity = new ScanResultItemEntity();
        openEditPage(hashMap);
    }

    /**
     * Binds the title bar and camera preview and registers this activity as the preview's OCR
     * listener. On PDA devices the bar uses black text on a -1 background, which as an ARGB color
     * is opaque white.
     */
    @Override
    public void initViews() {
        if (EfixPatchProxy.proxy(this, 2047).isPatched) {
            return;
        }
        this.titleView = (TextView) findViewById(R.id.tv_page_title);
        NullSafeOps.safeSetText(this.titleView, "退件扫描");
        this.backButton = (TextView) findViewById(R.id.tv_back);
        this.backButton.setOnClickListener(this);
        this.actionView = (TextView) findViewById(R.id.tv_action);
        this.actionView.setVisibility(View.INVISIBLE);
        this.cameraPreView = (RuralCameraPreView) findViewById(R.id.camera_preview);
        this.cameraPreView.setVisibility(View.VISIBLE);
        this.cameraPreView.getCameraPreView().setGetOcrResultListener(this);
        this.cameraPreView.getCameraPreView().setHasSaveBitmap(true);
        if (AppInfo.isPda()) {
            this.backButton.setTextColor(getResources().getColor(R.color.black));
            this.titleView.setTextColor(getResources().getColor(R.color.black));
            this.actionView.setTextColor(getResources().getColor(R.color.black));
            findViewById(R.id.title_bar).setBackgroundDrawable(new ColorDrawable(-1));
            NullSafeOps.safeSetVisibility(findViewById(R.id.view_line), View.GONE);
            NullSafeOps.safeSetVisibility(findViewById(R.id.iv_head_pic_bg), View.VISIBLE);
        }
    }

    /**
     * Uses cameraPreView, which initViews assigns, so initViews must have run first; it then
     * builds the sheet and initialises the upload tracker with the "return" action.
     */
    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.proxy(this, 2051).isPatched) {
            return;
        }
        this.scanHelper = new CommonComponent(this);
        this.cameraPreView.getEditView().setOnClickListener(view -> onManualInput(view));
        initViews2();
        this.uploadTracker.init(this, "return");
    }

    /**
     * Adds a translucent status bar only on non-PDA devices.
     */
    public void applyStatusBarFlag(int i) {
        if (EfixPatchProxy.proxyWithArg(i, this, 2054).isPatched) {
            return;
        }
        if (!AppInfo.isPda()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * Receives OCR frames from the camera preview. A frame is handled only when it has a waybill
     * code, ready is true and the throttle is not active; it is then posted to the UI thread and
     * the throttle window starts at once, so frames arriving meanwhile are dropped. A null result
     * or a destroyed activity is logged.
     */
    @Override
    public void getResult(final ScanResult2 scanResult) {
        if (EfixPatchProxy.proxyWithArg(scanResult, this, 2065).isPatched) {
            return;
        }
        if (scanResult != null && scanResult.ocrResult != null && !isDestroyed()) {
            if (!TextUtils.isEmpty(scanResult.ocrResult.waybillCode) && this.ready && !this.ocrThrottle.isScanLimited()) {
                runOnUiThread(() -> processOcrResult(scanResult));
                this.ocrThrottle.startScanLimit();
                return;
            }
            return;
        }
        Logger.e("RejectionPopActivity", "result is null or activity is destroy");
    }

    @Override
    public int getLayoutId() {
        return R.layout.rejection_pop_layout;
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    /**
     * Takes the entity the edit page saved under manualSaveResult and adds it as a manual entry,
     * unless the list limit is reached or no entity came back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (EfixPatchProxy.proxyWithThreeArgs(requestCode, resultCode, intent, this, 2064).isPatched) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK && requestCode == 5000 && intent != null && !isDestroyed()) {
            ScanResultItemEntity scanResultItemEntity = (ScanResultItemEntity) intent.getExtras().get("manualSaveResult");
            if (this.adapter.checkLimitReached() || scanResultItemEntity == null) {
                return;
            }
            this.currentEntity = scanResultItemEntity;
            addCurrentEntity(true);
        }
    }

    /**
     * ClickThrottle drops rapid repeated clicks; the back button finishes the screen and the
     * reason row reloads the reason list.
     */
    @Override
    public void onClick(View v) {
        if (EfixPatchProxy.proxyWithArg(v, this, 2162).isPatched) {
            return;
        }
        if (ClickThrottle.isThrottled()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.tv_back) {
            finish();
        } else if (id == R.id.cl_reason) {
            loadReturnReasons();
        }
    }

    /**
     * Requests the reason list at start, so the reason dialog opens as soon as the reasons arrive.
     */
    @Override
    public void onCreate(Bundle bundle) {
        if (EfixPatchProxy.proxyWithArg(bundle, this, 2045).isPatched) {
            return;
        }
        super.onCreate(bundle);
        loadReturnReasons();
    }

    /**
     * CommonComponent releases the camera preview after the base class has run its own teardown.
     */
    @Override
    public void onDestroy() {
        if (EfixPatchProxy.proxy(this, 2160).isPatched) {
            return;
        }
        super.onDestroy();
        this.scanHelper.onDestroy(this.cameraPreView);
    }

    @Override
    public void onPause() {
        if (EfixPatchProxy.proxy(this, 2159).isPatched) {
            return;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (EfixPatchProxy.proxy(this, 2128).isPatched) {
            return;
        }
        super.onResume();
    }
}
