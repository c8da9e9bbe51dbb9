/*
 * Runs the outgoing-parcel scanning screen. Camera or handheld recognition results come in through
 * getResult and are posted to the ocr_scan endpoint. The reply decides whether the user must pick
 * a carrier, pick a receiver phone or edit by hand before the item is committed to a bottom-sheet
 * list, which is saved through ScanResultStore after each change. Sliding the sheet's seek bar
 * uploads the whole list to scan_upload and removes the accepted items. The fields currentItem,
 * ocrResult, customerExtendInfo, customerPhoneList and the modify flags carry a single scan across
 * requests and dialogs; resetScanState clears them. setOcrStopFlag pauses recognition while a
 * request or dialog is pending, and the completion and dismiss handlers resume it.
 */
package com.valdanor.station.rural_scan_component.delivery;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.dorridex.station.OcrResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.biztools.ocr.OcrConfig;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.pda.PdaManager;
import com.valdanor.station.biztools.pda.PdaManagerProvider;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.WpEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.push_repo.entity.OcrParseEntity;
import com.valdanor.station.push_repo.multi_result.MultiResultData;
import com.valdanor.station.push_repo.multi_result.MultiResultLayer;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural.foundation.label.RuralLabelDtoEntity;
import com.valdanor.station.rural_scan_component.RuralCameraPreView;
import com.valdanor.station.rural_scan_component.RuralSeekBar;
import com.valdanor.station.rural_scan_component.b.ScanCacheManager;
import com.valdanor.station.rural_scan_component.b.ScanResultStore;
import com.valdanor.station.rural_scan_component.bottomsheet.BottomSheetAdapter;
import com.valdanor.station.rural_scan_component.bottomsheet.RuralScanBottomSheetLayout;
import com.valdanor.station.rural_scan_component.bottomsheet.SheetStateCallback;
import com.valdanor.station.rural_scan_component.common.CommonComponent;
import com.valdanor.station.rural_scan_component.delivery.dialog.DeliveryListDialog;
import com.valdanor.station.rural_scan_component.delivery.entity.DispatcherListEntity;
import com.valdanor.station.rural_scan_component.delivery.entity.ScanDeliveryItemResponse;
import com.valdanor.station.rural_scan_component.delivery.entity.ScanUploadResponse;
import com.valdanor.station.rural_scan_component.dialog.MobileChooseDialog;
import com.valdanor.station.rural_scan_component.dialog.RuralEditManualDialog;
import com.valdanor.station.rural_scan_component.entity.RuralCustomerInfo;
import com.valdanor.station.rural_scan_component.entity.RuralOcrMonitorEntity;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.rural_scan_component.entity.ScanUploadItemEntity;
import com.valdanor.station.rural_scan_component.utils.RuralUploadImageManager;
import com.valdanor.station.rural_scan_component.utils.ScanImageReporter;
import com.valdanor.station.rural_scan_component.utils.ScanUtils;
import com.valdanor.station.rural_scan_component.utils.WpListDisplay;
import com.valdanor.station.scan_component.multiOcrCode.MultiCodeController;
import com.valdanor.station.scan_component.multiOcrCode.ResultCallback;
import com.valdanor.station.uikit.dialog.WpListDialog;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.util.StationBaseUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives recognition frames as an OcrListener and handles header and sender-row clicks as an
 * OnClickListener. Every method except the trivial overrides first offers its arguments to
 * EfixPatchProxy; when that call is intercepted, the method returns at once, or returns the
 * proxy's result if it has a return value.
 */
public class ScanDeliveryActivity extends BaseStationActivity implements View.OnClickListener, OcrListener {
    /**
     * Site code of the selected station. It is set by updateSenderInfo or the station picker, sent
     * as send_site_code on upload and as site_code on the image monitor entity, and passed to
     * OcrConfig.setSaveUrl.
     */
    private String stationCode;
    /**
     * Employee code of the selected courier. getResult ignores waybills while it is empty, so
     * nothing is scanned until send/init or the picker has chosen a courier.
     */
    private String courierCode;
    private ImageView pdaSwitchView;
    private TextView orgNameView;
    private TextView empNameView;
    /**
     * Extension info of the customer last chosen or committed. It is echoed as
     * customer_extend_info on the next ocr_scan request and cleared by resetScanState.
     */
    private String customerExtendInfo;
    /**
     * Handheld mobile-recognition toggle. It starts from the flag stored for the DELIVERY scan
     * type and is read by isMobileRecognitionOn only when AppInfo.isPda() is true.
     */
    private boolean switchState;
    /**
     * Most recently created edit dialog. The reference is kept after dismissal, so code checks
     * whether it is showing through editDialogHelper.isDialogShowing rather than testing for null.
     */
    RuralEditManualDialog editManualDialog;
    /**
     * Recognition frame behind the current item. At commit its image is uploaded with the monitor
     * entity; its codes position the multi-result layer.
     */
    private ScanResult2 ocrResult;
    private MultiCodeController multiOcrHelper;
    private ViewGroup contentContainer;
    /**
     * Mobiles gathered from the first, unconfirmed ocr_scan reply of a scan. They are passed to
     * the monitor entity at commit and emptied in place by resetScanState.
     */
    private List<String> customerPhoneList;
    private CommonComponent editDialogHelper;
    /**
     * Station and courier tree from send/init or a scanned code. Entries carry selected flags that
     * updateSenderInfo reads.
     */
    public List<DispatcherListEntity.OrgInfoTogether> orgInfoList;
    private SenderOrgLoader dispatcherHelper;
    private ScanUtils ocrHelper;
    private boolean allowPreQuery;
    private FragmentManager fragmentManager;
    private MultiResultLayer multiResultLayer;
    /**
     * Carrier code from the first-round reply of a blocked scan. Scene-2 edits compare against it
     * to decide modifyWp.
     */
    private String originalShippingCode;
    /**
     * These three flags report user edits to the server as the modified object in ocr_scan.
     * resetScanState clears them.
     */
    private boolean modifyMobile;
    private boolean modifyName;
    private boolean modifyWp;
    /**
     * Recognition gate. On a handheld device it is the only pause state; on camera devices
     * getResult still checks it alongside the preview's own stopping flag.
     */
    private boolean ocrEnabled;
    private RuralCameraPreView cameraPreView;
    private RuralScanBottomSheetLayout bottomSheetLayout;
    private BottomSheetAdapter sheetAdapter;
    /**
     * Scanned items waiting for upload. It mirrors the sheet adapter, and every change is followed
     * by ScanResultStore.saveScanResults for DELIVERY.
     */
    private List<ScanResultItemEntity> scanResultList;
    private String additionalInfo;
    /**
     * Item being processed. It is replaced by each ocr_scan reply and by each dialog submission,
     * and is set to null after commit.
     */
    private ScanResultItemEntity currentItem;
    private ScanImageReporter scanUploadHelper;
    /**
     * Sent as the action parameter on every request and passed to dialogs and helpers as the
     * scene.
     */
    private String scene;
    private ConstraintLayout sheetTrigger;
    private TextView backButton;
    private TextView titleView;
    private TextView helpButton;
    public ScanDeliveryActivity() {
        if (EfixPatchProxy.dispatchNoArg(this, 1748).intercepted) {
            return;
        }
        // The fragment manager is taken once here and reused to show the phone and sender picker
        // dialogs.
        this.fragmentManager = getSupportFragmentManager();
        this.ocrEnabled = true;
        this.switchState = false;
        this.scanUploadHelper = new ScanImageReporter();
        this.scene = "send";
        this.customerPhoneList = new ArrayList();
        this.dispatcherHelper = new SenderOrgLoader();
        this.multiOcrHelper = new MultiCodeController();
        this.ocrHelper = new ScanUtils();
        this.modifyMobile = false;
        this.modifyName = false;
        this.modifyWp = false;
        this.editManualDialog = null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.scan_delivery_layout;
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.dispatchNoArg(this, 1750).intercepted) {
            return;
        }
        this.contentContainer = (ViewGroup) findViewById(R.id.content_container);
        this.titleView = (TextView) findViewById(R.id.title);
        NullSafeOps.safeSetText(this.titleView, "派件扫描");
        this.backButton = (TextView) findViewById(R.id.back);
        this.backButton.setOnClickListener(this);
        this.helpButton = (TextView) findViewById(R.id.help);
        this.helpButton.setOnClickListener(this);
        this.cameraPreView = (RuralCameraPreView) findViewById(R.id.camera_pre_view);
        this.cameraPreView.setVisibility(View.VISIBLE);
        this.cameraPreView.getCameraPreView().setGetOcrResultListener(this);
        this.cameraPreView.getCameraPreView().setHasSaveBitmap(true);
        // The preview's switch is saved for the DELIVERY scan type on each change, so the next
        // visit starts in the same state.
        this.cameraPreView.setRuralCameraListener(isOpen -> onCameraSwitch(isOpen));
        // Both the camera switch and the handheld toggle start from the same stored flag.
        boolean cameraSwitchOpen = ScanUtils.isFlagged(ScanCacheManager.ScanType.DELIVERY);
        this.cameraPreView.setOpenSwitch(cameraSwitchOpen);
        this.switchState = cameraSwitchOpen;
        // Handheld layout: dark text on a white title bar, the photo view hidden and the bottom
        // view shown.
        if (AppInfo.isPda()) {
            this.backButton.setTextColor(getResources().getColor(R.color.black));
            this.titleView.setTextColor(getResources().getColor(R.color.black));
            this.helpButton.setTextColor(getResources().getColor(R.color.black));
            findViewById(R.id.title_container).setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            NullSafeOps.safeSetVisibility(findViewById(R.id.photo_view), View.GONE);
            NullSafeOps.safeSetVisibility(findViewById(R.id.bottom_view), View.VISIBLE);
        }
    }

    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.dispatchNoArg(this, 1760).intercepted) {
            return;
        }
        // editDialogHelper must exist before any setOcrStopFlag call on a camera device, since
        // that method dereferences it. setupBottomSheet also relies on cameraPreView, which
        // initViews has already set.
        this.editDialogHelper = new CommonComponent(this);
        this.cameraPreView.getEditView().setOnClickListener(this::onEditViewClick);
        setupBottomSheet();
        this.scanUploadHelper.init(this, this.scene);
    }

    @Override
    public void applyStatusBarColor(int flags) {
        if (EfixPatchProxy.dispatchOneArg(flags, this, 1762).intercepted) {
            return;
        }
        // The flags argument is ignored; the status bar is made translucent only on non-handheld
        // devices.
        if (!AppInfo.isPda()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void setupBottomSheet() {
        if (EfixPatchProxy.dispatchNoArg(this, 1812).intercepted) {
            return;
        }
        bottomSheetLayout = (RuralScanBottomSheetLayout) findViewById(R.id.bottom_sheet);
        int displayHeightpx = ScreenUtil.getDisplayHeightV2(this);
        // The sheet opens to 80% of the display height, truncated by the int cast; a 2000 px
        // display gives 1600 px. The second argument is 92 dp converted to pixels.
        int sheetHeight = (int) (0.8 * displayHeightpx);
        bottomSheetLayout.attachSheet(sheetHeight, ScreenUtil.dip2px(92), cameraPreView);
        View titleBarV = LayoutInflater.from(this).inflate(R.layout.rural_scan_delivery_top_bar, bottomSheetLayout, false);
        bottomSheetLayout.setTitleBar(titleBarV);
        bottomSheetLayout.setTipTexts("已扫描派件",
                "暂无扫描派件包裹","派件成功");
        // Item taps and delete taps in the sheet are routed to onSheetItemAction with the adapter
        // position.
        sheetAdapter = new ScanDeliveryBottomSheetAdapter(new ScanDeliveryBottomSheetAdapter.ActionListener() {
            @Override
            public void onItemAction(int position, boolean delete) {
                onSheetItemAction(position, delete);
            }
        });
        bottomSheetLayout.setAdapter(sheetAdapter);
        // Completing the slide on the seek bar starts the bulk upload. Failure paths call
        // resetSeekBar so the user can slide again.
        bottomSheetLayout.setSeekBarListener(new RuralSeekBar.ProgressEndListener() {
            @Override
            public void onProgressEnd() {
                uploadAllScanResults();
            }
        });
        // Handheld manual entry begins the same way as tapping the edit view: a blank currentItem
        // and the edit dialog in scene 1.
        bottomSheetLayout.setSheetListener(new SheetStateCallback.PdaManualListener() {
            @Override
            public void onPdaManual() {
                currentItem = new ScanResultItemEntity();
                showEditManualDialog(null, 1);
            }
        });
        // The list is created before loading saved results, because loadSavedScanResults appends
        // to it.
        scanResultList = new ArrayList<>();
        loadSavedScanResults();
        orgNameView = (TextView) findViewById(R.id.station_name);
        empNameView = (TextView) findViewById(R.id.sender_name);
        sheetTrigger = (ConstraintLayout) findViewById(R.id.path_container);
        sheetTrigger.setOnClickListener(this);
        sheetTrigger.setVisibility(View.VISIBLE);
        // Only handheld devices show the mobile-recognition toggle, initialised from switchState
        // read in initViews.
        if (AppInfo.isPda()) {
            pdaSwitchView = (ImageView) findViewById(R.id.scan_switch);
            NullSafeOps.safeSetVisibility(findViewById(R.id.scan_switch_label), View.VISIBLE);
            NullSafeOps.safeSetVisibility(findViewById(R.id.scan_switch_layout), View.VISIBLE);
            pdaSwitchView.setSelected(switchState);
            pdaSwitchView.setOnClickListener(v -> toggleScanSwitch(v));
        }
    }

    private void loadSavedScanResults() {
        if (EfixPatchProxy.dispatchNoArg(this, 1815).intercepted) {
            return;
        }
        // Restores whatever was last saved for the DELIVERY scan type. The adapter is given the
        // list only when there is something to show.
        List<ScanResultItemEntity> saved = ScanResultStore.getScanResults(ScanCacheManager.ScanType.DELIVERY);
        if (saved != null && !saved.isEmpty()) {
            scanResultList.addAll(saved);
            ((ScanDeliveryBottomSheetAdapter) sheetAdapter).setItems(scanResultList);
        }
    }

    private void onSheetItemAction(int position, boolean isDelete) {
        if (EfixPatchProxy.dispatchTwoArgs(position, isDelete ? (byte) 1 : (byte) 0, this, 1821).intercepted) {
            return;
        }
        int size = NullSafeOps.safeListSize(this.scanResultList);
        // Stale adapter positions outside the current list are ignored, e.g. position 3 when only
        // 3 items remain.
        if (position < 0 || position >= size) {
            return;
        }
        // A delete updates the list, the adapter and the store together so the three stay in step.
        if (isDelete) {
            this.scanResultList.remove(position);
            BottomSheetAdapter bottomSheetAdapter = this.sheetAdapter;
            if (bottomSheetAdapter != null) {
                bottomSheetAdapter.removeItemAt(position);
            }
            ScanResultStore.saveScanResults(ScanCacheManager.ScanType.DELIVERY, this.scanResultList);
        } else if (NullSafeOps.safeListGet(this.scanResultList, position) != null) {
            showEditManualDialog(NullSafeOps.safeListGet(this.scanResultList,position), 3);
        }
    }

    private void commitScanResult() {
        if (EfixPatchProxy.dispatchNoArg(this, 1825).intercepted) {
            return;
        }
        // Recognition is resumed first, even when there is nothing to commit.
        setOcrStopFlag(false);
        if (this.currentItem == null) {
            return;
        }
        // The item goes to the adapter and the list, and the list is saved, before any audio or
        // upload work.
        this.sheetAdapter.onItemAdded(this.currentItem);
        this.scanResultList.add(this.currentItem);
        ScanResultStore.saveScanResults(ScanCacheManager.ScanType.DELIVERY, this.scanResultList);
        // The image key joins carrier code and tracking number, e.g. "abc" and "123" give
        // "abc123".
        String imageKey = this.currentItem.shippingCode + this.currentItem.trackingNumber;
        String mobile = "";
        // Plays a sound named after the lowercased carrier code, through whichever player the
        // AbUtils switch selects.
        if (AbUtils.isAudioPlayOpt()) {
            AudioManager2.getInstance().playByName(this, this.currentItem.shippingCode.toLowerCase());
        } else {
            StationAudioPlayer.getInstance().playByName(this, this.currentItem.shippingCode.toLowerCase());
        }
        // An empty additionalInfo on the item keeps the value stored from the ocr_scan reply.
        if (!TextUtils.isEmpty(this.currentItem.additionalInfo)) {
            this.additionalInfo = this.currentItem.additionalInfo;
        }
        PLog.i("ScanDeliveryActivity", "additionalInfo: " + this.additionalInfo);
        // All customers are walked. The last non-null entry decides customerExtendInfo and the
        // mobile used for the image parameters.
        if (this.currentItem.customerInfoList != null && NullSafeOps.safeListSize(this.currentItem.customerInfoList)> 0) {
            Iterator iterator = NullSafeOps.safeListIterator(this.currentItem.customerInfoList);
            while (iterator.hasNext()) {
                RuralCustomerInfo customerInfo = (RuralCustomerInfo) iterator.next();
                if (customerInfo != null) {
                    this.customerExtendInfo = customerInfo.customerExtendInfo;
                    PLog.i("ScanDeliveryActivity", "customerExtendInfo: " + this.customerExtendInfo);
                    mobile = customerInfo.customerMobile;
                }
            }

            // Only the first customer's newCustomer flag and labels decide the extra sounds.
            if (NullSafeOps.safeListGet(this.currentItem.customerInfoList, 0).newCustomer) {
                if (AbUtils.isAudioPlayOpt()) {
                    AudioManager2.getInstance().playByName(this, "new_customer");
                } else {
                    StationAudioPlayer.getInstance().playNewCustomer(this);
                }
            }

            List<?> labelList = NullSafeOps.safeListGet(this.currentItem.customerInfoList, 0).labelList;
            if (labelList != null) {
                for (Iterator iterator1 = NullSafeOps.safeListIterator(labelList); iterator1.hasNext(); ) {
                    RuralLabelDtoEntity labelDtoEntity = (RuralLabelDtoEntity) iterator1.next();
                    // Each label of type 5 plays the vip_customer sound, so two such labels play
                    // it twice.
                    if (labelDtoEntity != null && UnboxGuard.unboxInteger(labelDtoEntity.labelType) == 5) {
                        if (AbUtils.isAudioPlayOpt()) {
                            AudioManager2.getInstance().playByName(this, "vip_customer");
                        } else {
                            StationAudioPlayer.getInstance().playVipCustomer(this);
                        }
                    }
                }
            }
        }
        // The monitor entity is always built, but the image upload happens only when a recognition
        // frame exists; manual entries after a reset have none.
        Map<String, String> headerData = RuralUploadImageManager.getInstance().buildParams(this.ocrResult, this.currentItem.trackingNumber, mobile);
        RuralOcrMonitorEntity monitorEntity = RuralUploadImageManager.getInstance().buildMonitorEntity(this.ocrResult, this.customerExtendInfo, this.additionalInfo, this.customerPhoneList, headerData, this.scene, this.isMobileRecognitionOn(),this.currentItem.extraInfo);
        if (this.ocrResult != null) {
            monitorEntity.setSite_code(this.stationCode);
            this.scanUploadHelper.uploadBitmap(imageKey, this.ocrResult.image, monitorEntity, headerData);
        }
        // Clears the per-scan state so the next waybill does not inherit this one's customer or
        // edit flags.
        resetScanState();
    }

    private void resetScanState() {
        if (EfixPatchProxy.dispatchNoArg(this, 1836).intercepted) {
            return;
        }
        // Clears every field that links dialogs and requests for one scan. The phone list is
        // emptied in place rather than replaced.
        this.ocrResult = null;
        this.additionalInfo = null;
        this.customerExtendInfo = null;
        this.currentItem = null;
        this.modifyMobile = false;
        this.modifyName = false;
        this.modifyWp = false;
        this.originalShippingCode = null;
        this.customerPhoneList.clear();
    }

    private void refreshBottomSheet() {
        if (EfixPatchProxy.dispatchNoArg(this, 1838).intercepted) {
            return;
        }
        // Pushes the whole list back into the adapter; used after the bulk upload has removed
        // items.
        if (this.sheetAdapter != null && this.scanResultList != null && this.sheetAdapter instanceof ScanDeliveryBottomSheetAdapter) {
            ((ScanDeliveryBottomSheetAdapter) this.sheetAdapter).setItems(this.scanResultList);
        }
    }

    private void processQrCode(OcrResult ocrItem) {
        if (EfixPatchProxy.dispatchOneArg(ocrItem, this, 1845).intercepted) {
            return;
        }
        // A code of type 2 with text is looked up as a sender code on the UI thread. This runs
        // alongside any waybill found in the same frame.
        if (ocrItem.codeType == 2 && !TextUtils.isEmpty(ocrItem.codeString)) {
            runOnUiThread(() -> queryDispatcherList(ocrItem));
        }
    }

    private boolean isOcrPaused() {
        PatchResult patchResult = EfixPatchProxy.dispatchNoArg(this, 1848);
        if (patchResult.intercepted) {
            return (Boolean) patchResult.result;
        } else if (this.cameraPreView != null && this.cameraPreView.getCameraPreView() != null && !AppInfo.isPda()) {
            return this.cameraPreView.getCameraPreView().getOcrStopping();
        } else {
            return !this.ocrEnabled;
        }
    }

    private void setOcrStopFlag(boolean stopped) {
        if (EfixPatchProxy.dispatchOneArg(stopped ? (byte) 1 : (byte) 0, this, 1851).intercepted) {
            return;
        }
        if (this.cameraPreView != null && this.cameraPreView.getCameraPreView() != null && !AppInfo.isPda()) {
            // On camera devices detection stays stopped while the sheet is expanded or the edit
            // dialog shows, even when resuming; e.g. stopped=false with the sheet open still sends
            // true.
            boolean stopDetection = stopped || this.bottomSheetLayout.isSheetExpanded() || this.editDialogHelper.isDialogShowing(this.editManualDialog);
            this.cameraPreView.getCameraPreView().setOcrStopping(stopDetection);
        }
        // ocrEnabled follows the argument directly, independent of the sheet and dialog checks
        // above.
        this.ocrEnabled = !stopped;
        PLog.i("ScanDeliveryActivity", "setOcrStopFlag" + stopped);
    }

    /**
     * Posts one waybill to ocr_scan. confirmSelection is false for the first round from
     * recognition and true after the user has chosen a carrier, phone or edit. The reply replaces
     * currentItem and either proceeds to onScanResultReady or waits on the toast buttons.
     */
    private void requestScanResult(String waybillCode, ScanResult2 ocrResult, boolean confirmSelection, String selectedMobile, String selectedShippingCode, String selectedCustomerName) {
        if (EfixPatchProxy.dispatchArgArray(new Object[]{waybillCode, ocrResult, confirmSelection ? (byte) 1 : (byte) 0, selectedMobile, selectedShippingCode, selectedCustomerName}, this, 1854).intercepted) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "action", this.scene);
        // Recognition text and extra parameters are sent only when a frame exists; scene-2
        // resubmissions after a manual entry may have none.
        if (ocrResult != null && ocrResult.ocrResult != null) {
            NullSafeOps.safeMapPut(params, "ocr_code", ocrResult.ocrResult.ocrTexts);
            // Handheld devices merge the pre-query flag into extraParam. If that gives nothing, a
            // JSON object holding only use_pre_query is sent instead.
            if (AppInfo.isPda()) {
                String extraParam = ScanUtils.addPreQueryFlag(ocrResult.ocrResult.extraParam, ocrResult.flag);
                if (!TextUtils.isEmpty(extraParam)) {
                    NullSafeOps.safeMapPut(params, "extra_param", extraParam);
                } else {
                    HashMap<String, Object> extra = new HashMap<>();
                    NullSafeOps.safeMapPut(extra, "use_pre_query", ocrResult.flag);
                    NullSafeOps.safeMapPut(params, "extra_param", JsonUtil.toJson(extra));
                }
            } else {
                NullSafeOps.safeMapPut(params, "extra_param", ocrResult.ocrResult.extraParam);
            }
        }

        NullSafeOps.safeMapPut(params, "tracking_number", waybillCode);
        if (!TextUtils.isEmpty(selectedMobile)) {
            NullSafeOps.safeMapPut(params, "customer_mobile", selectedMobile);
        }

        if (!TextUtils.isEmpty(selectedCustomerName)) {
            NullSafeOps.safeMapPut(params, "customer_name", selectedCustomerName);
        }

        if (!TextUtils.isEmpty(selectedShippingCode)) {
            NullSafeOps.safeMapPut(params, "shipping_code", selectedShippingCode);
        }

        // complete_confirm tells the server this is the confirmed second round.
        if (confirmSelection) {
            NullSafeOps.safeMapPut(params, "complete_confirm", true);
        }

        if (!TextUtils.isEmpty(this.customerExtendInfo)) {
            NullSafeOps.safeMapPut(params, "customer_extend_info", this.customerExtendInfo);
        }

        NullSafeOps.safeMapPut(params, "recognise_mobile", this.isMobileRecognitionOn());
        NullSafeOps.safeMapPut(params, "courier_code", this.courierCode);
        // modified reports which of carrier, mobile and name the user changed in this scan.
        JSONObject modifiedInfo = new JSONObject();

        try {
            modifiedInfo.put("modify_wp", this.modifyWp);
            modifiedInfo.put("modify_mobile", this.modifyMobile);
            modifiedInfo.put("modify_name", this.modifyName);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        NullSafeOps.safeMapPut(params, "modified", modifiedInfo);
        // Recognition is stopped until the reply arrives; every reply branch below either resumes
        // it or hands control to a dialog or toast.
        this.setOcrStopFlag(true);
        // Start time for t_start_prepare, recorded only on first-round replies.
        long startTime = System.currentTimeMillis();
        RequestUtil.postJsonMap("/logistics/codelivery/action/package/ocr_scan", null, params, new JsonCallback<ScanDeliveryItemResponse>() {
            @Override
            public void onFailure(int errorCode, String msg) {
                // A failed request resumes recognition and clears the edit dialog's loading state
                // so the user can resubmit.
                super.onFailure(errorCode, msg);
                ScanDeliveryActivity.this.hideMask();
                ScanDeliveryActivity.this.setOcrStopFlag(false);
                if (ScanDeliveryActivity.this.editManualDialog != null) {
                    ScanDeliveryActivity.this.editManualDialog.setLoading(false);
                }

                PLog.e("ScanDeliveryActivity", "requestScanResult fail: " + msg);
            }

            @Override
            public void onSuccess(int errorCode, ScanDeliveryItemResponse response) {
                this.handleScanResponse(errorCode, (ScanDeliveryItemResponse) response);
            }

            public void handleScanResponse(int errorCode, ScanDeliveryItemResponse response) {
                super.onSuccess(errorCode, response);
                ScanDeliveryActivity.this.hideMask();
                if (ScanDeliveryActivity.this.editManualDialog != null) {
                    ScanDeliveryActivity.this.editManualDialog.setLoading(false);
                }

                // A destroyed screen or empty reply resumes recognition without touching
                // currentItem.
                if ( ScanDeliveryActivity.this.isDestroyed() || response == null) {
                    ScanDeliveryActivity.this.setOcrStopFlag(false);
                    PLog.e("ScanDeliveryActivity", "requestScanResult null");
                } else {
                     // currentItem takes the server result even when it is null; later checks then
                     // see nothing to commit.
                     ScanDeliveryActivity.this.currentItem = response.result;
                    if ( ScanDeliveryActivity.this.currentItem != null) {
                         // The server's pre-query permission is pushed into OcrConfig on every
                         // reply that carries a result.
                         ScanDeliveryActivity.this.allowPreQuery = ScanDeliveryActivity.this.currentItem.allowPreQuery;
                        if (!TextUtils.isEmpty( ScanDeliveryActivity.this.currentItem.additionalInfo)) {
                            ScanDeliveryActivity.this.additionalInfo =  ScanDeliveryActivity.this.currentItem.additionalInfo;
                        }

                        OcrConfig.setPreQueryAllowed( ScanDeliveryActivity.this.allowPreQuery);
                    }

                    // A waybill already in the list resumes recognition without showing the toast.
                    if (ScanUtils.checkDuplicateScan(ScanDeliveryActivity.this.scanResultList, ScanDeliveryActivity.this.currentItem,  ScanDeliveryActivity.this)) {
                        ScanDeliveryActivity.this.setOcrStopFlag(false);
                        PLog.e("ScanDeliveryActivity", "requestScanResult duplicate");
                    } else {
                    // The toast is attached to the edit dialog's window when that dialog is
                    // showing, so it appears above it.
                    RuralGlobalToastUtils.showGlobalToast(response,  ScanDeliveryActivity.this, ScanDeliveryActivity.this.getDialogWindow(), new RuralGlobalToastUtils.ToastCallback() {
                        @Override
                        public void accept(Object button) {
                                    this.handleButton((SuccessToast.Button) button);
                        }

                        public void handleButton(SuccessToast.Button button) {
                                    if (button == null) {
                                        ScanDeliveryActivity.this.setOcrStopFlag(false);
                                    } else {
                                        PLog.i("ScanDeliveryActivity", "requestScanResult confirm: " + button.event_type);
                                        // Event 1001 continues with onScanResultReady. Event 2005
                                        // marks the result as selected and reopens the edit dialog
                                        // in scene 2, which sends invalid_waybill. A null or other
                                        // button resumes recognition.
                                        switch (button.event_type) {
                                            case 1001:
                                                ScanDeliveryActivity.this.onScanResultReady(ocrResult);
                                                break;
                                            case 2005:
                                                if (response.result != null) {
                                                    response.result.select = true;
                                                    ScanDeliveryActivity.this.ocrResult = ocrResult;
                                                    ScanDeliveryActivity.this.showEditManualDialog(response.result, 2);
                                                }
                                                break;
                                            default:
                                                ScanDeliveryActivity.this.setOcrStopFlag(false);
                                        }
                                    }
                        }

                        @Override
                        public void onCancel() {
                                    ScanDeliveryActivity.this.setOcrStopFlag(false);
                        }
                    });
                    // Phone collection and timing stamps are done only in the first round, not in
                    // confirmed resubmissions.
                    if (response.result != null && !confirmSelection) {
                        ScanUtils.collectMobiles(response.result.customerInfoList,  ScanDeliveryActivity.this.customerPhoneList);
                        if (ocrResult != null && ocrResult.timings != null) {
                            NullSafeOps.safeMapPut(ocrResult.timings, "t_start_prepare", startTime);
                            NullSafeOps.safeMapPut(ocrResult.timings, "t_end_prepare", System.currentTimeMillis());
                        }
                    }

                    // A successful result without a blocking toast proceeds at once. Otherwise
                    // recognition stays stopped until a toast button or cancel unless the result
                    // is missing or unsuccessful.
                    if (response.result != null && response.success && (response.toast == null || !response.toast.need_block)) {
                         ScanDeliveryActivity.this.onScanResultReady(ocrResult);
                    } else {
                        if (response.result == null || !response.success) {
                             ScanDeliveryActivity.this.setOcrStopFlag(false);
                        }

                        // On the first round the server's carrier is remembered; a later scene-2
                        // edit that differs from it sets modifyWp.
                        if (selectedShippingCode == null && response.result != null) {
                             ScanDeliveryActivity.this.originalShippingCode = response.result.shippingCode;
                        }
                        }
                    }
                }
            }
        });
    }

    private Window getDialogWindow() {
        PatchResult patchResult = EfixPatchProxy.dispatchNoArg(this, 1862);
        if (patchResult.intercepted) {
            return (Window) patchResult.result;
        } else {
            // Returns the edit dialog's window only while it is showing, and null otherwise.
            return this.editDialogHelper.isDialogShowing(this.editManualDialog) ? this.editManualDialog.getDialog().getWindow() : null;
        }
    }

    private void onScanResultReady(ScanResult2 ocrResult) {
        if (EfixPatchProxy.dispatchOneArg(ocrResult, this, 1864).intercepted) {
            return;
        }
        // A result without a tracking number ends the scan and resumes recognition.
        if (this.currentItem != null && !TextUtils.isEmpty(this.currentItem.trackingNumber)) {
            // The edit dialog closes unless the server asks for the editing layer again.
            if (this.editManualDialog != null && !this.currentItem.showEditFloatingLayer) {
                this.editManualDialog.dismiss();
            }

            this.ocrResult = ocrResult;
            // A missing carrier sends the user to the carrier picker; otherwise the customer
            // checks run unconfirmed.
            if (TextUtils.isEmpty(this.currentItem.shippingCode)) {
                this.showWpCodeSelector(this.currentItem, ocrResult);
            } else {
                this.processScanEntity(this.currentItem, ocrResult, false);
            }
        } else {
            this.setOcrStopFlag(false);
        }
    }

    private void processScanEntity(ScanResultItemEntity entity, ScanResult2 ocrResult, boolean confirmSelection) {
        if (EfixPatchProxy.dispatchThreeArgs(entity, ocrResult, confirmSelection ? (byte) 1 : (byte) 0, this, 1866).intercepted) {
            return;
        }
        // Routing depends on the customer list. With the edit layer flag set, the edit dialog
        // wins. With several customers, or one when showFloatingLayer is set, the phone chooser
        // opens. With one customer and no layer, or none at all, the item is resent confirmed when
        // confirmSelection is true, else committed.
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "action", this.scene);
        NullSafeOps.safeMapPut(params, "tracking_number", entity.trackingNumber);
        NullSafeOps.safeMapPut(params, "shipping_code", entity.shippingCode);
        NullSafeOps.safeMapPut(params, "shipping_name", entity.shippingName);
        NullSafeOps.safeMapPut(params, "courier_code", this.courierCode);
        if (entity.showEditFloatingLayer) {
            this.showEditManualDialog(entity, 2);
        } else if ( entity.customerInfoList != null && NullSafeOps.safeListSize(entity.customerInfoList)!= 0) {
            if (NullSafeOps.safeListSize(entity.customerInfoList) > 1) {
                this.showMultiPhoneDialog(entity, ocrResult, confirmSelection, entity.ocrMobileSubTitle);
            } else if (NullSafeOps.safeListSize(entity.customerInfoList) == 1 && !entity.showFloatingLayer) {
                // The single customer's extension info is kept so it reaches the confirmed request
                // or the commit.
                this.customerExtendInfo = NullSafeOps.safeListGet(entity.customerInfoList,0).customerExtendInfo;
                    if (confirmSelection) {
                        this.requestScanResult(this.currentItem.trackingNumber, ocrResult, true,NullSafeOps.safeListGet(entity.customerInfoList,0).customerMobile, this.currentItem.shippingCode,NullSafeOps.safeListGet(entity.customerInfoList,0).customerName);
                    } else {
                        this.commitScanResult();
                    }
            } else if (entity.showFloatingLayer) {
                this.showMultiPhoneDialog(entity, ocrResult, confirmSelection, entity.ocrMobileSubTitle);
            } else {
                this.setOcrStopFlag(false);
            }
        } else if (confirmSelection) {
            this.requestScanResult(this.currentItem.trackingNumber, ocrResult, true, null, this.currentItem.shippingCode, null);
        } else {
            this.commitScanResult();
        }
    }

    private void showWpCodeSelector(ScanResultItemEntity entity, ScanResult2 ocrResult) {
        if (EfixPatchProxy.dispatchTwoArgs(entity, ocrResult, this, 1872).intercepted) {
            return;
        }
        PLog.i("ScanDeliveryActivity", "no wp code, show layer");
        WpListDisplay.showWpList(this, null, new WpListDialog.WpSelectListener() {
            @Override
            public void onWpSelected(WpEntity selected) {
                if ( ScanDeliveryActivity.this.currentItem != null && selected != null) {
                    // The comparison runs before the fields are overwritten, because entity is
                    // normally the same object as currentItem. Since the carrier was empty here,
                    // any non-empty pick sets modifyWp.
                    if (!TextUtils.equals(selected.wpCode, entity.shippingCode)) {
                         ScanDeliveryActivity.this.modifyWp = true;
                    }

                     ScanDeliveryActivity.this.currentItem.shippingName = selected.wpName;
                     ScanDeliveryActivity.this.currentItem.shippingCode = selected.wpCode;
                     ScanDeliveryActivity.this.currentItem.shippingIcon = selected.icon;
                     // The chosen carrier is treated as a user decision, so the customer checks
                     // run in confirmed mode.
                     ScanDeliveryActivity.this.processScanEntity(entity, ocrResult, true);
                } else {
                     ScanDeliveryActivity.this.setOcrStopFlag(false);
                }
            }

            @Override
            public void onCancelled() {
                 ScanDeliveryActivity.this.setOcrStopFlag(false);
            }
        });
    }

    private void showMultiPhoneDialog(ScanResultItemEntity entity, ScanResult2 ocrResult, boolean confirmSelection, String subTitle) {
        if (EfixPatchProxy.dispatchFourArgs(entity, ocrResult, confirmSelection ? (byte) 1 : (byte) 0, subTitle, this, 1875).intercepted) {
            return;
        }
        PLog.i("ScanDeliveryActivity", "showMultiPhoneDialog");
        // A settings switch chooses between the overlay layer drawn on the frame and the plain
        // MobileChooseDialog.
        if (RuralBaseSettingManager.getInstance().isAriesOcrExtraPositionGray()) {
            MultiResultData data = new MultiResultData();
            data.customerList = ScanUtils.toOcrParseEntities(entity.customerInfoList, this.scene);
            data.ocr_mobile_sub_title = entity.ocrMobileSubTitle;
            data.phonePositionList = entity.mobilePositionList;
            data.positionDegreeList = entity.positionDegreeList;
            if (ocrResult != null) {
                data.bitmap = ocrResult.bitmap;
            }

            // A single layer instance is reused across scans; showMultiResultLayer detaches it
            // from any old parent.
            if (this.multiResultLayer == null) {
                this.multiResultLayer = new MultiResultLayer(this);
            }

            this.multiResultLayer.setResultSelectedListener(new MultiResultLayer.ResultSelectedListener() {
                @Override
                public void onResultSelected(OcrParseEntity mobile) {
                    // The dismiss callback set in showMultiResultLayer is detached before acting
                    // on the choice.
                    if ( ScanDeliveryActivity.this.multiResultLayer != null) {
                         ScanDeliveryActivity.this.multiResultLayer.setDismissCallback(null);
                    }

                    // With no current item left, the user falls back to manual edit with the
                    // customer list emptied.
                    if ( ScanDeliveryActivity.this.currentItem == null) {
                        entity.customerInfoList.clear();
                         ScanDeliveryActivity.this.showEditManualDialog(entity, 2);
                    } else if (mobile != null) {
                        PLog.i("ScanDeliveryActivity", "showMultiPhoneDialog mobile: " + mobile.mobile);
                         ScanDeliveryActivity.this.customerExtendInfo = mobile.customerExtendInfo;
                        RuralCustomerInfo selectedCustomer = null;
                        // The chosen index is bounds-checked; e.g. index 2 in a list of 2 leaves
                        // selectedCustomer null.
                        if (mobile.index >= 0 && NullSafeOps.safeListSize(entity.customerInfoList) > mobile.index) {
                            selectedCustomer = NullSafeOps.safeListGet(entity.customerInfoList,mobile.index);
                        }

                        // A masked number opens the edit dialog with only the chosen customer so
                        // the user can complete it.
                        if (mobile.desensitization) {
                            entity.customerInfoList.clear();
                            if (selectedCustomer != null) {
                                entity.customerInfoList.add(selectedCustomer);
                            }

                             ScanDeliveryActivity.this.showEditManualDialog(entity, 2);
                        } else {
                            // Otherwise the current item is narrowed to the chosen customer and
                            // the waybill is resent as confirmed with that mobile and name.
                            if ( ScanDeliveryActivity.this.currentItem.customerInfoList != null && NullSafeOps.safeListSize(ScanDeliveryActivity.this.currentItem.customerInfoList) > 0) {
                                 ScanDeliveryActivity.this.currentItem.customerInfoList.clear();
                                if (selectedCustomer != null) {
                                     ScanDeliveryActivity.this.currentItem.customerInfoList.add(selectedCustomer);
                                }
                            }

                             ScanDeliveryActivity.this.requestScanResult( ScanDeliveryActivity.this.currentItem.trackingNumber, ocrResult, true, mobile.mobile,  ScanDeliveryActivity.this.currentItem.shippingCode, mobile.customerName);
                        }
                    } else {
                         // Choosing no phone drops all customers, then resends confirmed or
                         // commits as processScanEntity would.
                         ScanDeliveryActivity.this.currentItem.customerInfoList = null;
                        if (confirmSelection) {
                             ScanDeliveryActivity.this.requestScanResult( ScanDeliveryActivity.this.currentItem.trackingNumber, ocrResult, true, null,  ScanDeliveryActivity.this.currentItem.shippingCode, null);
                        } else {
                             ScanDeliveryActivity.this.commitScanResult();
                        }
                    }

                }

                @Override
                public void onManualInput() {
                    if ( ScanDeliveryActivity.this.multiResultLayer != null) {
                         ScanDeliveryActivity.this.multiResultLayer.setDismissCallback(null);
                    }

                    entity.customerInfoList.clear();
                     ScanDeliveryActivity.this.showEditManualDialog(entity, 2);
                }
            });
            // The layer is added and shown on the UI thread.
            ConsumerUtil.acceptOnUiThread(this.multiResultLayer, layer -> showMultiResultLayer(data, layer));
        } else {
            MobileChooseDialog dialog = new MobileChooseDialog();
            dialog.setCustomerData(entity.customerInfoList, ocrResult != null ? ocrResult.bitmap : null, subTitle, this.scene);
            // Dismissing the dialog in any other way resumes recognition and stamps the close
            // time.
            dialog.setOnDismissListener(di -> onMobileChooseDismiss(ocrResult, di));
            dialog.setListener(new MobileChooseDialog.OnMobileSelectedListener() {
                @Override
                public void onMobileSelected(RuralCustomerInfo rcItem, boolean isClose) {
                    // The dismiss listener is removed before dismissing, so a real choice does not
                    // also run onMobileChooseDismiss.
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                    if (ocrResult != null && ocrResult.timings != null) {
                        NullSafeOps.safeMapPut(ocrResult.timings, "t_close_floating_prepare", System.currentTimeMillis());
                    }

                    // Closing the dialog, or losing the current item, leads to manual edit with no
                    // customers.
                    if (!isClose &&  ScanDeliveryActivity.this.currentItem != null) {
                        if (rcItem != null) {
                            PLog.i("ScanDeliveryActivity", "showMultiPhoneDialog mobile: " + rcItem.customerMobile);
                             ScanDeliveryActivity.this.customerExtendInfo = rcItem.customerExtendInfo;
                            if (rcItem.desensitization) {
                                entity.customerInfoList.clear();
                                entity.customerInfoList.add(rcItem);
                                 ScanDeliveryActivity.this.showEditManualDialog(entity, 2);
                            } else {
                                if ( ScanDeliveryActivity.this.currentItem.customerInfoList != null && NullSafeOps.safeListSize(ScanDeliveryActivity.this.currentItem.customerInfoList) > 0) {
                                     ScanDeliveryActivity.this.currentItem.customerInfoList.clear();
                                     ScanDeliveryActivity.this.currentItem.customerInfoList.add(rcItem);
                                }

                                 ScanDeliveryActivity.this.requestScanResult( ScanDeliveryActivity.this.currentItem.trackingNumber, ocrResult, true, rcItem.customerMobile,  ScanDeliveryActivity.this.currentItem.shippingCode, rcItem.customerName);
                            }
                        } else {
                             ScanDeliveryActivity.this.currentItem.customerInfoList = null;
                            if (confirmSelection) {
                                 ScanDeliveryActivity.this.requestScanResult( ScanDeliveryActivity.this.currentItem.trackingNumber, ocrResult, true, null,  ScanDeliveryActivity.this.currentItem.shippingCode, null);
                            } else {
                                 ScanDeliveryActivity.this.commitScanResult();
                            }
                        }

                    } else {
                        entity.customerInfoList.clear();
                         ScanDeliveryActivity.this.showEditManualDialog(entity, 2);
                    }
                }
            });
            dialog.show(this.fragmentManager, null);
        }
    }

    private boolean isMobileRecognitionOn() {
        PatchResult patchResult = EfixPatchProxy.dispatchNoArg(this, 1881);
        if (patchResult.intercepted) {
            return (Boolean) patchResult.result;
        } else {
            // Handheld devices use the toggle; camera devices use the preview's switch.
            return AppInfo.isPda() ? this.switchState : this.cameraPreView.getSwitchState();
        }
    }

    private void loadDispatcherList() {
        if (EfixPatchProxy.dispatchNoArg(this, 1934).intercepted) {
            return;
        }
        // Called on every resume. It fetches the station and courier tree with an empty form and
        // shows the sender without the voice prompt.
        RequestUtil.postForm("/logistics/codelivery/send/init", null, new HashMap<>(), new JsonCallback<DispatcherListEntity>() {

            @Override
            public void onSuccess(int errorCode, DispatcherListEntity response) {
                this.handleDispatcherList(errorCode, (DispatcherListEntity) response);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);

                ScanDeliveryActivity.this.hideMask();
            }

            public void handleDispatcherList(int errorCode, DispatcherListEntity response) {
                super.onSuccess(errorCode, response);
                ScanDeliveryActivity.this.hideMask();

                // A reply with no result only shows its toast; the sender fields keep their
                // previous values.
                if (! ScanDeliveryActivity.this.isDestroyed() && response != null) {
                    RuralGlobalToastUtils.showToast(response,  ScanDeliveryActivity.this);
                    if (response.result == null) {
                        return;
                    }

                     ScanDeliveryActivity.this.allowPreQuery = response.result.allowPreQuery;
                    OcrConfig.setPreQueryAllowed( ScanDeliveryActivity.this.allowPreQuery);
                     ScanDeliveryActivity.this.orgInfoList = response.result.orgInfoList;
                     ScanDeliveryActivity.this.updateSenderInfo(false);
                    // The recognition save URL is refreshed with the station code that
                    // updateSenderInfo has just set.
                    OcrConfig.setSaveUrl( ScanDeliveryActivity.this.stationCode);
                }

            }
        });
    }

    private void updateSenderInfo(boolean withVoice) {
        if (EfixPatchProxy.dispatchOneArg(withVoice ? (byte) 1 : (byte) 0, this, 1937).intercepted) {
            return;
        }
        // Each selected station overwrites the station label and code. The walk stops at the first
        // selected courier with employee info, which sets the courier label and code.
        if (this.orgInfoList != null) {
            String previousStationCode = this.stationCode;
            String previousCourierCode = this.courierCode;
            boolean isSameStation = false;
            Iterator iterator = NullSafeOps.safeListIterator(this.orgInfoList);

            while (iterator.hasNext()) {
                DispatcherListEntity.OrgInfoTogether item = (DispatcherListEntity.OrgInfoTogether) iterator.next();
                if (item == null || !item.selected) {
                    continue;
                }

                if (item.orgInfo != null) {
                    NullSafeOps.safeSetText(this.orgNameView,item.orgInfo.orgName);
                    this.stationCode = item.orgInfo.orgCode;
                    // If a selected station has no orgInfo, isSameStation stays false and a
                    // courier match still triggers the voice prompt.
                    isSameStation = TextUtils.equals(this.stationCode, previousStationCode);
                }

                if (item.empList == null) {
                    continue;
                }

                for (int index = 0; index < NullSafeOps.safeListSize(item.empList); ++index) {
                    if (NullSafeOps.safeListGet(item.empList,index) != null && NullSafeOps.safeListGet(item.empList,index).selected && NullSafeOps.safeListGet(item.empList,index).empInfo != null) {
                        NullSafeOps.safeSetText(this.empNameView,NullSafeOps.safeListGet(item.empList,index).empInfo.empName);
                        this.courierCode = NullSafeOps.safeListGet(item.empList,index).empInfo.empCode;
                        boolean isSameSender = TextUtils.equals(this.courierCode, previousCourierCode);
                        // The prompt plays only when requested and when the courier or station
                        // changed; e.g. the same station with a new courier plays it.
                        if (withVoice && (!isSameSender || !isSameStation)) {
                            if (AbUtils.isAudioPlayOpt()) {
                                AudioManager2.getInstance().playByName(this, "rural_sender_notice");
                            } else {
                                StationAudioPlayer.getInstance().playByName(this, "rural_sender_notice");
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

    private void showDeliveryListDialog() {
        if (EfixPatchProxy.dispatchNoArg(this, 1943).intercepted) {
            return;
        }
        // Recognition pauses while the sender picker is open, and onDeliveryListDismiss resumes
        // it.
        this.setOcrStopFlag(true);
        PLog.i("ScanDeliveryActivity", "showDeliveryListDialog");
        DeliveryListDialog dialog = new DeliveryListDialog();
        dialog.setOrgInfoList(this.orgInfoList);
        dialog.setOnDismissListener(di -> onDeliveryListDismiss(di));
        dialog.setListener(new DeliveryListDialog.DeliveryListListener() {
            @Override
            public void onCourierSelected(String courierName, String senderCode) {
                NullSafeOps.safeSetText(ScanDeliveryActivity.this.empNameView,courierName);
                ScanDeliveryActivity.this.courierCode = senderCode;
                // A courier change is passed on through modifySender together with the current
                // station.
                ScanDeliveryActivity.this.editDialogHelper.modifySender(ScanDeliveryActivity.this.stationCode, ScanDeliveryActivity.this.courierCode);
                PLog.i("ScanDeliveryActivity", "showDeliveryListDialog courierCode: " + ScanDeliveryActivity.this.courierCode);
            }

            @Override
            public void onStationSelected(String stationName, String siteCode) {
                NullSafeOps.safeSetText(ScanDeliveryActivity.this.orgNameView,stationName);
                ScanDeliveryActivity.this.stationCode = siteCode;
                // A station change only updates the label, the code and the save URL; the courier
                // is left as it was.
                OcrConfig.setSaveUrl(ScanDeliveryActivity.this.stationCode);
                PLog.i("ScanDeliveryActivity", "showDeliveryListDialog stationCode: " + ScanDeliveryActivity.this.stationCode);
            }
        });
        dialog.show(fragmentManager, null);
    }

    private void uploadAllScanResults() {
        if (EfixPatchProxy.dispatchNoArg(this, 1947).intercepted) {
            return;
        }
        // Builds waybill_list from every non-null item. The receiver is taken from the first
        // customer, and labels are converted through their JSON form.
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "action", this.scene);
        NullSafeOps.safeMapPut(params, "send_site_code", this.stationCode);
        NullSafeOps.safeMapPut(params, "send_emp_no", this.courierCode);
        JSONArray waybillList = new JSONArray();
        try {
            for (ScanResultItemEntity item : this.scanResultList) {
                if (item != null) {
                    JSONObject waybillItem = new JSONObject();
                    waybillItem.put("tracking_number", item.trackingNumber);
                    waybillItem.put("shipping_name", item.shippingName);
                    waybillItem.put("inter_qry_time_out", item.interQryTimeOut);
                    waybillItem.put("shipping_code", item.shippingCode);
                    List<RuralLabelDtoEntity> labels = item.labelList;

                    if (item.customerInfoList != null && item.customerInfoList.size() > 0) {
                        waybillItem.put("receiver_mobile", item.customerInfoList.get(0).customerMobile);
                        waybillItem.put("receiver_name", item.customerInfoList.get(0).customerName);
                    }

                    JSONArray labelArray = new JSONArray();
                    // A missing label list is sent as an empty one; any other exception stops
                    // building, and the items added so far are still sent.
                    for (RuralLabelDtoEntity label : labels != null ? labels : new ArrayList<RuralLabelDtoEntity>()) {
                        labelArray.put(new JSONObject(JSONFormatUtils.toJson(label)));
                    }

                    waybillItem.put("label_list", labelArray);
                    waybillItem.put("add_list_time", item.addListTime);

                    waybillList.put(waybillItem);
                }
            }
        } catch (Exception e) {
            PLog.e("ScanDeliveryActivity", NullSafeOps.safeExceptionMessage(e));
        }

        // An empty list, or an exception before the first item was added, stops here and resets
        // the seek bar without a request.
        if (waybillList.length() < 1) {
            bottomSheetLayout.resetSeekBar();
            return;
        }

        NullSafeOps.safeMapPut(params, "waybill_list", waybillList);
        // A progress mask covers the screen until the reply; every callback path hides it.
        showMessageWithStyle("", ProgressStyle.BLACK);
        RequestUtil.postJsonMap("/logistics/codelivery/scan_upload/send", null, params, new JsonCallback<ScanUploadResponse>() {
            @Override
            public void onSuccess(int errorCode, ScanUploadResponse response) {
                handleUploadResponse(errorCode, (ScanUploadResponse) response);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                ScanDeliveryActivity.this.hideMask();
                if (bottomSheetLayout != null) {
                    bottomSheetLayout.resetSeekBar();
                }

                PLog.e("ScanDeliveryActivity", "uploadAllScanResult fail:" + msg);
            }

            public void handleUploadResponse(int errorCode, ScanUploadResponse response) {
                super.onSuccess(errorCode, response);
                ScanDeliveryActivity.this.hideMask();
                if (ScanDeliveryActivity.this.isDestroyed()) {
                    return;
                }

                if (response == null) {
                    PLog.e("ScanDeliveryActivity", "uploadAllScanResult null");
                    bottomSheetLayout.resetSeekBar();
                    return;
                }

                RuralGlobalToastUtils.showToast(response, ScanDeliveryActivity.this);
                if (response.result == null) {
                    bottomSheetLayout.resetSeekBar();
                    return;
                }

                // A reply without accepted items resets the seek bar and changes nothing locally;
                // the empty-list toast shows only when the local list is empty.
                if (scanResultList == null || NullSafeOps.safeListSize(scanResultList)== 0 || response.result.successList == null || NullSafeOps.safeListSize(response.result.successList)== 0) {
                    bottomSheetLayout.resetSeekBar();
                    if (NullSafeOps.safeListSize(scanResultList)== 0) {
                        ToastUtil.showInActivity(ScanDeliveryActivity.this, "派件扫描列表为空");
                    }
                    PLog.e("ScanDeliveryActivity", "uploadAllScanResult result empty");
                    return;
                }

                // Images are uploaded only for the waybills the server accepted.
                scanUploadHelper.uploadImages(scanUploadHelper.buildUploadArray(response.result.successList));

                if ((response.result.failList == null || NullSafeOps.safeListSize(response.result.failList)== 0) && waybillList.length() == NullSafeOps.safeListSize(scanResultList)) {
                    // No failures reported and every local item was sent, so the whole local list
                    // is dropped at once without matching item by item.
                    scanResultList.clear();
                } else {
                    // Each accepted entry removes the local item with the same tracking number and
                    // carrier; if several match, the last one in the list is removed.
                    for (Iterator iterator = NullSafeOps.safeListIterator(response.result.successList); iterator.hasNext();) {
                        ScanUploadItemEntity uploadedItem = (ScanUploadItemEntity) iterator.next();
                        if (uploadedItem != null) {
                            ScanResultItemEntity matched = null;
                            for (Iterator iterator1 = NullSafeOps.safeListIterator(scanResultList); iterator1.hasNext();) {
                                ScanResultItemEntity candidate = (ScanResultItemEntity) iterator1.next();
                                if (candidate != null && TextUtils.equals(candidate.trackingNumber, uploadedItem.trackingNumber) && TextUtils.equals(candidate.shippingCode, uploadedItem.shippingCode)) {
                                    matched = candidate;
                                }
                            }

                            if (matched != null) {
                                scanResultList.remove(matched);
                            }
                        }
                    }
                }

                // The reduced list is saved, the sheet shows its success state, and the adapter is
                // refilled.
                ScanResultStore.saveScanResults(ScanCacheManager.ScanType.DELIVERY, scanResultList);
                if (bottomSheetLayout != null) {
                    bottomSheetLayout.onUploadSuccess();
                }

                refreshBottomSheet();
            }
        });
    }

    private void onDeliveryListDismiss(DialogInterface dialog) {
        if (EfixPatchProxy.dispatchOneArg(dialog, this, 1957).intercepted) {
            return;
        }
        // Closing the sender picker resumes recognition.
        this.setOcrStopFlag(false);
    }

    private void onEditManualDismiss(DialogInterface dialog) {
        if (EfixPatchProxy.dispatchOneArg(dialog, this, 1959).intercepted) {
            return;
        }
        // Resumes recognition when the edit dialog closes; setOcrStopFlag keeps camera detection
        // off while the bottom sheet is still expanded.
        this.setOcrStopFlag(false);
    }

    private void onMobileChooseDismiss(ScanResult2 ocrResult, DialogInterface dialog) {
        if (EfixPatchProxy.dispatchTwoArgs(ocrResult, dialog, this, 1962).intercepted) {
            return;
        }
        // Resumes recognition and records when the phone chooser closed, for the frame's timing
        // map.
        this.setOcrStopFlag(false);
        if (ocrResult != null && ocrResult.timings != null) {
            NullSafeOps.safeMapPut(ocrResult.timings,"t_close_floating_prepare", System.currentTimeMillis());
        }
    }

    private void showMultiResultLayer(MultiResultData data, MultiResultLayer layer) {
        if (EfixPatchProxy.dispatchTwoArgs(data, layer, this, 1966).intercepted) {
            return;
        }
        // A view can have only one parent, so the reused layer is removed from its old container
        // before being added again.
        if (layer.getParent() != null) {
            ((ViewGroup) layer.getParent()).removeView(this.multiResultLayer);
        }

        // Camera devices pass the frame's codes so the layer can position its marks.
        if (!AppInfo.isPda() && this.ocrResult != null) {
            this.multiResultLayer.setCameraParams(this.ocrResult.codes);
        }

        this.multiResultLayer.setData(data);
        // Dismissing the layer resumes recognition through onMultiResultDismiss.
        this.multiResultLayer.setDismissCallback(() -> onMultiResultDismiss());
        if (this.contentContainer != null) {
            this.contentContainer.addView(layer);
            layer.setVisibility(View.VISIBLE);
        }
    }

    private void onMultiResultDismiss() {
        if (EfixPatchProxy.dispatchNoArg(this, 1972).intercepted) {
            return;
        }
        // Resumes recognition and stamps t_close_floating_prepare on the current frame's timings.
        this.setOcrStopFlag(false);
        if (this.ocrResult != null && this.ocrResult.timings != null) {
            NullSafeOps.safeMapPut(this.ocrResult.timings, "t_close_floating_prepare", System.currentTimeMillis());
        }
    }

    private void queryDispatcherList(OcrResult ocrItem) {
        if (EfixPatchProxy.dispatchOneArg(ocrItem, this, 1975).intercepted) {
            return;
        }
        // The scanned sender code is resolved by SenderOrgLoader, and its result replaces the
        // station and courier tree.
        this.dispatcherHelper.queryDispatchers(this, ocrItem.codeString, result -> onDispatcherListLoaded(result));
    }

    private void onDispatcherListLoaded(DispatcherListEntity.Result result) {
        if (EfixPatchProxy.dispatchOneArg(result, this, 1976).intercepted) {
            return;
        }
        this.orgInfoList = result.orgInfoList;
        // Unlike send/init, a tree loaded from a scanned code plays the sender voice prompt when
        // the selection changed.
        this.updateSenderInfo(true);
    }

    private void onOcrWaybill(ScanResult2 ocrResult, OcrResult ocrItem) {
        if (EfixPatchProxy.dispatchTwoArgs(ocrResult, ocrItem, this, 1978).intercepted) {
            return;
        }
        // Starting a new waybill discards any unfinished state from the previous one.
        this.resetScanState();

        if (AppInfo.isPda()) {
            this.multiOcrHelper.showForResult(this,this.contentContainer, ocrResult, new ResultCallback() {
                @Override
                public void onResult(int situation, String newCode) {
                    PLog.i("ScanDeliveryActivity", "situation code: " + situation + ", newCode code: " + newCode);
                    // Situation 1 with a code replaces the waybill number; situation 2 returns and
                    // leaves the chooser open; any other value continues with the recognised
                    // number.
                    if (situation == 1 && !TextUtils.isEmpty(newCode)) {
                        ocrItem.waybillCode = newCode;
                    } else if (situation == 2) {
                        return;
                    }

                    multiOcrHelper.dismiss();
                    // No request is made once the sheet adapter reports its limit reached.
                    if (!sheetAdapter.checkLimitReached()) {
                        requestScanResult(ocrItem.waybillCode, ocrResult, false, null, null, null);
                    }

                }
            });
        } else {
            if (!this.sheetAdapter.checkLimitReached()) {
                this.requestScanResult(ocrItem.waybillCode, ocrResult, false, null, null, null);
            }

            // With mobile recognition off, startScanLimit starts the throttle that getResult
            // checks through isScanLimited.
            if (!this.isMobileRecognitionOn()) {
                this.ocrHelper.startScanLimit();
            }

        }
    }

    private void toggleScanSwitch(View v) {
        if (EfixPatchProxy.dispatchOneArg(v, this, 1981).intercepted) {
            return;
        }
        // The new state is saved for DELIVERY and passed to the PDA manager when one is available.
        this.switchState = !this.switchState;
        this.pdaSwitchView.setSelected(this.switchState);
        ScanUtils.setFlag(ScanCacheManager.ScanType.DELIVERY, this.switchState);
        PdaManager pdaManager = PdaManagerProvider.getInstance().getPdaManager();
        if (pdaManager != null) {
            pdaManager.setSwitchState(this.switchState);
        }
    }

    private void onEditViewClick(View v) {
        if (EfixPatchProxy.dispatchOneArg(v, this, 1983).intercepted) {
            return;
        }
        // Manual entry starts from a blank item; scene 1 commits it on submit.
        this.currentItem = new ScanResultItemEntity();
        this.showEditManualDialog(null, 1);
    }

    private static void onCameraSwitch(boolean isOpen) {
        if (EfixPatchProxy.dispatchStatic(isOpen ? (byte) 1 : (byte) 0, 1984).intercepted) {
            return;
        }
        // Static, since it only saves the flag for the DELIVERY scan type.
        ScanUtils.setFlag(ScanCacheManager.ScanType.DELIVERY, isOpen);
    }

    public void showEditManualDialog(ScanResultItemEntity item, int sceneType) {
        if (EfixPatchProxy.dispatchTwoArgs(item, sceneType, this, 1930).intercepted) {
            return;
        }
        // Only one edit dialog is shown at a time; a call while one is showing is ignored.
        if (!isDestroyed() && !this.editDialogHelper.isDialogShowing(this.editManualDialog)) {
            this.setOcrStopFlag(true);
            PLog.i("ScanDeliveryActivity", "showEditManualDialog scene = " + sceneType);
            HashMap<String, Object> params = new HashMap<>();
            NullSafeOps.safeMapPut(params, "action", this.scene);
            NullSafeOps.safeMapPut(params, "courier_code", this.courierCode);
            // invalid_waybill is sent for items marked selected by toast event 2005.
            if (item != null && item.select) {
                NullSafeOps.safeMapPut(params, "invalid_waybill", true);
            }
            this.editManualDialog = new RuralEditManualDialog();
            this.editManualDialog.initData(item, this.scene, sceneType, false, params, null);
            this.editManualDialog.setOnDismissListener(di -> onEditManualDismiss(di));
            this.editManualDialog.setOnSubmitListener(new RuralEditManualDialog.OnSubmitListener() {
                @Override
                public void onSubmit(ScanResultItemEntity entity, int resultScene, boolean mobileModified, boolean nameModified, String text, boolean checked) {
                    // Submitting nothing just closes the dialog.
                    if (entity == null) {
                        ScanDeliveryActivity.this.editManualDialog.dismiss();
                        return;
                    }
                    String trackingNumber = entity.trackingNumber;
                    String shippingCode = entity.shippingCode;
                    String customerMobile;
                    String customerName;
                    if (entity.customerInfoList != null && NullSafeOps.safeListSize(entity.customerInfoList) > 0) {
                        customerMobile = NullSafeOps.safeListGet(entity.customerInfoList, 0).customerMobile;
                        customerName = NullSafeOps.safeListGet(entity.customerInfoList, 0).customerName;
                    } else {
                        customerMobile = null;
                        customerName = null;
                    }
                    // Every submission makes the submitted entity the current item, whatever the
                    // scene.
                    ScanDeliveryActivity.this.currentItem = entity;
                    if (resultScene == 3) {
                        // Replace the edited entry in the scanned list
                        int indexOf = ScanDeliveryActivity.this.scanResultList.indexOf(item);
                        if (indexOf >= 0 && indexOf < NullSafeOps.safeListSize(ScanDeliveryActivity.this.scanResultList)) {
                            ScanDeliveryActivity.this.scanResultList.set(indexOf, ScanDeliveryActivity.this.currentItem);
                            if (ScanDeliveryActivity.this.sheetAdapter != null) {
                                ScanDeliveryActivity.this.sheetAdapter.setItemAt(indexOf, ScanDeliveryActivity.this.currentItem);
                            }
                            ScanResultStore.saveScanResults(ScanCacheManager.ScanType.DELIVERY, ScanDeliveryActivity.this.scanResultList);
                        }
                    } else if (resultScene == 1 && !ScanDeliveryActivity.this.sheetAdapter.checkLimitReached()
                            && !ScanUtils.checkDuplicateScan(ScanDeliveryActivity.this.scanResultList, ScanDeliveryActivity.this.currentItem, ScanDeliveryActivity.this)) {
                        ScanDeliveryActivity.this.commitScanResult();
                    }
                    // Scene 2 resends the waybill as confirmed with the edited values. The dialog
                    // stays open in a loading state until the reply clears it.
                    if (resultScene == 2) {
                        ScanDeliveryActivity.this.modifyMobile = mobileModified;
                        ScanDeliveryActivity.this.modifyName = nameModified;
                        // modifyWp compares against the first-round carrier; e.g. a null original
                        // and an edited carrier "X" give true.
                        ScanDeliveryActivity.this.modifyWp = !TextUtils.equals(entity.shippingCode, ScanDeliveryActivity.this.originalShippingCode);
                        ScanDeliveryActivity.this.requestScanResult(trackingNumber, ScanDeliveryActivity.this.ocrResult, true, customerMobile, shippingCode, customerName);
                        if (ScanDeliveryActivity.this.editManualDialog != null) {
                            ScanDeliveryActivity.this.editManualDialog.setLoading(true);
                        }
                    } else {
                        ScanDeliveryActivity.this.editManualDialog.dismiss();
                    }
                    PLog.i("ScanDeliveryActivity", "showEditManualDialog waybillCode: " + trackingNumber + ", mobile: " + customerMobile
                            + ", scene: " + resultScene + ", name: " + customerName);
                }
            });
            this.editManualDialog.show(getSupportFragmentManager(), "RuralEditManualDialog");
        }
    }

    @Override
    public void getResult(ScanResult2 scanResult) {
        if (EfixPatchProxy.dispatchOneArg(scanResult, this, 1841).intercepted) {
            return;
        }
        // Frames are ignored while the screen is destroyed or recognition is paused; the log line
        // records the pause state.
        if (scanResult != null && scanResult.ocrResult != null && !isDestroyed() && !this.isOcrPaused() && this.ocrEnabled) {
            OcrResult ocrItem = scanResult.ocrResult;
            // Sender codes in the frame are handled before the waybill, so a frame can change the
            // courier and scan a parcel at once.
            this.processQrCode(ocrItem);
            // A waybill is processed only when a courier is set and the scan throttle is not
            // active, and it is handled on the UI thread.
            if (!TextUtils.isEmpty(ocrItem.waybillCode) && !TextUtils.isEmpty(this.courierCode) && !this.ocrHelper.isScanLimited()) {
                runOnUiThread(() -> onOcrWaybill(scanResult, ocrItem));
            }
            return;
        }
        PLog.e("ScanDeliveryActivity", "result is null or activity is destroy " + this.isOcrPaused());
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    @Override
    public void onBackPressed() {
        if (EfixPatchProxy.dispatchNoArg(this, 1955).intercepted) {
            return;
        }
        if (AppInfo.isPda()) {
            // Back first closes the handheld multi-code chooser. If the phone layer is attached it
            // is closed instead of leaving the screen.
            this.multiOcrHelper.dismiss();
        }

        if (this.multiResultLayer != null && this.multiResultLayer.getParent() != null) {
            this.multiResultLayer.dismissLayer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (EfixPatchProxy.dispatchOneArg(view, this, 1926).intercepted) {
            return;
        }
        // Rapid repeated clicks are ignored by ClickThrottle.
        if (!ClickThrottle.isThrottled()) {
            int id = view.getId();
            if (id == R.id.help) {
                // The help page URL joins the station code from ScanUtils with a path carrying the
                // courier code.
                RouteNavigator.getInstance().navigateByUrl(this, ScanUtils.getStationCode() + SafeCalls.formatSafely("/vm/setting/business/collectionInfo?operate_emp_no=%s&is_hide_bar=true", this.courierCode));
            } else if (id == R.id.back) {
                if (isDestroyed()) {
                    return;
                }

                finish();
            } else if (id == R.id.path_container) {
                this.showDeliveryListDialog();
            }

        }
    }

    @Override
    public void onDestroy() {
        if (EfixPatchProxy.dispatchNoArg(this, 1919).intercepted) {
            return;
        }
        super.onDestroy();
        this.editDialogHelper.onDestroy(this.cameraPreView);
        // The recognition save URL is cleared when the screen is destroyed.
        OcrConfig.setSaveUrl(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PatchResult patchResult = EfixPatchProxy.dispatchTwoArgs(keyCode, event, this, 1921);
        if (patchResult.intercepted) {
            return (Boolean) patchResult.result;
        }
        // Handheld scan keys are recorded through editDialogHelper when the scan-key setting is
        // on, before normal key handling.
        if (StationBaseUtils.isScanKeyEnabled()) {
            this.editDialogHelper.recordPdaScan(keyCode);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        if (EfixPatchProxy.dispatchNoArg(this, 1917).intercepted) {
            return;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (EfixPatchProxy.dispatchNoArg(this, 1913).intercepted) {
            return;
        }
        super.onResume();
        // The sender tree is reloaded each time the screen resumes.
        this.loadDispatcherList();
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean hasImageFrame() {
        PatchResult patchResult = EfixPatchProxy.dispatchNoArg(this, 1884);
        if (patchResult.intercepted) {
            return (Boolean) patchResult.result;
        } else {
            // Frames are kept for images only while mobile recognition is on.
            return this.isMobileRecognitionOn();
        }
    }

}
