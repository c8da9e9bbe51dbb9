/*
 * Runs the shelf-move scan screen. Camera OCR results reach getResult, move to the UI thread, and
 * go through handleOcrResult. There a shelf code sets the current shelf, which the server then
 * checks. A waybill code is sent to the ocr_scan endpoint instead, and each item the server
 * accepts is added to the bottom-sheet adapter and saved to the MOVE scan cache on an IO thread.
 * Swiping the seek bar uploads the whole list, drops the items that succeeded and prints their
 * returned data. Two pieces of shared state drive this. scanEnabled is cleared while a dialog or
 * request is pending and set again on dismissal or response. currentShelf and pickCodeRule decide
 * the pick_code_part_list of every request.
 */
package com.valdanor.station.rural_scan_component.move;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorridex.station.OcrResult;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.utils.print.printer.PrinterChannel;
import com.valdanor.station.biztools.utils.print.printer.PrinterManager;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural_scan_component.RuralCameraPreView;
import com.valdanor.station.rural_scan_component.RuralSeekBar;
import com.valdanor.station.rural_scan_component.b.ScanCacheManager;
import com.valdanor.station.rural_scan_component.b.ScanResultStore;
import com.valdanor.station.rural_scan_component.bottomsheet.BottomSheetAdapter;
import com.valdanor.station.rural_scan_component.bottomsheet.RuralScanBottomSheetLayout;
import com.valdanor.station.rural_scan_component.bottomsheet.SheetStateCallback;
import com.valdanor.station.rural_scan_component.common.CommonComponent;
import com.valdanor.station.rural_scan_component.dialog.WaybillChooseDialog;
import com.valdanor.station.rural_scan_component.dialog.WpCodeInputDialog;
import com.valdanor.station.rural_scan_component.entity.PickCodeRule;
import com.valdanor.station.rural_scan_component.entity.PickCodeRuleResponse;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.rural_scan_component.entity.ScanUploadItemEntity;
import com.valdanor.station.rural_scan_component.entity.ShelfCodeEntity;
import com.valdanor.station.rural_scan_component.move.dialog.MoveRuleSelectFragment;
import com.valdanor.station.rural_scan_component.move.dialog.ShelfCodeInputDialog;
import com.valdanor.station.rural_scan_component.move.entity.MoveRepoItemResponse;
import com.valdanor.station.rural_scan_component.move.entity.MoveRepoUploadResponse;
import com.valdanor.station.rural_scan_component.utils.ScanUtils;
import com.valdanor.station.rural_scan_component.utils.ShelfCodeUtil;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own OcrListener, so the camera preview reports recognised results straight to
 * getResult.
 */
public class RuralMoveRepoActivity extends BaseStationActivity implements OcrListener {

    private ViewGroup seekBarContainer;
    private RuralCameraPreView cameraPreView;
    private RuralScanBottomSheetLayout bottomSheetLayout;
    private BottomSheetAdapter<ScanResultItemEntity> adapter;
    private TextView closeButton;
    private TextView titleText;
    private TextView hiddenButton;
    private View shelfCodeView;
    private TextView shelfCodeText;
    private TextView ruleLabelText;
    private TextView ruleValueText;
    private View hiddenView;
    private View wpCodeView;
    private ShelfCodeInputDialog shelfCodeDialog;
    private MoveRuleSelectFragment ruleSelectFragment;
    /**
     * Every shelf change made through the shelf dialog reinstalls a rule built with -1.
     * onRuleChanged labels ruleCode -1 as leaving pick codes unchanged, and isDefault decides
     * whether requests ask the server to generate pick codes.
     */
    private PickCodeRule pickCodeRule;
    /**
     * Starts as an empty shelf. isValid gates manual entry, adding waybills and the final upload.
     * toList supplies the shelf parts sent when no custom rule is chosen.
     */
    private ShelfCodeEntity currentShelf;
    /**
     * Gate checked before any OCR result is handled. It is cleared whenever a dialog or the
     * ocr_scan request is pending, so frames arriving meanwhile are dropped rather than queued.
     */
    private boolean scanEnabled;

    private CommonComponent commonComponent;
    private WpCodeInputDialog wpCodeDialog;
    /**
     * Captured once in initBottomSheet from the Bluetooth device connected at that moment, and
     * sent with the upload only when non-empty.
     */
    private String printerName;
    /**
     * Throttle shared across scans: startScanLimit is called after any non-empty code, and
     * isScanLimited is checked first, so the same label seen in several frames is handled once.
     */
    private ScanUtils scanUtils;

    /**
     * Defaults mean a fresh screen accepts scans but has no shelf, so the first useful scan must
     * be a shelf code.
     */
    public RuralMoveRepoActivity() {
        currentShelf = new ShelfCodeEntity("", "");
        pickCodeRule = new PickCodeRule(-1);
        scanEnabled = true;
        scanUtils = new ScanUtils();
    }

    /**
     * One dialog instance is reused. The listeners and the current shelf are set again on every
     * show so the dialog opens pre-filled, and scanning stays off until it is dismissed.
     */
    private void showShelfCodeDialog() {
        if (shelfCodeDialog == null) {
            shelfCodeDialog = new ShelfCodeInputDialog();
        }
        scanEnabled = false;
        shelfCodeDialog.setOnConfirmListener(this::onShelfCodeConfirmed);
        shelfCodeDialog.setOnDismissListener(this::onShelfDialogDismiss);
        shelfCodeDialog.setCurrentShelf(currentShelf);
        shelfCodeDialog.show(getSupportFragmentManager(), "shelfCodeInputDialog");
    }

    /**
     * Sends the current shelf's parts for a server check. On success with a valid shelf it reveals
     * the centre spacer, shows the shelf as "shelf - level", darkens the placeholder text and
     * switches the camera tip to waybill scanning. A rejected shelf is reset to empty. A transport
     * failure only logs, leaving currentShelf as it was set before the call.
     */
    private void checkShelfCode() {
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.put(params, "pick_code_part_list", currentShelf.toList());
        RequestUtil.postJsonMap("/logistics/codelivery/transfer/shelf_code/check", null, params, new JsonCallback<StationBaseHttpEntity>() {
            public void onResponse(int code, StationBaseHttpEntity body) {
                if (body == null) {
                    return;
                }
                if (body.success) {
                    // A successful check of a shelf that is not valid changes nothing on screen.
                    if (currentShelf.isValid()) {
                        NullSafeOps.setVisibility(hiddenView, View.VISIBLE);
                        String shelf = currentShelf.shelfNum + " - " + currentShelf.levelNum;
                        ToastUtil.showInActivity(asFragmentActivity(), "货架设置成功\n" + shelf);
                        NullSafeOps.setText(shelfCodeText, shelf);
                        shelfCodeText.setTextColor(ColorParser.parseColor("#CC000000"));
                        if (cameraPreView != null) {
                            cameraPreView.setTips("请扫描运单");
                        }
                        // Raises the collapsed sheet from the 92dp set in attachSheet to 148dp
                        // once a shelf is shown.
                        bottomSheetLayout.setBasePeekHeight(ScreenUtil.dip2px(148));
                    }
                } else {
                    // Resetting to an empty entity makes isValid false again, so waybill scans are
                    // refused until another shelf code passes the check.
                    currentShelf = new ShelfCodeEntity("", "");
                    RuralGlobalToastUtils.showToast(body, asFragmentActivity());
                }
            }

            @Override
            public void onFailure(int code, String reason) {
                // The transport failure is only logged here, with no user message.
                super.onFailure(code, reason);
                Logger.e("RuralMoveRepoActivity", "onFailure: " + code + " ; " + reason);
            }

            @Override
            public void onSuccess(int code, StationBaseHttpEntity body) {
                // Forwarding to onResponse runs the shared handling for successful responses.
                onResponse(code, (StationBaseHttpEntity) body);
            }
        });
    }

    /**
     * The shelf dialog's dismissal is the only point that turns scanning back on after
     * showShelfCodeDialog.
     */
    private void onShelfDialogDismiss(DialogInterface dialogInterface) {
        scanEnabled = true;
    }

    /**
     * Confirming a shelf in the dialog also resets the pick-code rule to -1, so a rule chosen for
     * the previous shelf is not sent with the new one.
     */
    private void onShelfCodeConfirmed(ShelfCodeEntity entity) {
        if (entity != null) {
            currentShelf = entity;
            checkShelfCode();
            onRuleChanged(new PickCodeRule(-1));
        }
    }

    private void onWaybillDialogDismiss(DialogInterface dialogInterface) {
        scanEnabled = true;
    }

    /**
     * Called with the waybill the user picked from several candidates. It re-sends ocr_scan with
     * that tracking number and shipping code, reusing the original OCR result for ocr_code.
     */
    private void onWaybillChosen(WaybillChooseDialog dialog, ScanResult2 result, ScanUploadItemEntity entity) {
        dialog.dismiss();
        if (entity != null) {
            uploadOcrScanResult(entity.trackingNumber, entity.shippingCode, result);
        }
    }

    private void onChangeShelfDismiss(DialogInterface dialogInterface) {
        scanEnabled = true;
    }

    /**
     * Used by the change-shelf prompt. Unlike onShelfCodeConfirmed, it keeps the current pick-code
     * rule.
     */
    private boolean onChangeShelfConfirmed(ShelfCodeEntity shelfCode) {
        currentShelf = shelfCode;
        checkShelfCode();
        return true;
    }

    /**
     * Handles a result only while scanning is enabled and not throttled. If the list is empty, a
     * shelf code is parsed: incomplete parts give an error toast, a missing shelf is replaced and
     * checked, and a different shelf prompts a change. A non-empty code without a shelf asks for
     * the shelf first. Otherwise, if the list limit is not reached, the code is uploaded as a
     * waybill. Once items exist, a scanned shelf code skips the first branch and is uploaded like
     * a waybill.
     */
    private void handleOcrResult(ScanResult2 result) {
        String waybillCode = null;
        if (result.ocrResult != null) {
            waybillCode = result.ocrResult.waybillCode;
        }
        //统一限流禁止扫描
        if (scanEnabled && !scanUtils.isScanLimited()) {
            //当扫描到运单号时启动防重扫功能
            if (!TextUtils.isEmpty(waybillCode)) {
                scanUtils.startScanLimit();
            }
            // Requiring an empty list means the shelf cannot change under items already scanned
            // for it.
            if (!TextUtils.isEmpty(waybillCode) && ShelfCodeUtil.isShelfCode(waybillCode) && adapter.getItemCount() == 0) {
                Logger.i("RuralMoveRepoActivity", "getResult shelfCode." + waybillCode);
                ShelfCodeEntity shelfCode = ShelfCodeUtil.parseShelfCode(waybillCode);
                if (TextUtils.isEmpty(shelfCode.shelfNum) || TextUtils.isEmpty(shelfCode.levelNum)) {
                    ToastUtil.showInActivity(this, "货架码错误，请仔细核对");
                } else if (currentShelf.isValid() == false) {
                    currentShelf = shelfCode;
                    checkShelfCode();
                } else if (adapter != null && adapter.getItemCount() == 0) {
                    //未录入快递单号，可以更改货架号
                    if (!ShelfCodeUtil.isSameShelf(currentShelf, shelfCode)) {
                        showChangeShelfDialog(shelfCode);
                    } else {
                        ToastUtil.showInActivity(this, "已设置为当前货架，请勿重复操作");
                    }
                }
            } else if (!TextUtils.isEmpty(waybillCode) && !currentShelf.isValid()) {
                //未设置货架号不能添加运单
                ToastUtil.showInActivity(this, "请先扫描货架码");
            } else if (!adapter.checkLimitReached()) {
                // Scanning stays off until the ocr_scan callback runs, so only one waybill request
                // is in flight at a time.
                scanEnabled = false;
                uploadWaybill(waybillCode, result);
            }

        }
    }

    /**
     * Tapping the code bar's right-hand area opens the pick-code rule list.
     */
    private void onSettingClick(View view) {
        showPickCodeSettings();
    }

    private void onShelfClick(View view) {
        showShelfCodeDialog();
    }

    /**
     * Manual waybill entry needs a valid shelf because its request carries the shelf's parts.
     */
    private void onEditClick(View view) {
        if (currentShelf.isValid()) {
            showWpCodeInput();
        } else {
            ToastUtil.showInActivity(this, "请先扫货架码");
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Sets the close button and title, and hides the spare right button. On PDA devices it
     * switches to black text on a white bar, hides the rule row and shows its shadow divider
     * instead.
     */
    private void initTopBar() {
        closeButton = (TextView) findViewById(R.id.tv_close);
        NullSafeOps.setText(closeButton, "关闭");
        closeButton.setOnClickListener(this::onBackClick);
        titleText = (TextView) findViewById(R.id.tv_title);
        NullSafeOps.setText(titleText, "移库");
        hiddenButton = (TextView) findViewById(R.id.tv_hidden);
        hiddenButton.setVisibility(View.GONE);

        if (AppInfo.isPda()) {
            closeButton.setTextColor(getResources().getColor(R.color.black));
            titleText.setTextColor(getResources().getColor(R.color.black));
            hiddenButton.setTextColor(getResources().getColor(R.color.black));
            findViewById(R.id.ll_title).setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            NullSafeOps.setVisibility(findViewById(R.id.rl_rule), View.GONE);
            NullSafeOps.setVisibility(findViewById(R.id.v_rule_shadow), View.VISIBLE);
        }
    }

    /**
     * Registers this activity as the OCR listener. The tip reflects currentShelf at creation time,
     * which is still the empty shelf unless it was set earlier.
     */
    private void initCameraPreView() {
        cameraPreView = (RuralCameraPreView) findViewById(R.id.layout_camera_preview);
        cameraPreView.setVisibility(View.VISIBLE);
        cameraPreView.getCameraPreView().setGetOcrResultListener(this);
        cameraPreView.setTips(currentShelf.isValid() ? "请扫描运单" : "请扫货架码\n再扫描运单");
        cameraPreView.getEditView().setOnClickListener(this::onEditClick);
    }

    /**
     * Takes a new list of the same items on the calling thread, so later adds or removals in the
     * adapter do not change what the IO task saves. A null list is passed on as null.
     */
    private void saveScanList(final List<ScanResultItemEntity> list) {
        final List<ScanResultItemEntity> copy = list == null ? null : new ArrayList<>(list);
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "save_list", new Runnable() {
            @Override
            public void run() {
                ScanResultStore.saveScanResults(ScanCacheManager.ScanType.MOVE, copy);
            }
        });
    }

    /**
     * Expanded height is 80% of the display: a 2000px display gives 1600px, with a 92dp peek. The
     * adapter is attached right away, while the cached MOVE list loads on an IO thread and is
     * merged on the UI thread later.
     */
    private void initBottomSheet() {
        bottomSheetLayout = (RuralScanBottomSheetLayout) findViewById(R.id.bottom_sheet);

        int expandHeight = (int) (ScreenUtil.getDisplayHeightV2(this) * 0.8);
        bottomSheetLayout.attachSheet(expandHeight, ScreenUtil.dip2px(92), cameraPreView);
        bottomSheetLayout.setTitleBar(createCodeBarView());
        bottomSheetLayout.setTipTexts("已扫描移库", "暂无扫描移库包裹", "移库成功");

        bottomSheetLayout.setSeekBarText("右滑确认移库");

        adapter = new MoveRepoAdapter(this);
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "load_move_list", new Runnable() {
            @Override
            public void run() {
                final List<ScanResultItemEntity> list = ScanResultStore.getScanResults(ScanCacheManager.ScanType.MOVE);

                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "load_move_list_ui", new Runnable() {
                    @Override
                    public void run() {
                        // The cached list is applied only when it is non-empty, replacing the
                        // adapter's contents with cached items first.
                        if (adapter instanceof MoveRepoAdapter) {
                            if (list != null && NullSafeOps.size(list) > 0) {
                                //有本地存储的扫描列表，合并当前列表中已有的条目
                                List<ScanResultItemEntity>  items = adapter.getItems();
                                // Items scanned before the cache finished loading are appended
                                // after the cached ones, so they are not lost.
                                if (NullSafeOps.size(items) > 0) {
                                    list.addAll(items);
                                }

                                ((MoveRepoAdapter) adapter).setItems(list);
                            }
                        }
                    }
                });

            }
        });
        bottomSheetLayout.setAdapter(adapter);
        // Reaching the end of the seek bar starts the batch upload.
        bottomSheetLayout.setSeekBarListener(new RuralSeekBar.ProgressEndListener() {
            @Override
            public void onProgressEnd() {
                uploadScanList();
            }
        });

        // PDA manual entry follows the same shelf rule as the camera edit button.
        bottomSheetLayout.setSheetListener(new SheetStateCallback.PdaManualListener() {
            @Override
            public void onPdaManual() {
                if (currentShelf.isValid()) {
                    showWpCodeInput();
                } else {
                    ToastUtil.showInActivity(RuralMoveRepoActivity.this, "请先扫货架码");
                }
            }
        });

        seekBarContainer = findViewById(R.id.seek_bar_layout);
        seekBarContainer.setVisibility(View.GONE);

        // The swipe-to-confirm bar is shown only while the list has at least one item.
        adapter.setItemNumChangeListener(new BottomSheetAdapter.ItemNumChangeListener() {
            @Override
            public void onItemNumChange(int number) {
                seekBarContainer.setVisibility(number == 0 ? View.GONE : View.VISIBLE);
            }
        });

        // Only the device name is kept; the upload sends it as printer_name when present.
        BluetoothDevice device = PrinterManager.getInstance().connectedDevice;
        if (device != null) {
            printerName = device.getName();
        }
    }

    /**
     * Inflates with the sheet as parent for layout params but without attaching, because
     * setTitleBar adds the view. The centre spacer stays hidden until a shelf check succeeds.
     */
    private View createCodeBarView() {
        View view = LayoutInflater.from(this).inflate(R.layout.rural_move_repo_code_bar, bottomSheetLayout, false);
        shelfCodeView = view.findViewById(R.id.layout_shelf_code);
        shelfCodeView.setOnClickListener(this::onShelfClick);
        shelfCodeText = shelfCodeView.findViewById(R.id.tv_placeholder);

        hiddenView = view.findViewById(R.id.used_for_center);
        NullSafeOps.setVisibility(hiddenView, View.GONE);

        wpCodeView = view.findViewById(R.id.layout_wp_code);
        wpCodeView.setOnClickListener(this::onSettingClick);

        ruleLabelText = view.findViewById(R.id.tv_rule_label);
        ruleValueText = view.findViewById(R.id.tv_rule_value);

        return view;
    }

    /**
     * Shows a loading mask and asks for the rule list for the current shelf. An empty body, result
     * or list stops after hiding the mask and showing any toast. Otherwise each non-null rule is
     * processed, and the selector opens with the current rule passed in. Scanning is disabled
     * until the selector is dismissed.
     */
    private void showPickCodeSettings() {
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.put(params, "pick_code_part_list", currentShelf.toList());
        showMessageWithStyle("", ProgressStyle.BLACK);
        RequestUtil.postJsonMap("/logistics/codelivery/transfer/pick_code/setting/list", null, params, new JsonCallback<PickCodeRuleResponse>() {
            private void onRuleDialogDismiss(DialogInterface dialogInterface) {
                scanEnabled = true;
            }

            private void onRuleSelected(PickCodeRule rule) {
                if (rule == null) {
                    return;
                }
                onRuleChanged(rule);
            }

            public void onResponse(int code, PickCodeRuleResponse body) {
                // Calls the base success handling before hiding the mask, because onSuccess below
                // forwards here instead of to super.
                super.onSuccess(code, body);
                hideMask();

                if (body == null) {
                    return;
                }

                RuralGlobalToastUtils.showToast(body, RuralMoveRepoActivity.this);
                if (body.result == null) {
                    return;
                }

                final List<PickCodeRule> list = body.result.sequenceRuleList;
                if (list == null || NullSafeOps.size(list) == 0) {
                    return;
                }

                for (PickCodeRule item : list) {
                    if (item != null) {
                        // Every non-null rule gets process() called on it before the list goes to
                        // the selector.
                        item.process();
                    }
                }

                // The selector fragment is created once and reused on later opens.
                if (ruleSelectFragment == null) {
                    ruleSelectFragment = new MoveRuleSelectFragment();
                }
                scanEnabled = false;
                ruleSelectFragment.setOnSelectListener(this::onRuleSelected);
                ruleSelectFragment.setOnDismissListener(this::onRuleDialogDismiss);
                ruleSelectFragment.setRules(list, pickCodeRule);
                ruleSelectFragment.show(getSupportFragmentManager(), null);
            }

            @Override
            public void onFailure(int code, String reason) {
                super.onFailure(code, reason);
                hideMask();
            }

            @Override
            public void onSuccess(int code, PickCodeRuleResponse body) {
                onResponse(code, (PickCodeRuleResponse) body);
            }
        });
    }

    /**
     * Disables scanning while the prompt is up. Confirming adopts the scanned shelf and re-runs
     * the server check, and dismissal re-enables scanning.
     */
    private void showChangeShelfDialog(final ShelfCodeEntity shelf) {
        //弹框之后禁止扫码
        scanEnabled = false;
        StandardNormalDialog dialog = new StandardNormalDialog();
        dialog.setContent(null,
                "识别到货架码" + shelf.shelfNum + " - " + shelf.levelNum + "，是否更换当前设置货架",
                "更换", "不更换");
        dialog.setListener(() -> onChangeShelfConfirmed(shelf));
        dialog.setOnDismissListener(this::onChangeShelfDismiss);
        dialog.show(getSupportFragmentManager(), "MoveChangeShelfDialog");
    }

    /**
     * An OCR-read waybill has no shipping code; the empty string keeps shipping_code out of the
     * request.
     */
    private void uploadWaybill(String waybillCode, ScanResult2 result) {
        uploadOcrScanResult(waybillCode, "", result);
    }

    /**
     * Builds the ocr_scan request. With a non-default rule, gen_pick_code is true and the rule's
     * code and part list are sent. Otherwise the shelf's parts are sent. Both callbacks re-enable
     * scanning and hide the mask, and only a successful body with a result is added to the list.
     */
    private void uploadOcrScanResult(String waybillCode, final String shippingCode, final ScanResult2 result) {
        OcrResult ocrResult = result.ocrResult;
        showMessageWithStyle("", ProgressStyle.BLACK);
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.put(params, "action", "transfer");
        NullSafeOps.put(params, "tracking_number", waybillCode);
        if (ocrResult != null) {
            NullSafeOps.put(params, "ocr_code", ocrResult.ocrTexts);
        }
        NullSafeOps.put(params, "recognise_mobile", false);
        // The same flag drives the branch below, so gen_pick_code and the source of
        // pick_code_part_list always agree.
        NullSafeOps.put(params, "gen_pick_code", !pickCodeRule.isDefault());
        if (!pickCodeRule.isDefault()) {
            NullSafeOps.put(params, "sequence_rule", pickCodeRule.ruleCode);
            NullSafeOps.put(params, "pick_code_part_list", pickCodeRule.getPickCodeList());
        } else {
            NullSafeOps.put(params, "pick_code_part_list", currentShelf.toList());
        }
        if (!TextUtils.isEmpty(shippingCode)) {
            NullSafeOps.put(params, "shipping_code", shippingCode);
        }
        RequestUtil.postJsonMap("/logistics/codelivery/action/package/ocr_scan", null, params, new JsonCallback<MoveRepoItemResponse>() {
            @Override
            public void onFailure(int code, String reason) {
                super.onFailure(code, reason);
                scanEnabled = true;
                hideMask();
            }

            @Override
            public void onSuccess(int code, MoveRepoItemResponse body) {
                onResponse(code, (MoveRepoItemResponse) body);
            }

            public void onResponse(int code, MoveRepoItemResponse body) {
                super.onSuccess(code, body);
                scanEnabled = true;
                hideMask();
                if (body == null) {
                    Logger.e("RuralMoveRepoActivity", "prePush body null. waybill code: " + code);
                    return;
                }
                RuralGlobalToastUtils.showToast(body, RuralMoveRepoActivity.this);
                if (body.success && body.result != null) {
                    addScanResult(body.result, result);
                }
            }
        });
    }

    /**
     * Refuses new items once the adapter limit is reached, and ScanUtils rejects duplicates of
     * items already in the list. A response with several waybills opens the chooser, whose pick
     * comes back through uploadOcrScanResult. Otherwise the item is added and the list is saved.
     */
    private void addScanResult(final ScanResultItemEntity item, final ScanResult2 result) {
        if (adapter.checkLimitReached()) {
            //已达到上限不允许添加
            return;
        }

        if (!ScanUtils.checkDuplicateScan(adapter.getItems(), item, this)) {
            if (item.waybillList != null && NullSafeOps.size(item.waybillList) > 0) {
                //返回多运单，显示多运单弹窗
                showWaybillChooser(item.waybillList, result);
            } else if (adapter != null) {
                // Saving after every add keeps the cache in step with the list if the screen is
                // closed before upload.
                adapter.onItemAdded(item);
                saveScanList(adapter.getItems());
            }
        }
    }

    /**
     * Turns each listed item into one JSON object. Receiver name and mobile come only from the
     * first customer entry and are left out when there is none. An exception stops the loop, and
     * the array built so far is returned.
     */
    private JSONArray buildWaybillList() {
        JSONArray waybillList = new JSONArray();
        try {

            final List<ScanResultItemEntity> items = adapter.getItems();
            for (ScanResultItemEntity item : items) {
                JSONObject object = new JSONObject();
                object.put("tracking_number", item.trackingNumber);
                object.put("shipping_name", item.shippingName);
                object.put("shipping_code", item.shippingCode);
                object.put("pick_code", item.pickCode);
                if (item.customerInfoList != null && item.customerInfoList.size() > 0) {
                    object.put("receiver_mobile", item.customerInfoList.get(0).customerMobile);
                    object.put("receiver_name", item.customerInfoList.get(0).customerName);
                }
                waybillList.put(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return waybillList;
    }

    private FragmentActivity asFragmentActivity() {
        return this;
    }

    /**
     * Needs a valid shelf, otherwise it resets the seek bar. The rule-or-shelf choice matches
     * uploadOcrScanResult. The seek bar is reset on every early exit so the user can swipe again.
     */
    private void uploadScanList() {
        if (!currentShelf.isValid()) {
            ToastUtil.showInActivity(this, "请输入货架码");
            bottomSheetLayout.resetSeekBar();
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.put(params, "action", "transfer");
        NullSafeOps.put(params, "waybill_list", buildWaybillList());
        NullSafeOps.put(params, "gen_pick_code", !pickCodeRule.isDefault());
        if (!pickCodeRule.isDefault()) {
            NullSafeOps.put(params, "sequence_rule", pickCodeRule.ruleCode);
            NullSafeOps.put(params, "pick_code_part_list", pickCodeRule.getPickCodeList());
        } else {
            NullSafeOps.put(params, "pick_code_part_list", currentShelf.toList());
        }
        if (!TextUtils.isEmpty(printerName)) {
            NullSafeOps.put(params, "printer_name", printerName);
        }
        showMessageWithStyle("", ProgressStyle.BLACK);
        RequestUtil.postJsonMap("/logistics/codelivery/scan_upload/transfer", null, params, new JsonCallback<MoveRepoUploadResponse>() {

            public void onResponse(int code, MoveRepoUploadResponse body) {
                super.onSuccess(code, body);
                hideMask();

                // After hiding the mask, nothing else is touched if the activity is already
                // destroyed.
                if (RuralMoveRepoActivity.this.isDestroyed()) {
                    return;
                }

                if (body == null) {
                    bottomSheetLayout.resetSeekBar();
                    return;
                }

                RuralGlobalToastUtils.showToastCallback(body, RuralMoveRepoActivity.this, new RuralGlobalToastUtils.ToastCallback() {

                    @Override
                    public void accept(Object button) {
                        handleButton((SuccessToast.Button) button);
                    }

                    public void handleButton(SuccessToast.Button button) {
                        if (button == null) {
                            return;
                        }
                        // A toast button with event_type 1 opens the route given in its schema.
                        if (button.event_type == 1) { // 跳转到详情
                            RouteNavigator route = RouteNavigator.getInstance();
                            route.navigateByUrl(RuralMoveRepoActivity.this, button.schema);
                        }
                    }
                });

                if (body.result == null) {
                    bottomSheetLayout.resetSeekBar();
                    return;
                }

                List<ScanUploadItemEntity> success = body.result.successList;

                List<ScanResultItemEntity> items = adapter.getItems();
                // With no local items or no successes there is nothing to remove or print, so only
                // the seek bar is reset.
                if (items == null || NullSafeOps.size(items) == 0 || success == null || NullSafeOps.size(success) == 0) {
                    bottomSheetLayout.resetSeekBar();
                    return;
                }

                List<ScanUploadItemEntity> failList = body.result.failList;
                // When some failed, only items whose tracking number matches a failure stay. For
                // example, items A, B and C with failList [B] leave just B for another try, and
                // the list is saved after each removal.
                if (failList != null && NullSafeOps.size(failList) != 0) {
                    //部分运单失败
                    bottomSheetLayout.resetSeekBar();

                    for (Iterator<ScanResultItemEntity> iterator = NullSafeOps.iterator(items); iterator.hasNext(); ) {
                        final ScanResultItemEntity item = iterator.next();
                        // Items without a tracking number cannot be matched, so they are never
                        // removed here.
                        if (item == null || TextUtils.isEmpty(item.trackingNumber)) {
                            continue;
                        }
                        boolean contain = true;
                        for (final ScanUploadItemEntity itemEntity : failList) {
                            if (TextUtils.equals(itemEntity.trackingNumber, item.trackingNumber)) {
                                contain = false;
                                break;
                            }
                        }
                        if (contain) {
                            iterator.remove();
                            //在列表中移除成功的运单
                            adapter.removeItem(item);
                            saveScanList(adapter.getItems());
                        }
                    }
                } else {
                    //没有失败的运单，重置列表
                    adapter.onDataChanged();
                    saveScanList(adapter.getItems());
                }
                if (bottomSheetLayout != null) {
                    // Runs for both full and partial success, after the list is updated.
                    bottomSheetLayout.onUploadSuccess();
                }
                printScanList(success);
                // An SMS link in the result opens the follow-up page once the list is updated.
                if (!TextUtils.isEmpty(body.result.smsUrl)) {
                    RouteNavigator route = RouteNavigator.getInstance();
                    route.navigateByUrl(asFragmentActivity(), body.result.smsUrl);
                }
            }

            @Override
            public void onFailure(int code, String reason) {
                super.onFailure(code, reason);
                hideMask();
                bottomSheetLayout.resetSeekBar();
                ToastUtil.showInActivity(RuralMoveRepoActivity.this, reason);
            }

            @Override
            public void onSuccess(int code, MoveRepoUploadResponse body) {
                onResponse(code, (MoveRepoUploadResponse) body);
            }
        });
    }

    /**
     * Skips printing unless the printer socket is connected. On an IO thread it writes each
     * successful item's non-empty printData as hex through one channel, logging the index, pick
     * code and write result per item.
     */
    private void printScanList(final List<ScanUploadItemEntity> success) {
        if (!PrinterSocketManager.getInstance().isConnected()) {
            return;
        }

        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "RuralMoveRepoActivity#print", new Runnable() {
            @Override
            public void run() {
                PrinterChannel channel = PrinterChannel.create(PrinterSocketManager.getInstance().getSocket());

                boolean result;
                for (int i = 0; i < NullSafeOps.size(success); i++) {
                    ScanUploadItemEntity item = NullSafeOps.get(success, i);
                    if (item != null) {
                        if (TextUtils.isEmpty(item.printData)) {
                            continue;
                        }

                        result = channel.writeHex(item.printData);
                        Logger.i("RuralMoveRepoActivity", "print " + i + " pick_code " + item.pickCode + " result " + result);
                    }
                }
            }
        });
    }

    /**
     * Stores the rule, then updates the value text and switches the label between leaving pick
     * codes unchanged (ruleCode -1) and changing them.
     */
    private void onRuleChanged(PickCodeRule rule) {
        Logger.i("RuralMoveRepoActivity", "onCurRuleChanged");
        pickCodeRule = rule;
        if (ruleValueText != null) {
            NullSafeOps.setText(ruleValueText, rule.getRuleString());
        }
        if (ruleLabelText != null) {
            NullSafeOps.setText(ruleLabelText, pickCodeRule.ruleCode == -1 ? "不变更取件码" : "取件码变更为");
        }
    }

    /**
     * Scanning stays off until the chooser is dismissed. A pick dismisses the dialog and
     * re-uploads with the chosen waybill.
     */
    private void showWaybillChooser(final List<ScanUploadItemEntity> waybillList, final ScanResult2 scanResult) {
        Logger.i("RuralMoveRepoActivity", "waybill list size = " + NullSafeOps.size(waybillList) + " , show multi result layer");
        WaybillChooseDialog dialog = new WaybillChooseDialog();
        dialog.setWaybills(waybillList);
        //弹框之后禁止扫码
        scanEnabled = false;
        dialog.setListener(entity -> onWaybillChosen(dialog, scanResult, entity));
        dialog.setOnDismissListener(this::onWaybillDialogDismiss);
        dialog.show(getSupportFragmentManager(), "WaybillChooseDialog");
    }

    /**
     * The order matters: initBottomSheet passes cameraPreView to attachSheet, so the camera view
     * must already be found.
     */
    @Override
    public void initViews() {
        initTopBar();
        initCameraPreView();
        initBottomSheet();

        commonComponent = new CommonComponent(this);
    }

    /**
     * Only non-PDA devices get a translucent status bar, so the camera preview can extend under
     * it.
     */
    public void initStatusBar(int statusHeight) {
        if (!AppInfo.isPda()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Hands the dialog the same action, rule and shelf params as the OCR upload. Scanning is off
     * while it is open and is turned back on in the confirm callback. A confirmed entity goes
     * through addScanResult with no OCR result.
     */
    public void showWpCodeInput() {
        if (wpCodeDialog == null) {
            wpCodeDialog = new WpCodeInputDialog();
        }
        HashMap<String, Object> map = new HashMap<>();
        NullSafeOps.put(map, "action", "transfer");
        NullSafeOps.put(map, "recognise_mobile", false);
        NullSafeOps.put(map, "gen_pick_code", !pickCodeRule.isDefault());
        if (!pickCodeRule.isDefault()) {
            NullSafeOps.put(map, "sequence_rule", pickCodeRule.ruleCode);
            NullSafeOps.put(map, "pick_code_part_list", pickCodeRule.getPickCodeList());
        } else {
            NullSafeOps.put(map, "pick_code_part_list", currentShelf.toList());
        }
        scanEnabled = false;
        wpCodeDialog.setListener(new WpCodeInputDialog.OnConfirmListener() {
            @Override
            public void onConfirm(ScanResultItemEntity entity) {
                scanEnabled = true;
                if (entity != null) {
                    addScanResult(entity, null);
                }
            }
        });
        wpCodeDialog.setParams(map);
        wpCodeDialog.show(getSupportFragmentManager(), "WpCodeInputDialog");
    }

    @Override
    public int getLayoutId() {
        return R.layout.rural_move_repo_layout;
    }

    /**
     * Results are dropped when null or after destruction, then handled on the UI thread because
     * handleOcrResult updates views and shared fields.
     */
    @Override
    public void getResult(final ScanResult2 result) {
        if (result == null || isDestroyed()) {
            Logger.e("RuralMoveRepoActivity", "result is null or activity is destroy");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleOcrResult(result);
            }
        });
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    /**
     * commonComponent is created in initViews and releases its resources together with the camera
     * preview here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        commonComponent.onDestroy(cameraPreView);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
