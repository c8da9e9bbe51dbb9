/*
 * Drives an inventory-check scanning screen. Scan results arrive through getResult or from the
 * manual-entry dialog, are resolved and uploaded to the inventory endpoints, and each accepted
 * item is added to the bottom-sheet list and to the scanResults mirror. A whole-store mode (10)
 * and a shelf mode (20) share this path; in shelf mode a shelf code must be set first and is sent
 * with every upload. Server replies to the init, order-query and re-check calls overwrite the
 * order numbers, counts and mode through updateStats and applyCheckMode. A hold counter in setBusy
 * pauses OCR while dialogs, masks or requests are open, and each hold needs one matching release.
 * scanResults is saved on stop under the site order number and reloaded on the next init when that
 * number matches.
 */
package com.valdanor.station.rural_scan_component.inventory;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorridex.station.OcrResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural_scan_component.RuralCameraPreView;
import com.valdanor.station.rural_scan_component.RuralSeekBar;
import com.valdanor.station.rural_scan_component.bottomsheet.SheetStateCallback;
import com.valdanor.station.rural_scan_component.bottomsheet.RuralScanBottomSheetLayout;
import com.valdanor.station.rural_scan_component.b.ScanCacheManager;
import com.valdanor.station.rural_scan_component.b.ScanResultStore;
import com.valdanor.station.rural_scan_component.dialog.WpCodeInputDialog;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.rural_scan_component.entity.ShelfCodeEntity;
import com.valdanor.station.rural_scan_component.common.CommonComponent;
import com.valdanor.station.rural_scan_component.inventory.callback.ScanItemCallback;
import com.valdanor.station.rural_scan_component.inventory.dialog.CheckModeDialog;
import com.valdanor.station.rural_scan_component.inventory.entity.InvCheckItemResponse;
import com.valdanor.station.rural_scan_component.inventory.entity.InvStatusResponse;
import com.valdanor.station.rural_scan_component.inventory.entity.InvStatusResponse.InvStatusResult;
import com.valdanor.station.rural_scan_component.inventory.entity.SmsSendResponse;
import com.valdanor.station.rural_scan_component.utils.ScanUtils;
import com.valdanor.station.rural_scan_component.utils.ShelfCodeUtil;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.toast.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RuralInventoryCheckActivity extends BaseStationActivity implements OcrListener, ScanItemCallback {
    /**
     * Request code shared by the shelf picker and by the details page opened from
     * openInvckDetails; onActivityResult treats both returns the same way.
     */
    private static final int REQUEST_CODE = 1400;
    private static final String TAG = "RuralInventoryCheckActivity";
    /**
     * Number of outstanding holds on OCR, changed only through setBusy. getResult drops every
     * result while it is non-zero.
     */
    private int busyCount;
    private View detailsView;
    private RuralCameraPreView cameraPreView;
    private RuralScanBottomSheetLayout bottomSheetLayout;
    private InvBottomSheetAdapter resultAdapter;
    private TextView closeButton;
    private TextView subtitleText;
    private TextView titleText;
    private View shelfView;
    private ConstraintLayout shelfInfoLayout;
    /**
     * The three counts last passed to updateStats, in display order; handed to the details page as
     * "num_list".
     */
    private List<String> numList = new ArrayList<>();
    private TextView shelfLabel;
    private View modeView;
    private TextView unstockedText;
    private TextView stockText;
    private TextView stockLabel;
    private TextView remainText;
    private TextView remainLabel;
    private TextView scannedLabel;
    private TextView remainCountText;
    private View reInvckView;
    private TextView reInvckConfirmButton;
    private TextView reInvckCancelButton;

    private CommonComponent scanHelper;
    /**
     * Current check mode. 20 is the shelf-scoped mode and every other value is handled as the
     * whole-store mode; it is replaced by the orderType of each applied server reply.
     */
    private int checkMode = 10;
    /**
     * Site-level order number sent with uploads and finish, and the value cached by onStop to
     * decide later whether saved scans still belong to the current check.
     */
    private String siteOrderSn = "";
    /**
     * Inventory order number opened by openInvckDetails; refreshed by most server replies and
     * cleared by resetCheck.
     */
    private String invckOrderSn = "";
    /**
     * Shelf used in mode 20; two empty strings are its reset value. applyCheckMode copies a valid
     * incoming shelf into this object instead of replacing it.
     */
    private ShelfCodeEntity shelfCode = new ShelfCodeEntity("", "");
    /**
     * Local mirror of the items shown in the sheet, used for duplicate checks, for re-filtering on
     * mode changes and for persistence in onStop.
     */
    private List<ScanResultItemEntity> scanResults = new ArrayList<>();

    /**
     * Posted with a 1000 ms delay by getResult to release the hold it took, so consecutive camera
     * results are handled at least about a second apart.
     */
    private Runnable resetOcrRunnable = new Runnable() {
        @Override
        public void run() {
            setBusy(false);
        }
    };

    @Override
    public void applyStatusBarColor(int i) {
        // The colour argument is ignored; only non-PDA devices get the extra window flag.
        if (!AppInfo.isPda()) {
            getWindow().addFlags(67108864);
        }
    }

    /**
     * Binds the title bar. PDA devices get a different back label, black text on a white bar and a
     * divider in place of the up view.
     */
    private void initTitleViews() {
        closeButton = findViewById(R.id.tv_title_back);
        if (AppInfo.isPda()) {
            NullSafeOps.safeSetText(closeButton, "返回");
        } else {
            NullSafeOps.safeSetText(closeButton, "关闭");
        }
        closeButton.setOnClickListener(this::onBackClick);
        titleText = findViewById(R.id.tv_title_title);
        NullSafeOps.safeSetText(titleText, "盘库");
        subtitleText = findViewById(R.id.tv_title_subtitle);
        subtitleText.setVisibility(View.GONE);
        if (AppInfo.isPda()) {
            closeButton.setTextColor(getResources().getColor(R.color.black));
            titleText.setTextColor(getResources().getColor(R.color.black));
            subtitleText.setTextColor(getResources().getColor(R.color.black));
            findViewById(R.id.cl_title_bar).setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            NullSafeOps.safeSetVisibility(findViewById(R.id.tv_title_up), View.GONE);
            NullSafeOps.safeSetVisibility(findViewById(R.id.v_pda_divider), View.VISIBLE);
        }
    }

    /**
     * Registers this activity as the OCR listener and routes the edit control to onEditClick; on
     * PDA devices the camera preview is hidden.
     */
    private void initCameraView() {
        cameraPreView = findViewById(R.id.camera_scan);
        cameraPreView.getCameraPreView().setGetOcrResultListener(this);
        cameraPreView.setTips("请扫描运单");
        cameraPreView.getEditView().setOnClickListener(this::onEditClick);
        if (AppInfo.isPda()) {
            cameraPreView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the result sheet; it is called from whichever initInvck branch runs, or from the
     * re-check cancel button. Creating the top bar here also fires queryInvOrder with the current
     * checkMode and shelfCode, so those fields must already hold the intended values.
     */
    private void initBottomSheet() {
        bottomSheetLayout = findViewById(R.id.bottom_sheet_layout);
        // Maximum sheet height is 80% of the display, e.g. a 2000 px display gives 1600 px; the
        // collapsed part is 137 dp.
        int deviceHeight = (int) (ScreenUtil.getDisplayHeightV2(this) * 0.8);
        int tickViewHeight = ScreenUtil.dip2px(137);
        bottomSheetLayout.attachSheet(deviceHeight, tickViewHeight, cameraPreView);
        View topBar = createTopBar();
        bottomSheetLayout.setTitleBar(topBar);
        bottomSheetLayout.disableBottomPadding();
        String hint = AppInfo.isPda() ? "请扫描运单" : "暂无数据";
        bottomSheetLayout.setTipTexts("", hint, "");
        resultAdapter = new InvBottomSheetAdapter(this);
        resultAdapter.setActionListener(this);
        bottomSheetLayout.setAdapter(resultAdapter);
        // Sliding the seek bar to its end finishes the current check.
        bottomSheetLayout.setSeekBarListener(new RuralSeekBar.ProgressEndListener() {
            @Override
            public void onProgressEnd() {
                finishInvck();
            }
        });
        // The PDA manual-entry request opens the same dialog as the edit button, but without the
        // shelf check that onEditClick makes.
        bottomSheetLayout.setSheetListener(new SheetStateCallback.PdaManualListener() {
            @Override
            public void onPdaManual() {
                showWpCodeInput();
            }
        });
        bottomSheetLayout.setSeekBarText("右滑结束盘点");
        bottomSheetLayout.setVisibility(View.VISIBLE);
        bottomSheetLayout.setSeekBarVisible(true);
        // On non-PDA devices OCR resumes once the sheet is ready.
        if (!AppInfo.isPda()) {
            if (cameraPreView != null) {
                cameraPreView.getCameraPreView().setOcrStopping(false);
            }
        }
    }

    /**
     * Restores cached scans only when the site order number saved by onStop equals the one the
     * server reports now; otherwise the cache is only logged. The cache is read on an io thread
     * and the list is drawn on the UI thread with the mode and shelf that initInvck restored
     * before calling this.
     */
    private void initScanResult(InvStatusResult status) {
        invckOrderSn = status.orderSn;
        ThreadPool.getInstance().ioTask(ThreadBiz.Subjects, "inventory", new Runnable() {
            @Override
            public void run() {
                String cacheOrderSn = ScanCacheManager.getInventoryCache().getString("invck_order_sn_str");
                if (!TextUtils.isEmpty(cacheOrderSn) && NullSafeOps.safeStringEquals(cacheOrderSn, status.siteOrderSn)) {
                    scanResults = ScanResultStore.getScanResults(ScanCacheManager.ScanType.INVENTORY);
                    ThreadPool.getInstance().uiTask(ThreadBiz.Subjects, "inventory", new Runnable() {
                        @Override
                        public void run() {
                            // Nothing to draw when the cache held no items.
                            if (scanResults == null || scanResults.isEmpty()) {
                                return;
                            }
                            refreshItems(checkMode, shelfCode);
                        }
                    });
                } else {
                    Logger.i(TAG, "initScanResult stop cacheOrderSn：" + cacheOrderSn + " current invckOrderSn： " + status.siteOrderSn);
                }
            }
        });
    }

    /**
     * Inflates the top bar with its mode selector, shelf selector and counts section, which opens
     * the details page. It finishes by querying the current order so the counts and mode get
     * filled in.
     */
    private View createTopBar() {
        View view = LayoutInflater.from(this).inflate(R.layout.rural_inv_check_top_bar, bottomSheetLayout, false);
        modeView = view.findViewById(R.id.top_bar_section1);
        modeView.setOnClickListener(this::onModeClick);
        shelfInfoLayout = view.findViewById(R.id.cl_shelf_info);
        shelfInfoLayout.setVisibility(View.GONE);
        remainCountText = view.findViewById(R.id.tv_remaining_count);
        shelfView = view.findViewById(R.id.top_bar_section2);
        shelfView.setOnClickListener(this::onShelfClick);
        shelfLabel = view.findViewById(R.id.tv_shelf_label);
        detailsView = view.findViewById(R.id.top_bar_section3);
        detailsView.setOnClickListener(this::onDetailsClick);
        unstockedText = view.findViewById(R.id.tv_unstocked);
        scannedLabel = view.findViewById(R.id.tv_scanned_label);
        stockText = view.findViewById(R.id.tv_stock);
        stockLabel = view.findViewById(R.id.tv_stock_label);
        remainText = view.findViewById(R.id.tv_remaining);
        remainLabel = view.findViewById(R.id.tv_remaining_label);
        // On PDA devices the six count texts use size 14 and the three values sit 2 dp from their
        // captions.
        if (AppInfo.isPda()) {
            unstockedText.setTextSize(1, 14);
            scannedLabel.setTextSize(1, 14);
            stockText.setTextSize(1, 14);
            stockLabel.setTextSize(1, 14);
            remainText.setTextSize(1, 14);
            remainLabel.setTextSize(1, 14);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) unstockedText.getLayoutParams();
            layoutParams.leftMargin = ScreenUtil.dip2px(2);

            layoutParams = (ViewGroup.MarginLayoutParams) stockText.getLayoutParams();
            layoutParams.leftMargin = ScreenUtil.dip2px(2);
            layoutParams = (ViewGroup.MarginLayoutParams) remainText.getLayoutParams();
            layoutParams.leftMargin = ScreenUtil.dip2px(2);
        }
        queryInvOrder(checkMode, shelfCode);
        return view;
    }

    /**
     * Writes the three counts to their texts and records them in numList in the same order;
     * callers pass scanNum, outerNum and stockNum. numList is updated even before the top bar
     * exists, so the details page always gets the latest counts.
     */
    private void updateStats(String unstocked, String stock, String remain) {
        if (unstockedText != null && stockText != null && remainText != null) {
            NullSafeOps.safeSetText(unstockedText, unstocked);
            NullSafeOps.safeSetText(stockText, stock);
            NullSafeOps.safeSetText(remainText, remain);
        }
        numList.clear();
        numList.add(unstocked);
        numList.add(stock);
        numList.add(remain);
    }

    /**
     * Switches the count captions between the whole-store wording for mode 10 and the shelf
     * wording for every other mode.
     */
    private void updateStatLabels() {
        String unstocked;
        String remain;
        String scanned;
        if (checkMode == 10) {
            unstocked = "未在库";
            remain = "库存";
            scanned = "已扫";
        } else {
            unstocked = "未在货架";
            remain = "货架库存";
            scanned = "货架已扫";
        }
        NullSafeOps.safeSetText(stockLabel, unstocked);
        NullSafeOps.safeSetText(remainLabel, remain);
        NullSafeOps.safeSetText(scannedLabel, scanned);
    }

    /**
     * Reference-counted OCR pause. A hold increments the count and always stops OCR; a release
     * decrements it and returns early unless the count is back to exactly zero, when OCR resumes
     * unless the sheet is expanded. Example: two dialogs hold (0 to 1 to 2), the first release
     * leaves 1 and returns, the second reaches 0 and resumes OCR.
     */
    private void setBusy(boolean busy) {
        if (busy) {
            busyCount++;
        } else {
            busyCount--;
        }
        if (busyCount != 0 && !busy) {
            return;
        }
        if (cameraPreView != null && cameraPreView.getCameraPreView() != null && bottomSheetLayout != null) {
            cameraPreView.getCameraPreView().setOcrStopping(busy || bottomSheetLayout.isSheetExpanded());
        }
    }

    /**
     * Clears a finished check: order number, visible list and scanResults. The first two counts
     * drop to 0 while the third keeps its shown value; scanResults is cleared only when the sheet
     * exists.
     */
    private void resetCheck() {
        invckOrderSn = "";
        if (resultAdapter != null && bottomSheetLayout != null) {
            resultAdapter.onDataChanged();
            bottomSheetLayout.setSeekBarVisible(true);
            scanResults.clear();
        }
        if (remainText != null) {
            updateStats("0", "0",
                    remainText.getText().toString()
            );
        }
    }

    /**
     * Offers modes 10 and 20, preset with the current mode and shelf. Confirming requeries in the
     * chosen mode; cancelling requeries mode 20 with an empty shelf. OCR stays held until the
     * dialog is dismissed.
     */
    private void showCheckModeDialog() {
        setBusy(true);
        CheckModeDialog dialog = new CheckModeDialog();
        dialog.setAvailableModes(Arrays.asList(10, 20));
        dialog.presetShelfCode(checkMode, shelfCode);
        dialog.setListener(new CheckModeDialog.ModeSelectListener() {
            @Override
            public void onModeConfirmed(int mode, ShelfCodeEntity shelfCode) {
                queryInvOrder(mode, shelfCode);
            }

            @Override
            public void onModeCancelled() {
                queryInvOrder(20, new ShelfCodeEntity("", ""));
            }
        });
        dialog.setOnDismissListener(this::onModeDismissed);
        dialog.show(getSupportFragmentManager(), "CheckModeDialog");
    }

    /**
     * 按盘点模式刷新列表
     */

    private void refreshItems(int mode, ShelfCodeEntity shelf) {
        // Refills the adapter from scanResults. Mode 10 shows every item; any other mode shows
        // only items whose stored shelf string equals shelf.toString(), a string uploadScanItem
        // stamps on items added while a valid shelf was set.
        resultAdapter.onDataChanged();
        bottomSheetLayout.setSeekBarVisible(true);
        if (mode == 10) {
            Iterator iterator = NullSafeOps.safeListIterator(scanResults);
            while (iterator.hasNext()) {
                ScanResultItemEntity resultItem = (ScanResultItemEntity) iterator.next();
                resultAdapter.appendItem(resultItem);
            }
        } else {
            Iterator iterator = NullSafeOps.safeListIterator(scanResults);
            while (iterator.hasNext()) {
                ScanResultItemEntity resultItem = (ScanResultItemEntity) iterator.next();
                if (resultItem != null && shelf != null && TextUtils.equals(resultItem.shelfCodeStr, shelf.toString())) {
                    resultAdapter.appendItem(resultItem);
                }
            }
        }
    }

    /**
     * 数据回来后，赋值给变量
     */

    private void applyCheckMode(int mode, ShelfCodeEntity shelfCode, int shelfNum) {

        // Filtering uses the incoming mode and shelf before checkMode is overwritten, so sameMode
        // still compares the old mode with the new one for updatePeekHeight.
        refreshItems(mode, shelfCode);

        boolean sameMode = checkMode == mode;
        checkMode = mode;

        // Shelf mode: a valid shelf is copied into the current one and shown in the label;
        // otherwise the screen asks for a shelf code, resets the shelf and zeroes all three
        // counts.
        if (mode == 20) {
            if (shelfCode != null && shelfCode.isValid()) {
                this.shelfCode.shelfNum = shelfCode.shelfNum;
                this.shelfCode.levelNum = shelfCode.levelNum;
                if (shelfLabel != null) {
                    String shelfText = "货架 " + shelfCode;
                    NullSafeOps.safeSetText(shelfLabel, shelfText);
                    shelfLabel.setTextColor(0xCC000000);
                }
                if (cameraPreView != null) {
                    cameraPreView.setTips("请扫描运单");
                }
            } else {
                if (cameraPreView != null) {
                    cameraPreView.setTips("请扫货架码\n再扫描运单");
                }
                if (shelfLabel != null) {
                    NullSafeOps.safeSetText(shelfLabel, "未设置货架码");
                    shelfLabel.setTextColor(0xFFFF7300);
                }
                this.shelfCode = new ShelfCodeEntity("", "");
                updateStats("0", "0", "0");
            }

            // In shelf mode the panel shows the remaining count, e.g. shelfNum 5 gives "剩余5个", and
            // the collapsed sheet grows to 193 dp.
            shelfInfoLayout.setVisibility(View.VISIBLE);

            NullSafeOps.safeSetText(remainCountText, SafeCalls.formatSafely("剩余%d个", shelfNum));
            bottomSheetLayout.updatePeekHeight(ScreenUtil.dip2px(193), true, sameMode);
        } else {
            // Any other mode is whole-store: shelf panel hidden, shelf reset and the collapsed
            // height back to 137 dp.
            shelfInfoLayout.setVisibility(View.GONE);
            if (shelfLabel != null) {
                NullSafeOps.safeSetText(shelfLabel, "全库盘点");
                shelfLabel.setTextColor(0xCC000000);
            }
            if (cameraPreView != null) {
                cameraPreView.setTips("请扫描运单");
            }
            this.shelfCode = new ShelfCodeEntity("", "");
            bottomSheetLayout.updatePeekHeight(ScreenUtil.dip2px(137), false, sameMode);
        }
        updateStatLabels();
    }

    /**
     * Asks the server for the current order in the given mode and applies the reply. Mode 20 with
     * a null shelf is refused locally; a non-null but invalid shelf is still sent. The reply's
     * orderType, not the requested mode, becomes the active mode, after the order numbers and
     * counts are stored.
     */
    private void queryInvOrder(int checkMode, ShelfCodeEntity shelfCode) {
        if (checkMode == 20 && shelfCode == null) {
            PLog.i(TAG, "queryInvOrder shelfCode invalid");
            return;
        }

        new InventoryApi().fetchCurrentOrder(checkMode, shelfCode, new JsonCallback<InvStatusResponse>() {
            @Override
            public void onSuccess(int code, InvStatusResponse response) {
                super.onSuccess(code, response);

                if (response == null) {
                    PLog.e(TAG, "queryInvOrder body null. error code: " + code);
                    return;
                }

                // The reply's toast is shown before the success check, so failure messages reach
                // the user too.
                RuralGlobalToastUtils.showToast(response, RuralInventoryCheckActivity.this);

                if (response.result == null || !response.success) {
                    return;
                }

                siteOrderSn = response.result.siteOrderSn;
                invckOrderSn = response.result.orderSn;
                updateStats(
                        String.valueOf(response.result.scanNum),
                        String.valueOf(response.result.outerNum),
                        String.valueOf(response.result.stockNum)
                );
                applyCheckMode(
                        response.result.orderType,
                        new ShelfCodeEntity(response.result.shelfCode, response.result.layerNo),
                        response.result.shelfNum
                );

            }

            @Override
            public void onFailure(int error, String reason) {
                super.onFailure(error, reason);
            }
        });
    }

    /**
     * Asks whether to switch to a newly scanned shelf. The level is appended only when present,
     * e.g. shelf A with level 3 reads "A - 3", with no level just "A". Confirming requeries the
     * current mode with that shelf; OCR is held until dismissal.
     */
    private void showReplaceShelfDialog(ShelfCodeEntity shelf) {
        setBusy(true);
        StandardNormalDialog dialog = new StandardNormalDialog();
        String hasLevel = !TextUtils.isEmpty(shelf.levelNum) ? " - " + shelf.levelNum : "";
        String message = "识别到货架码" + shelf.shelfNum + hasLevel + "，是否更换当前设置货架";
        dialog.setContent(null, message, "更换", "不更换");
        dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
            @Override
            public boolean onConfirm() {
                queryInvOrder(checkMode, shelf);
                return true;
            }
        });
        dialog.setOnDismissListener(this::onSheetDismissed);
        dialog.show(getSupportFragmentManager(), "confirmDeleteDialog");
    }

    /**
     * Posts the site order number to finish the check. The seek bar is reset on both success and
     * failure so it can be slid again.
     */
    private void finishInvck() {
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "site_invck_order_sn", siteOrderSn);
        RequestUtil.postJsonMap("/logistics/codelivery/invck/v2/finish", null, params, new JsonCallback<SmsSendResponse>() {
            @Override
            public void onSuccess(int code, SmsSendResponse response) {
                super.onSuccess(code, response);
                hideMask();
                if (bottomSheetLayout != null) {
                    bottomSheetLayout.resetSeekBar();
                }

                if (response == null) {
                    PLog.e(TAG, "prePush body null. waybill code: " + code);
                    return;
                }

                // A toast of type "10" holds OCR until its button is pressed or it is dismissed;
                // both callbacks release the hold.
                boolean showMask = response.toast != null && TextUtils.equals(response.toast.type, "10");
                if (showMask) {
                    setBusy(true);
                }

                RuralGlobalToastUtils.showGlobalToast(response, RuralInventoryCheckActivity.this, null, new RuralGlobalToastUtils.ToastCallback<SuccessToast.Button>() {
                    @Override
                    public void accept(SuccessToast.Button button) {
                        handleButton(button);
                    }

                    private void handleButton(SuccessToast.Button button) {
                        setBusy(false);
                        if (button == null) {
                            return;
                        }

                        // Button event 1 opens the button's schema and 1001 calls finishInvck
                        // again; other values only release the hold.
                        switch (button.event_type) {
                            case 1:
                                RouteNavigator.getInstance().navigateByUrl(RuralInventoryCheckActivity.this, button.schema);
                                break;
                            case 1001:
                                finishInvck();
                                break;
                        }
                    }

                    @Override
                    public void onDismiss() {
                        setBusy(false);
                    }
                });

                // On failure the toast above is all the user gets; local state is kept.
                if (!response.success) {
                    return;
                }

                ToastUtil.showInActivity(RuralInventoryCheckActivity.this, "当前盘点已完成");

                // Details open on the returned order number, falling back to siteOrderSn; then an
                // SMS page opens when a URL is given, and finally the local check is cleared.
                if (response.result != null && !TextUtils.isEmpty(response.result.invckOrderSn)) {
                    openDetails(response.result.invckOrderSn);
                } else {
                    openDetails(siteOrderSn);
                }

                if (response.result != null && !TextUtils.isEmpty(response.result.smsSendUrl)) {
                    RouteNavigator.getInstance().navigateByUrl(getContext(), response.result.smsSendUrl);
                }

                resetCheck();
            }

            @Override
            public void onFailure(int error, String reason) {
                super.onFailure(error, reason);
                if (bottomSheetLayout != null) {
                    bottomSheetLayout.resetSeekBar();
                }
            }
        });
    }

    /**
     * Reached from the list through onScanItem. The item's stored shelf string is parsed back into
     * shelf and level parts so the server can locate the record. Only a reply carrying a result
     * refreshes the counts and removes the item from both the adapter and scanResults.
     */
    private void deleteScanItem(ScanResultItemEntity item) {
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "invck_type", checkMode);
        if (!TextUtils.isEmpty(item.shelfCodeStr)) {
            List<String> shelfParams = new ArrayList<>();
            ShelfCodeEntity shelfCodeEntity = ShelfCodeUtil.parseShelfCode(item.shelfCodeStr);
            shelfParams.add(shelfCodeEntity.shelfNum);
            shelfParams.add(shelfCodeEntity.levelNum);
            NullSafeOps.safeMapPut(params, "pick_code_part_list", shelfParams);
        }
        NullSafeOps.safeMapPut(params, "shipping_code", item.shippingCode);
        NullSafeOps.safeMapPut(params, "shipping_name", item.shippingName);
        NullSafeOps.safeMapPut(params, "tracking_number", item.trackingNumber);
        RequestUtil.postJsonMap("/logistics/codelivery/invck/v2/del", null, params, new JsonCallback<InvStatusResponse>() {
            @Override
            public void onFailure(int error, String reason) {
                super.onFailure(error, reason);
                ToastUtil.showInActivity(RuralInventoryCheckActivity.this, reason);
            }

            @Override
            public void onSuccess(int code, InvStatusResponse response) {
                super.onSuccess(code, response);

                if (response == null) {
                    PLog.e(TAG, "prePush body null. waybill code: " + code);
                    return;
                }

                boolean showMask = response.toast != null && TextUtils.equals(response.toast.type, "10");
                if (showMask) {
                    setBusy(true);
                }

                RuralGlobalToastUtils.showGlobalToast(response, RuralInventoryCheckActivity.this, null, new RuralGlobalToastUtils.ToastCallback<SuccessToast.Button>() {
                    @Override
                    public void accept(SuccessToast.Button button) {
                        handleButton(button);
                    }

                    private void handleButton(SuccessToast.Button button) {
                        setBusy(false);
                    }

                    @Override
                    public void onDismiss() {
                        setBusy(false);
                    }
                });

                if (response.result == null) {
                    PLog.e(TAG, "response.result is null");
                    return;
                }

                InvStatusResult result = response.result;
                updateStats(result.scanNum + "", result.outerNum + "", result.stockNum + "");

                if (resultAdapter == null || bottomSheetLayout == null) {
                    return;
                }

                resultAdapter.removeEntity(item);
                scanResults.remove(item);
                bottomSheetLayout.setSeekBarVisible(true);
            }
        });
    }

    /**
     * Records one item in the current order; reached from the manual-entry dialog and after
     * uploadOcrCode resolves a code. A null item is ignored.
     */
    private void uploadScanItem(ScanResultItemEntity item) {

        if (item == null) {
            return;
        }

        Map<String, Object> params = new HashMap<>();

        NullSafeOps.safeMapPut(params, "site_invck_order_sn", siteOrderSn);
        NullSafeOps.safeMapPut(params, "shipping_code", item.shippingCode);
        NullSafeOps.safeMapPut(params, "shipping_name", item.shippingName);
        NullSafeOps.safeMapPut(params, "tracking_number", item.trackingNumber);
        NullSafeOps.safeMapPut(params, "invck_type", checkMode);

        // In mode 20 the current shelf and level are sent as a two-element list.
        if (checkMode == 20) {
            List<String> shelfParams = new ArrayList<>();
            shelfParams.add(shelfCode.shelfNum);
            shelfParams.add(shelfCode.levelNum);
            NullSafeOps.safeMapPut(params, "pick_code_part_list", shelfParams);
        }

        RequestUtil.postJsonMap("/logistics/codelivery/invck/v2/upload", null, params, new JsonCallback<InvStatusResponse>() {
            @Override
            public void onFailure(int error, String reason) {
                super.onFailure(error, reason);
                ToastUtil.showInActivity(RuralInventoryCheckActivity.this, reason);
            }

            @Override
            public void onSuccess(int code, InvStatusResponse response) {
                super.onSuccess(code, response);

                if (response == null) {
                    PLog.e(TAG, "prePush body null. waybill code: " + code);
                    return;
                }

                boolean showMask = response.toast != null && TextUtils.equals(response.toast.type, "10");
                if (showMask) {
                    setBusy(true);
                }
                // The global toast is skipped for error code 2058 unless the reply also asks for
                // the type "10" hold, whose release depends on the toast callbacks.
                if (showMask || response.errorCode != 2058) {
                    RuralGlobalToastUtils.showGlobalToast(response, RuralInventoryCheckActivity.this, null, new RuralGlobalToastUtils.ToastCallback<SuccessToast.Button>() {
                        @Override
                        public void accept(SuccessToast.Button button) {
                            handleButton(button);
                        }

                        private void handleButton(SuccessToast.Button button) {
                            setBusy(false);
                            // Event 2003 clears the local check and requeries in the reply's mode
                            // and shelf when a result exists; 2004 opens details for the site
                            // order and clears the check.
                            if (button.event_type == 2003) {
                                InvStatusResult result = response.result;
                                if (result != null) {
                                    resetCheck();
                                    queryInvOrder(result.orderType, new ShelfCodeEntity(result.shelfCode, result.layerNo));
                                }
                            } else if (button.event_type == 2004) {
                                openDetails(siteOrderSn);
                                resetCheck();
                            }
                        }

                        @Override
                        public void onDismiss() {
                            setBusy(false);
                        }
                    });
                }

                if (response.result == null) {
                    PLog.e(TAG, "response.result is null");
                    return;
                }

                InvStatusResult result = response.result;
                updateStats(result.scanNum + "", result.outerNum + "", result.stockNum + "");
                // Counts and the inventory order number follow every reply that carries a result,
                // even when the item itself is not added.
                invckOrderSn = result.orderSn;

                if (resultAdapter != null) {
                    // When the first toast button carries event 2003 or 2004 the item is not
                    // added, since those buttons lead to resetCheck.
                    if (response.toast != null
                            && response.toast.btn_list != null
                            && NullSafeOps.safeListSize(response.toast.btn_list) > 0
                            && NullSafeOps.safeListGet(response.toast.btn_list, 0) != null
                            && (NullSafeOps.safeListGet(response.toast.btn_list, 0).event_type == 2004 || NullSafeOps.safeListGet(response.toast.btn_list, 0).event_type == 2003)) {
                        Logger.i(TAG, "not add item");
                    } else if (!ScanUtils.checkDuplicateScan(scanResults, item, RuralInventoryCheckActivity.this)) {
                        if (checkMode == 20 && shelfCode.isValid()) {
                            item.shelfCodeStr = shelfCode.toString();
                        }
                        resultAdapter.appendItem(item);
                        scanResults.add(item);
                        // The lower-cased shipping code selects the confirmation sound; the player
                        // used depends on the AbUtils switch.
                        if (!TextUtils.isEmpty(item.shippingCode)) {
                            if (AbUtils.isAudioPlayOpt()) {
                                AudioManager2.getInstance().playByName(RuralInventoryCheckActivity.this, item.shippingCode.toLowerCase());
                            } else {
                                StationAudioPlayer.getInstance().playByName(RuralInventoryCheckActivity.this, item.shippingCode.toLowerCase());
                            }
                        }
                    }
                }

                if (cameraPreView != null) {
                    cameraPreView.setTips("请扫描运单");
                }
            }
        });
    }

    /**
     * Loads the screen's starting state. Every failure path still builds the bottom sheet so the
     * screen remains usable.
     */
    private void initInvck() {
        RequestUtil.postJsonMap("/logistics/codelivery/invck/v2/init", null, new HashMap<String, Object>(), new JsonCallback<InvStatusResponse>() {
            @Override
            public void onSuccess(int code, InvStatusResponse response) {
                super.onSuccess(code, response);
                if (response != null) {
                    RuralGlobalToastUtils.showToast(response, RuralInventoryCheckActivity.this);
                }

                if (response == null || response.result == null || !response.success) {
                    PLog.e(TAG, "invTypeInit failed");
                    initBottomSheet();
                    return;
                }

                InvStatusResult result = response.result;
                siteOrderSn = result.siteOrderSn;
                // Scene "LatestInvckDetail" with an order number stops OCR and shows the re-check
                // prompt instead of the sheet; without an order number the sheet is built
                // directly.
                if (TextUtils.equals(result.scene, "LatestInvckDetail")) {
                    if (TextUtils.isEmpty(result.orderSn)) {
                        initBottomSheet();
                    } else {
                        updateStats(String.valueOf(result.scanNum), String.valueOf(result.outerNum), String.valueOf(result.stockNum));
                        cameraPreView.getCameraPreView().setOcrStopping(true);
                        showReInvckPrompt(result);
                    }
                } else {
                    // Any other scene resumes an order: mode and shelf are restored before
                    // initBottomSheet, whose top bar queries with them, and cached scans are then
                    // reloaded.
                    checkMode = result.orderType;
                    shelfCode = new ShelfCodeEntity(result.shelfCode, result.layerNo);
                    initBottomSheet();
                    initScanResult(result);
                    updateStats(String.valueOf(result.scanNum), String.valueOf(result.outerNum), String.valueOf(result.stockNum));
                }
            }

            @Override
            public void onFailure(int error, String reason) {
                super.onFailure(error, reason);
                ToastUtil.showInActivity(RuralInventoryCheckActivity.this, reason);
                initBottomSheet();
            }
        });
    }

    private Context getContext() {
        return this;
    }

    /**
     * Confirm opens details for the previous order. Cancel builds the sheet, hides the prompt and
     * requests a fresh order, applying its numbers, counts and mode the same way queryInvOrder
     * does.
     */
    private void showReInvckPrompt(InvStatusResult status) {
        NullSafeOps.safeSetVisibility(reInvckView, View.VISIBLE);
        reInvckConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetails(status.orderSn);
            }
        });
        reInvckCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initBottomSheet();
                NullSafeOps.safeSetVisibility(reInvckView, View.GONE);
                new InventoryApi().fetchReInvck(new JsonCallback<InvStatusResponse>() {
                    @Override
                    public void onSuccess(int code, InvStatusResponse response) {
                        super.onSuccess(code, response);
                        hideMask();

                        if (response == null) {
                            PLog.e(TAG, "reInvck body null. invckOrderSn: " + status.orderSn);
                            return;
                        }

                        RuralGlobalToastUtils.showToast(response, RuralInventoryCheckActivity.this);

                        if (response.result == null || !response.success) {
                            PLog.e(TAG, "reInvck result null. invckOrderSn: " + status.orderSn);
                            return;
                        }

                        invckOrderSn = response.result.orderSn;
                        siteOrderSn = response.result.siteOrderSn;
                        updateStats(String.valueOf(response.result.scanNum), String.valueOf(response.result.outerNum), String.valueOf(response.result.stockNum));
                        applyCheckMode(
                                response.result.orderType,
                                new ShelfCodeEntity(response.result.shelfCode, response.result.layerNo),
                                response.result.shelfNum
                        );
                    }

                    @Override
                    public void onFailure(int error, String reason) {
                        hideMask();
                        super.onFailure(error, reason);
                    }
                });
            }
        });
    }

    /**
     * Opens the details page for the given order, always with check_mode 10 and show_bottom set,
     * and unlike openInvckDetails expects no result. The shelf is attached only in mode 20.
     */
    private void openDetails(String checkNum) {
        Bundle bundle = new Bundle();
        bundle.putInt("check_mode", 10);
        bundle.putBoolean("show_bottom", true);
        bundle.putString("invck_order_sn", checkNum);
        // The cast works because numList is created as an ArrayList.
        bundle.putSerializable("num_list", (Serializable) numList);
        if (checkMode == 20) {
            bundle.putParcelable("shelf_code", shelfCode);
        }
        Router.build("rural_inventory_details").with(bundle).go(getContext());
    }

    /**
     * Resolves an OCR read into an item on the server, sending the raw OCR texts when present and
     * the shelf parts in mode 20. OCR is held during the request and released on both outcomes; a
     * returned item goes on to uploadScanItem.
     */
    private void uploadOcrCode(String waybillCode, ScanResult2 result) {
        OcrResult ocrResult = result.ocrResult;
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "action", "inventory_check");
        NullSafeOps.safeMapPut(params, "tracking_number", waybillCode);
        if (ocrResult != null) {
            NullSafeOps.safeMapPut(params, "ocr_code", ocrResult.ocrTexts);
        }
        if (checkMode == 20) {
            List<String> shelfParams = new ArrayList<>();
            shelfParams.add(shelfCode.shelfNum);
            shelfParams.add(shelfCode.levelNum);
            NullSafeOps.safeMapPut(params, "pick_code_part_list", shelfParams);
        }
        setBusy(true);
        RequestUtil.postJsonMap("/logistics/codelivery/action/package/ocr_scan", null, params, new JsonCallback<InvCheckItemResponse>() {
            @Override
            public void onSuccess(int code, InvCheckItemResponse response) {
                super.onSuccess(code, response);
                // The request hold is released first, so a type "10" toast takes a fresh hold of
                // its own.
                setBusy(false);

                if (response == null) {
                    PLog.e(TAG, "prePush body null. waybill code: " + code);
                    return;
                }

                boolean showMask = response.toast != null && TextUtils.equals(response.toast.type, "10");
                if (showMask) {
                    setBusy(true);
                }

                RuralGlobalToastUtils.showGlobalToast(response, RuralInventoryCheckActivity.this, null, new RuralGlobalToastUtils.ToastCallback<SuccessToast.Button>() {
                    @Override
                    public void accept(SuccessToast.Button button) {
                        handleButton(button);
                    }

                    private void handleButton(SuccessToast.Button button) {
                        setBusy(false);
                    }

                    @Override
                    public void onDismiss() {
                        setBusy(false);
                    }
                });

                if (response.result == null) {
                    PLog.e(TAG, "response.result is null");
                    return;
                }
                uploadScanItem(response.result);
            }

            @Override
            public void onFailure(int error, String reason) {
                super.onFailure(error, reason);
                setBusy(false);

                ToastUtil.showInActivity(RuralInventoryCheckActivity.this, reason);
            }
        });
    }

    /**
     * Each dismiss handler releases the hold taken when its dialog opened.
     */
    private void onSheetDismissed(DialogInterface dialog) {
        setBusy(false);
    }

    private void onInputDismissed(DialogInterface dialog) {
        setBusy(false);
    }

    private void onModeDismissed(DialogInterface dialog) {
        setBusy(false);
    }

    /**
     * Routes one OCR read. In mode 20 a shelf code sets the shelf when none is set, offers a
     * replacement when it differs, or is rejected when it matches. Any other non-empty code in
     * mode 20 without a shelf is refused. Everything else, including shelf codes in mode 10 and
     * empty reads, goes to uploadOcrCode.
     */
    private void handleOcrResult(ScanResult2 result) {
        String waybillCode = result.ocrResult != null ? result.ocrResult.waybillCode : null;
        if (!TextUtils.isEmpty(waybillCode) && ShelfCodeUtil.isShelfCode(waybillCode) && checkMode == 20) {
            PLog.i(TAG, "getResult shelfCode." + waybillCode);
            ShelfCodeEntity shelfCodeEntity = ShelfCodeUtil.parseShelfCode(waybillCode);
            if (!shelfCode.isValid()) {
                queryInvOrder(checkMode, shelfCodeEntity);
            } else {
                if (resultAdapter != null) {
                    if (!ShelfCodeUtil.isSameShelf(shelfCode, shelfCodeEntity)) {
                        showReplaceShelfDialog(shelfCodeEntity);
                    } else {
                        ToastUtil.showInActivity(this, "已设置为当前货架，请勿重复操作");
                    }
                }
            }
        } else if (!TextUtils.isEmpty(waybillCode) && checkMode == 20 && !shelfCode.isValid()) {
            ToastUtil.showInActivity(this, "请先扫描货架码");
        } else {
            uploadOcrCode(waybillCode, result);
        }
    }

    private void onDetailsClick(View view) {
        openInvckDetails();
    }

    /**
     * Opens the shelf picker for this site order; the chosen shelf comes back through
     * onActivityResult.
     */
    private void onShelfClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("site_order_sn", siteOrderSn);
        Router.build("rural_inventory_shelf").with(bundle).requestCode(REQUEST_CODE).go(this);
    }

    private void onModeClick(View view) {
        showCheckModeDialog();
    }

    /**
     * Manual entry is blocked in mode 20 until a shelf is set.
     */
    private void onEditClick(View view) {
        if (checkMode == 20 && !shelfCode.isValid()) {
            ToastUtil.showInActivity(this, "请先扫货架码");
        } else {
            showWpCodeInput();
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * The camera and re-check prompt views are bound before initInvck, whose reply uses them.
     */
    @Override
    public void initViews() {
        initTitleViews();
        initCameraView();
        reInvckView = findViewById(R.id.layout_re_invck);
        reInvckConfirmButton = findViewById(R.id.tv_re_invck_confirm);
        reInvckCancelButton = findViewById(R.id.tv_re_invck_cancel);

        initInvck();

        scanHelper = new CommonComponent(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.rural_inventory_check_layout;
    }

    public boolean useDefaultStyle() {
        return false;
    }

    /**
     * Every result is handled on the UI thread and dropped while any hold is active or once the
     * activity is destroyed.
     */
    @Override
    public void getResult(ScanResult2 result) {
        if (result != null && !isDestroyed()) {
            runOnUiThread(() -> {
                // The hold counter is only read and changed on the UI thread.
                if (busyCount != 0 || isDestroyed()) {
                    return;
                }
                // On non-PDA devices each accepted result holds OCR for one second through
                // resetOcrRunnable.
                if (!AppInfo.isPda()) {
                    setBusy(true);
                    ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "RuralInventoryCheckActivity#getResult", resetOcrRunnable, 1000L);
                }
                handleOcrResult(result);
            });
        } else {
            PLog.e(TAG, "result is null or activity is destroy");
        }
    }

    /**
     * Opens details for the inventory order in the current mode and requests a result back.
     */
    public void openInvckDetails() {
        Bundle bundle = new Bundle();
        bundle.putInt("check_mode", checkMode);
        bundle.putString("invck_order_sn", invckOrderSn);
        bundle.putSerializable("num_list", (Serializable) numList);
        if (checkMode == 20) {
            bundle.putParcelable("shelf_code", shelfCode);
        }
        Router.build("rural_inventory_details").with(bundle).requestCode(REQUEST_CODE).go(this);
    }

    /**
     * Removal requested from the list is sent to the server first; the row goes only after
     * success.
     */
    @Override
    public void onScanItem(ScanResultItemEntity item) {
        deleteScanItem(item);
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    /**
     * Manual waybill entry. A confirmed entity skips uploadOcrCode and goes straight to
     * uploadScanItem; OCR is held until the dialog is dismissed.
     */
    public void showWpCodeInput() {
        setBusy(true);
        WpCodeInputDialog wpCodeDialog = new WpCodeInputDialog();
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "action", "inventory_check");
        wpCodeDialog.setListener(new WpCodeInputDialog.OnConfirmListener() {
            @Override
            public void onConfirm(ScanResultItemEntity entity) {
                uploadScanItem(entity);
            }
        });
        wpCodeDialog.setParams(params);
        wpCodeDialog.setOnDismissListener(this::onInputDismissed);
        wpCodeDialog.show(getSupportFragmentManager(), "WpCodeInputDialog");
    }

    /**
     * When the shelf picker or the details page returns OK with data, the order is requeried in
     * the current mode with the returned shelf, or with the current shelf when none was returned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            if (data != null && !isDestroyed()) {
                ShelfCodeEntity shelfCode = data.getParcelableExtra("jump_shelf_code");
                if (shelfCode != null) {
                    PLog.i(TAG, "onActivityResult." + shelfCode);
                    queryInvOrder(checkMode, shelfCode);
                } else {
                    queryInvOrder(checkMode, this.shelfCode);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the camera preview to the helper created in initViews.
        scanHelper.onDestroy(cameraPreView);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves siteOrderSn and scanResults for initScanResult to restore; skipped when no site order
     * is known or the sheet was never built.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (!TextUtils.isEmpty(siteOrderSn)) {
            if (resultAdapter != null) {
                ScanCacheManager.getInventoryCache().putString("invck_order_sn_str", siteOrderSn);
                ScanResultStore.saveScanResults(ScanCacheManager.ScanType.INVENTORY, scanResults);
            }
        }
    }
}
