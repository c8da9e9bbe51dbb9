/*
 * Runs a stock-count screen in one of two modes. In shelf mode a scanned or typed shelf code
 * fetches that shelf's counts and enables the polling and submit actions. In whole-stock mode each
 * scanned or typed waybill is checked against the server, and the result is shown and played as
 * audio. Input arrives through the camera OCR callback getResult, the input box's editor action,
 * or clicks, and each path reads the input box text and branches on shelfCountMode. Every handler
 * uses the view fields that bindViews fills, so bindViews (called from createContentView) runs
 * before initListeners (called from onViewCreated).
 */
package com.valdanor.station.inventory;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.R;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.CommonBoolEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.functional.KeyListenerBinder;
import com.valdanor.station.inventory.api.InventoryApi;
import com.valdanor.station.inventory.entity.CheckPackageResponse;
import com.valdanor.station.inventory.entity.InventoryAgainResponse;
import com.valdanor.station.inventory.entity.ShelfInfoResponse;
import com.valdanor.station.inventory.entity.UncountedResponse;
import com.valdanor.station.inventory.shelfs.ShelfListFragment;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.scan_component.activity.ScannerFragment;
import com.valdanor.station.scan_component.util.ScanUtil;
import com.valdanor.station.scan_component.util.SettingUpdater;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A scanner fragment that is also the click listener for its own views; shelfCountMode can be set
 * through setInventoryMode before the view exists, and initListeners then builds the matching
 * layout.
 */
public class InventoryMainFragment extends ScannerFragment implements View.OnClickListener {
    private static final String TAG = "InventoryMainFragment";
    /**
     * Set in bindViews from the inflated content view.
     */
    private Context context;
    private LinearLayout backLayout;
    private TextView titleText;
    private TextView modeTitleText;
    private FrameLayout settingsLayout;
    private TextView uncountedShelfText; //待盘货点货架数量
    private TextView uncountedPackageText; //待盘货点运单数量
    private View shelfListView;
    private View packageListView;
    private EditTextWithDelete inputEdit;
    /**
     * True means shelf counting and false means whole-stock counting; it defaults to false, and
     * every input path branches on it.
     */
    private boolean shelfCountMode;
    private ConstraintLayout shelfInfoLayout;
    private TextView shelfNumberText; //货架号
    private TextView shelfStatusText; //货架状态
    private TextView packageCountText; //运单数量（所有）
    private TextView freshCountText; //当日上货数量
    private TextView stayCountText; //滞留运单数量
    private TextView pollingButton; //轮询盘货（按钮）
    private TextView submitButton; //提货（按钮）
    /**
     * On non-PDA devices it is looked up again after the camera layout is inflated; the code
     * null-checks it before most uses.
     */
    private CameraPreView cameraPreView;
    private LinearLayout cameraContainer;
    /**
     * Hidden at bind time and shown only after a whole-stock scan while more than one waybill is
     * uncounted; a reset hides it again.
     */
    private TextView clearButton; //运单识别界面的“重置”，
    private TextView recountButton; //货架盘点界面下点击“重新盘点”
    private ConstraintLayout packageInfoLayout; //运单盘点后的展示信息
    private LinearLayout shelfModeLayout; //货架盘点模式下未触发键盘前的UI
    private ConstraintLayout shelfModeHeader; //货架盘点模式下显示相机的header，包括本日已盘点、本日待盘点数量
    private ConstraintLayout packageModeLayout; //全库盘点模式下展示背景图、按钮的ui
    /**
     * Shows the uncounted waybill count, and handlePackageOcrResult parses this text back into a
     * number.
     */
    private TextView uncountedPackageButtonText; //全库盘点模式下按钮的运单数
    //运单盘点后的运单相关信息：
    private View statusBackgroundView;
    private ImageView statusIcon;
    private TextView resultStatusText;
    private TextView packageNameText;
    private TextView mobileText; //收件电话
    private TextView pickupCodeText;
    private TextView packageShelfText;
    private TextView stayDaysText; //滞留天数

    /**
     * Looks up every view into the fields, then sets up the camera only on non-PDA devices, with
     * this fragment receiving OCR results.
     */
    private void bindViews(final View contentView) {
        context = contentView.getContext();
        backLayout = (LinearLayout) contentView.findViewById(R.id.station_content_area_left);
        titleText = (TextView) contentView.findViewById(R.id.station_content_area_title);
        uncountedShelfText = (TextView) contentView.findViewById(R.id.tv_uncounted_shelf_num); //待盘货点货架数量
        uncountedPackageText = (TextView) contentView.findViewById(R.id.tv_uncounted_package_num); //待盘货点运单数量
        shelfListView = contentView.findViewById(R.id.view_shelf_list);
        packageListView = contentView.findViewById(R.id.view_package_list);
        inputEdit = contentView.findViewById(R.id.et_pre_input);
        shelfInfoLayout = contentView.findViewById(R.id.cl_shelf_info);
        shelfNumberText = contentView.findViewById(R.id.tv_shelf_num);
        shelfStatusText = contentView.findViewById(R.id.tv_shelf_inventory_status);
        packageCountText = contentView.findViewById(R.id.tv_tab_package_num);
        freshCountText = contentView.findViewById(R.id.tv_counted_package_num);
        stayCountText = contentView.findViewById(R.id.tv_stay_package_num);
        pollingButton = contentView.findViewById(R.id.btn_polling_inventory);
        submitButton = contentView.findViewById(R.id.btn_submit_inventory);
        cameraContainer = contentView.findViewById(R.id.ll_camera_container);
        cameraPreView = contentView.findViewById(R.id.cp_preview);
        recountButton = contentView.findViewById(R.id.btn_recount);
        packageInfoLayout = contentView.findViewById(R.id.cl_recognize_layout);
        shelfModeLayout = contentView.findViewById(R.id.ll_shelf_mode_container);
        shelfModeHeader = contentView.findViewById(R.id.shelf_mode_header);
        packageModeLayout = contentView.findViewById(R.id.package_mode_container);
        uncountedPackageButtonText = contentView.findViewById(R.id.btn_inventory_package_list_new);
        settingsLayout = contentView.findViewById(R.id.fl_station_settings);
        modeTitleText = contentView.findViewById(R.id.station_content_area_text);
        statusBackgroundView = contentView.findViewById(R.id.cl_package_shelf_info);
        statusIcon = contentView.findViewById(R.id.iv_success_status_icon);
        resultStatusText = contentView.findViewById(R.id.tv_package_shelf_success_text);
        packageNameText = contentView.findViewById(R.id.tv_waybill_name);
        mobileText = contentView.findViewById(R.id.tv_waybill_mobile_num);
        pickupCodeText = contentView.findViewById(R.id.tv_waybill_pickup_code);
        packageShelfText = contentView.findViewById(R.id.tv_waybill_shelf_num);
        stayDaysText = contentView.findViewById(R.id.tv_stay_days);
        clearButton = contentView.findViewById(R.id.btn_clear_all);
        // findViewById returns null when the layout has no such id, so the reset button is handled
        // as optional here and in initListeners.
        if (clearButton != null) {
            clearButton.setVisibility(View.GONE);
        }

        // PDA devices get no camera preview, so their results arrive through getResult without a
        // preview to show them.
        if (AppInfo.isPda()) {
            cameraContainer.setVisibility(View.GONE);
        } else {
            cameraContainer.setVisibility(View.VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View camerView = inflater.inflate(R.layout.camera_preview, null);
            cameraContainer.addView(camerView);
            // The preview is looked up again because the camera layout was only just added to the
            // container, after the first lookup.
            cameraPreView = (CameraPreView) contentView.findViewById(R.id.cp_preview);
            cameraPreView.setVisibility(View.VISIBLE);
            cameraPreView.setGetOcrResultListener(this);
            cameraPreView.setHasSaveBitmap(true);
            cameraPreView.setKeepLight(true);
            cameraPreView.setUseCapture(true);
            // The torch starts in the state that ScanUtil keeps; onClick stores the current torch
            // state there before leaving this screen.
            boolean enabled = ScanUtil.isEnabled();
            cameraPreView.setOpenLight(enabled);
        }
    }

    /**
     * Shows the back button and title, routes clicks to onClick, attaches the text watcher and key
     * binding, then builds the layout for the current mode.
     */
    private void initListeners() {
        backLayout.setVisibility(View.VISIBLE);
        backLayout.setOnClickListener(this);
        titleText.setVisibility(View.VISIBLE);
        NullSafeOps.safeSetText(titleText, "库存盘点");
        packageListView.setOnClickListener(this);
        shelfListView.setOnClickListener(this);
        pollingButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        packageModeLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        recountButton.setOnClickListener(this); //(货架盘点模式)点击“重新盘点”按钮
        if (clearButton != null) { //(全库盘点模式) 点击“重置”
            // Reset goes to its own handler rather than through onClick.
            clearButton.setOnClickListener(this::onResetClick);
        }

        inputEdit.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Text can change after the fragment is detached, for example from a delayed
                // reset, so views are touched only while attached.
                if (!isAdded()) {
                    return;
                }
                String contentStr = s.toString();
                // In whole-stock mode, emptying the box also hides the last waybill result, so a
                // reset or a cleared box removes stale details; shelf details are left as they
                // are.
                if (!shelfCountMode && TextUtils.isEmpty(contentStr)) {
                    packageInfoLayout.setVisibility(View.GONE);
                }
            }
        });
        // Editor actions on the inner EditText go to onEditorAction, which starts the query for
        // the current mode.
        KeyListenerBinder.bind(inputEdit.getEditText(), this::onEditorAction);
        // switchMode's parameter means whole-stock mode, so the flag is inverted: with the default
        // shelfCountMode false it receives true and shows the whole-stock layout.
        switchMode(!shelfCountMode);
    }

    //通过输入框输出货架编号查询货架信息
    private void handleShelfInput() {
        // With no shelf code there is nothing to act on, so the shelf panel is hidden and both
        // action buttons are disabled.
        if (TextUtils.isEmpty(inputEdit.getCurrentText())) {
            shelfInfoLayout.setVisibility(View.GONE);
            setButtonsEnabled(false);
        } else {
            // Restores the normal text colour before the lookup.
            inputEdit.setTextColor(getResources().getColor(R.color.station_black_80));
            queryShelfInfo();
        }
    }

    //盘点模式的切换 [布尔值：uncountedMode]
    private void switchMode(boolean uncountedMode) {
        // True shows the whole-stock layout and waybill hint; false shows the shelf header, the
        // shelf hint and the shelf-mode container.
        if (uncountedMode) { //待盘点模式
            shelfModeHeader.setVisibility(View.GONE);
            packageModeLayout.setVisibility(View.VISIBLE);
            inputEdit.setHint("手动输入运单号");
            NullSafeOps.safeSetText(modeTitleText, "全库盘点");
            shelfModeLayout.setVisibility(View.GONE);
        } else { //货架盘点模式
            shelfModeHeader.setVisibility(View.VISIBLE);
            packageModeLayout.setVisibility(View.GONE);
            inputEdit.setHint("手动输入货架码");
            NullSafeOps.safeSetText(modeTitleText, "货架盘点");
            shelfModeLayout.setVisibility(View.VISIBLE);
        }
        // Only non-PDA devices have a preview. The rescan control shows only in shelf mode, and an
        // OCR that stopped after an earlier hit is restarted so the new mode can scan straight
        // away.
        if (!AppInfo.isPda()) {
            if (null != cameraPreView) {
                cameraPreView.setRescanVisible(!uncountedMode);
                if (cameraPreView.getTitleView() != null) {
                    NullSafeOps.safeSetText(cameraPreView.getTitleView(), uncountedMode ? "请扫描运单号" : "请扫描货架码");
                }
                if (cameraPreView.getOcrStopping()) {
                    cameraPreView.rescan();
                }
            }
        }
        // Clears both result panels and the input so nothing from the previous mode stays on
        // screen.
        shelfInfoLayout.setVisibility(View.GONE);
        packageInfoLayout.setVisibility(View.GONE);
        inputEdit.setText("");
    }

    //全库盘点模式-查询运单id相关的运单信息
    private void queryPackageInfo() {
        // Reads the waybill from the box, so callers must put the code there first, as the OCR
        // handlers do.
        String waybillCode = inputEdit.getCurrentText();
        if (TextUtils.isEmpty(waybillCode)) {
            return;
        }
        PLog.i(TAG, "queryPackageInfo waybillCode, " + waybillCode);
        InventoryApi.checkWaybill(waybillCode, new JsonCallback<CheckPackageResponse>() {
            @Override
            public void onSuccess(int code, CheckPackageResponse msg) {
                onCheckPackageResult(code, (CheckPackageResponse) msg);
            }

            // Shows the response toast. On success with a result, it shows the waybill details,
            // plays audio, and marks status 1 green or anything else red. Every other outcome,
            // including a null response, ends by hiding the details panel.
            public void onCheckPackageResult(int code, CheckPackageResponse msg) {
                super.onSuccess(code, msg);
                if (!isAdded()) {
                    return;
                }
                if (msg != null) {
                    // 弹出提示toast
                    GlobalToastUtils.show(msg, getActivity());

                    if (msg.success && msg.result != null) {
                        final CheckPackageResponse.CheckPackageResult checkResult = msg.result;
                        // The audio name is the lowercased wpCode; as with every sound on this
                        // screen, the player used depends on the AbUtils audio flag.
                        if (!TextUtils.isEmpty(checkResult.wpCode)) {
                            if (AbUtils.isAudioPlayOptEnabled()) {
                                AudioManager2.getInstance().playByName(getActivity(), checkResult.wpCode.toLowerCase());
                            } else {
                                StationAudioPlayer.getInstance().playByName(getActivity(), checkResult.wpCode.toLowerCase());
                            }
                        }
                        packageInfoLayout.setVisibility(View.VISIBLE);
                        NullSafeOps.safeSetText(mobileText, checkResult.mobile);
                        NullSafeOps.safeSetText(packageNameText, checkResult.wpName);
                        NullSafeOps.safeSetText(packageShelfText, checkResult.shelfNumber);
                        // A non-empty stayDays gets "天" appended, so "3" shows as "3天"; an empty
                        // value clears the field instead of keeping the previous waybill's text.
                        if (!TextUtils.isEmpty(checkResult.stayDays)) {
                            String stayDays = checkResult.stayDays + "天";
                            NullSafeOps.safeSetText(stayDaysText, stayDays);
                        } else {
                            NullSafeOps.safeSetText(stayDaysText, "");
                        }
                        NullSafeOps.safeSetText(pickupCodeText, checkResult.pickupCode);
                        // Only status 1 counts as a successful count, and only this branch
                        // refreshes the uncounted totals, because only it changes them.
                        if (checkResult.status == 1) {
                            statusBackgroundView.setBackgroundResource(R.drawable.station_bg_inventory_green);
                            statusIcon.setImageResource(R.drawable.icon_correct_white);
                            resultStatusText.setText(R.string.station_shelf_status_completed);
                            queryUncountedCount();

                            // 语音提示
                            if (AbUtils.isAudioPlayOptEnabled()) {
                                AudioManager2.getInstance().playByName(getActivity(), "inventory_success");
                            } else {
                                StationAudioPlayer.getInstance().playByName(getActivity(), "inventory_success");
                            }
                        } else {
                            statusBackgroundView.setBackgroundResource(R.drawable.station_bg_inventory_red);
                            statusIcon.setImageResource(R.drawable.icon_wrong_white);
                            resultStatusText.setText(R.string.station_shelf_wrong);
                            // 语音提示
                            if (AbUtils.isAudioPlayOptEnabled()) {
                                AudioManager2.getInstance().playByName(getActivity(), "inventory_success_wrong_status");
                            } else {
                                StationAudioPlayer.getInstance().playByName(getActivity(), "inventory_success_wrong_status");
                            }
                        }
                        // Returning here keeps the details panel visible; every other path falls
                        // through to the hide below.
                        return;
                    } else if (!msg.success){ //异常提示
                        if (AbUtils.isAudioPlayOptEnabled()) { //语音播报
                            // Each of these three error codes maps to its own audio name; any
                            // other error code plays no sound.
                            if (msg.errorCode == 130129) {
                                AudioManager2.getInstance().playByName(getActivity(), "inventory_fail_in");
                            } else if (msg.errorCode == 130130) {
                                AudioManager2.getInstance().playByName(getActivity(), "inventory_fail_out");
                            } else if (msg.errorCode == 131023) {
                                AudioManager2.getInstance().playByName(getActivity(), "inventory_repeat");
                            }
                        } else {
                            if (msg.errorCode == 130129) {
                                StationAudioPlayer.getInstance().playByName(getActivity(), "inventory_fail_in");
                            } else if (msg.errorCode == 130130) {
                                StationAudioPlayer.getInstance().playByName(getActivity(), "inventory_fail_out");
                            } else if (msg.errorCode == 131023) {
                                StationAudioPlayer.getInstance().playByName(getActivity(), "inventory_repeat");
                            }
                        }
                    }
                }
                packageInfoLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                ToastUtil.showInActivity(getActivity(), msg);
            }
        });
    }

    //全库盘点模式-查询未盘点的运单数量
    private void queryUncountedCount() {
        // Fetches the uncounted shelf and waybill totals and writes the waybill total both to the
        // header and to the whole-stock button. A failed fetch is only logged, and the previous
        // numbers stay.
        InventoryApi.fetchUncounted(new JsonCallback<UncountedResponse>() {
            @Override
            public void onSuccess(int code, UncountedResponse msg) {
                onUncountedResult(code, (UncountedResponse) msg);
            }

            public void onUncountedResult(int code, UncountedResponse msg) {
                super.onSuccess(code, msg);
                if (!isAdded()) {
                    return;
                }
                if (msg != null) {
                    if (msg.success) {
                        if (msg.result != null) {
                            Logger.i(TAG, "queryCount suc! shelfNum: " + msg.result.uncounted_shelf_num +
                            ", pckNum: " + msg.result.uncounted_package_num);
                            NullSafeOps.safeSetText(uncountedShelfText, String.valueOf(msg.result.uncounted_shelf_num));
                            NullSafeOps.safeSetText(uncountedPackageText, String.valueOf(msg.result.uncounted_package_num));
                            NullSafeOps.safeSetText(uncountedPackageButtonText, String.valueOf(msg.result.uncounted_package_num));
                            // With no waybills left there is nothing to reset, so the reset button
                            // is removed; the button is never shown from here.
                            if (msg.result.uncounted_package_num <= 0) {
                                if (null != clearButton) {
                                    clearButton.setVisibility(View.GONE);
                                }
                            }
                        }
                    } else {
                        Logger.e(TAG, "queryCount, unSuccess, errCode: " + msg.errorCode + ", errMsg: " + msg.errorMsg);
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                ToastUtil.showForActivity(getActivity(), msg);
            }
        });
    }

    //查询货架号相关的货架信息
    private void queryShelfInfo() {
        // The shelf code is captured here, so the panel shows the code that was queried even if
        // the box changes before the reply.
        final String shelfNumber = inputEdit.getCurrentText();
        if (TextUtils.isEmpty(shelfNumber)) {
            return;
        }
        InventoryApi.fetchShelfInfo(shelfNumber, new JsonCallback<ShelfInfoResponse>() {
            @Override
            public void onSuccess(int code, ShelfInfoResponse msg) {
                onShelfInfoResult(code, (ShelfInfoResponse) msg);
            }

            // A completed shelf disables polling and submit, and an uncompleted one enables them.
            // A null result shows the server's error message, and any path without a result leaves
            // both buttons disabled.
            public void onShelfInfoResult(int code, ShelfInfoResponse msg) {
                if (!isAdded()) {
                    return;
                }
                if (msg != null) {
                    if (msg.result != null) {
                        shelfInfoLayout.setVisibility(View.VISIBLE);
                        NullSafeOps.safeSetText(shelfNumberText, shelfNumber);
                        NullSafeOps.safeSetText(packageCountText, String.valueOf(msg.result.packageCount));
                        NullSafeOps.safeSetText(freshCountText, String.valueOf(msg.result.freshCount));
                        NullSafeOps.safeSetText(stayCountText, String.valueOf(msg.result.stayCount));
                        if (msg.result.isCompleted) {
                            shelfStatusText.setTextColor(getResources().getColor(R.color.station_connect_green));
                            shelfStatusText.setText(R.string.station_shelf_status_completed);
                            setButtonsEnabled(false);
                        } else {
                            shelfStatusText.setTextColor(getResources().getColor(R.color.pdd_station_notify_text));
                            shelfStatusText.setText(R.string.station_shelf_status_uncompleted);
                            setButtonsEnabled(true);
                        }
                        return;
                    } else {
                        ToastUtil.showInActivity(getActivity(), msg.errorMsg);
                    }
                }
                setButtonsEnabled(false);
            }

            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                ToastUtil.showForActivity(getActivity(), msg);
                setButtonsEnabled(false);
            }
        });
    }

    /**
     * The polling and submit buttons are always switched together, and they are enabled only while
     * an uncompleted shelf is shown.
     */
    private void setButtonsEnabled(boolean enabled) {
        pollingButton.setEnabled(enabled);
        submitButton.setEnabled(enabled);
    }

    //重新盘点
    private void requestInventoryAgain() {
        // The request is posted with an empty parameter map.
        final Map<String, String> param = new HashMap<>();
        RequestUtil.postWithParams("/api/orion/op/inventory/again", null, param, new JsonCallback<InventoryAgainResponse>() {
            @Override
            public void onSuccess(int code, InventoryAgainResponse msg) {
                onAgainResult(code, (InventoryAgainResponse) msg);
            }

            // A null response returns before the toast. The three counters are updated only when
            // success is set and a result is present; otherwise only the toast is shown.
            public void onAgainResult(int code, InventoryAgainResponse msg) {
                super.onSuccess(code, msg);
                Logger.i(TAG, "requestInventoryAgain");
                if (msg == null) {
                    return;
                }
                // 弹出提示toast
                GlobalToastUtils.show(msg, getActivity());

                InventoryAgainResponse.InventoryAgainResult result = msg.result;
                if (result != null && msg.success) {
                    NullSafeOps.safeSetText(uncountedShelfText, String.valueOf(result.uncountedShelfNum));
                    NullSafeOps.safeSetText(uncountedPackageText, String.valueOf(result.uncountedPackageNum));
                    NullSafeOps.safeSetText(uncountedPackageButtonText, String.valueOf(result.uncountedPackageNum));
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                ToastUtil.showTextCentered(msg);
            }
        });
    }

    // 切换盘点状态 dialog
    private void showInventoryListDialog() {
        // The dialog needs the fragment manager, so nothing is shown once the fragment is
        // detached.
        if (!isAdded()) {
            return;
        }

        final InventoryListDialog dialog = new InventoryListDialog();
        // The dialog opens with the current mode already selected.
        dialog.setChecked(shelfCountMode);
        dialog.setListener(new InventoryListDialog.SelectionListener() {
            @Override
            public void onSelected(final boolean shelfMode) { //点击切换后调用的基本设置更新请求
                // The layout is switched first with the inverted flag, for the same reason as in
                // initListeners, and then the mode is stored.
                switchMode(!shelfMode);
                shelfCountMode = shelfMode;
                // The server gets 1 for shelf mode and 2 for whole-stock, the same numbering
                // setInventoryMode reads. Its reply is only logged, and a failure does not undo
                // the local switch.
                SettingUpdater.updateInventoryType(shelfMode ? 1 : 2, new JsonCallback<StationBaseHttpEntity>(){
                    @Override
                    public void onSuccess(int code, StationBaseHttpEntity msg) {
                        onBasicSettingResult(code, (StationBaseHttpEntity) msg);
                    }

                    public void onBasicSettingResult(int code, StationBaseHttpEntity msg) {
                        super.onSuccess(code, msg);
                        PLog.i(TAG, "requestBasicSettingUpdate " + shelfCountMode);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        super.onFailure(code, msg);
                    }
                });
            }
        });
        dialog.show(getFragmentManager(), null);
    }

    //货架盘点-提货按钮-是否强制提货
    private void confirmInventory(final String shelfCode, final boolean isForce, String type) {
        InventoryApi.confirmShelfCheck(shelfCode, type, new JsonCallback<CommonBoolEntity>() {
            @Override
            public void onSuccess(int code, CommonBoolEntity msg) {
                onConfirmResult(code, (CommonBoolEntity) msg);
            }

            public void onConfirmResult(int code, CommonBoolEntity msg) {
                super.onSuccess(code, msg);
                if (msg != null) {
                    // 弹出提示toast
                    GlobalToastUtils.showWithCallback(msg, getActivity(), new ValueConsumer<Object>() {
                        @Override
                        public void accept(Object s) {
                            if (s instanceof SuccessToast.Button) {
                                SuccessToast.Button b = (SuccessToast.Button) s;
                                if (b.event_type == 1007) {
                                    confirmInventory(shelfCode, true, "true");
                                } else if (b.event_type == 1008) {
                                    confirmInventory(shelfCode, true, "false");
                                } else {
                                    confirmInventory(shelfCode, true, null);
                                }
                            } else {
                                confirmInventory(shelfCode, true, null);
                            }
                        }
                    });
                    // Reloads the shelf only when the server reports success with a true result,
                    // so the panel and buttons show its new status.
                    if (msg.success && msg.result) {
                        queryShelfInfo();
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                ToastUtil.showForActivity(getActivity(), msg);
            }
        });
    }

    /**-------------------------全库盘点模式函数区-------------------------*/
    public void setInventoryMode(int mode) {
        if (mode == 1) {
            shelfCountMode = true;
        } else {
            shelfCountMode = false;
        }
    }

    /**
     * The dialog listener's confirm action; it starts the reset request and returns true without
     * waiting for the reply.
     */
    private boolean onReinventoryConfirmed() {
        requestInventoryAgain();
        return true;
    }

    /**
     * Camera path on non-PDA devices. It puts the recognised code in the box and shows the cropped
     * frame. In whole-stock mode it queries the waybill and schedules an automatic reset. In shelf
     * mode it queries the shelf and does not reset, so scanning stays stopped until a rescan.
     */
    private void handlePackageOcrResult(ScanResult2 ocrResult) {
        inputEdit.setText(ocrResult.ocrResult.waybillCode);
        cameraPreView.showResult(true, ImageUtils.cropBitmap(ocrResult.bitmap, cameraPreView.getHeight(), cameraPreView.getWidth(), true));
        if (!shelfCountMode) {
            queryPackageInfo();
            int packageNum = 0;
            // A failed parse leaves 0. With button text "5" the reset button appears; with "1", or
            // text that is not a number, it stays hidden.
            try {
                packageNum = Integer.parseInt(uncountedPackageButtonText.getText().toString());
            } catch(Exception e) {
            }
            if (packageNum > 1 && null != clearButton) {
                clearButton.setVisibility(View.VISIBLE);
            }
            // After 3000 ms resetAfterDelay restarts scanning and clears the box, so the next
            // waybill can be scanned without tapping reset.
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "InventoryMainFragment#getResult3", this::resetAfterDelay, 3000L);
        } else {
            handleShelfInput();
        }
    }

    /**
     * Runs later on the UI thread, so it acts only while the fragment is still attached.
     */
    private void resetAfterDelay() {
        if (isAdded()) {
            if (null != cameraPreView) {
                cameraPreView.rescan();
            }
            // Clearing the box also fires the text watcher, which hides the waybill details in
            // whole-stock mode.
            inputEdit.setText("");
            if (null != clearButton) {
                // INVISIBLE keeps the button's space in the layout, unlike the GONE used
                // elsewhere.
                clearButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * PDA path: it fills the box and runs the query for the current mode, with no preview frame
     * and no delayed reset.
     */
    private void handleOcrResultOnUi(ScanResult2 scanResult) {
        inputEdit.setText(scanResult.ocrResult.waybillCode);
        if (!shelfCountMode) {
            queryPackageInfo();
        } else {
            handleShelfInput();
        }
    }

    /**---------------输入框区域-----------------*/
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Action id 6 runs the current mode's query and returns false; any other action returns
        // true without querying.
        if (actionId == 6) {
            if (!shelfCountMode) {
                queryPackageInfo();
            } else {
                handleShelfInput();
            }
            return false;
        }

        return true;
    }
    //重置扫描和输入框
    private void onResetClick(View v) {
        if (null != cameraPreView) {
            cameraPreView.rescan();
        }
        inputEdit.setText("");
        clearButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    @Override
    public void getResult(ScanResult2 ocrResult) {
        if (ocrResult.ocrResult == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (AppInfo.isPda()) {
            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "InventoryMainFragment#getResult", () -> handleOcrResultOnUi(ocrResult));
        } else {
            // On the camera path, OCR is marked as stopping before the handler is posted, so
            // results that arrive before a rescan are ignored and each scan is handled once.
            if (null != cameraPreView && !cameraPreView.getOcrStopping()) {
                cameraPreView.setOcrStopping(true);
                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "InventoryMainFragment#getResult2", () -> handlePackageOcrResult(ocrResult));
            }
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the screen without attaching it to the container and binds its views before
        // returning it.
        View ret = inflater.inflate(R.layout.station_fragment_inventory, container, false);
        bindViews(ret);
        return ret;
    }

    @Override
    public void onClick(View v) {

        // Back is throttled so repeated taps do not navigate back more than once.
        if (v.getId() == R.id.station_content_area_left) {
            if (!ClickThrottle.isThrottled()) {
                goBack();
            }
        } else if (v.getId() == R.id.view_package_list || v.getId() == R.id.package_mode_container) { //点击“未盘运单”按钮或者点击下方len1行进入待盘点页面
            Bundle args = new Bundle();
            Router.build("station_inventory_packages").with(args).go(getActivity());
        } else if (v.getId() == R.id.view_shelf_list) { //点击货架点货
            // Stores the torch state before leaving, so the next camera setup restores it through
            // ScanUtil.isEnabled.
            if (null != cameraPreView) {
                boolean needOpen = cameraPreView.isTorchOn();
                ScanUtil.setEnabled(needOpen);
            }
            // The shelf list replaces this fragment only when the host is an InventoryActivity,
            // which the cast assumes.
            InventoryActivity activity = (InventoryActivity) getActivity();
            if (activity != null) {
                activity.replaceFragment(new ShelfListFragment());
            }
        } else if (v.getId() == R.id.btn_polling_inventory) { //轮询盘货按钮
            if (null != cameraPreView) {
                boolean needOpen = cameraPreView.isTorchOn();
                ScanUtil.setEnabled(needOpen);
            }
            Bundle args = new Bundle();
            // The polling screen receives whatever shelf code is currently in the box.
            args.putString("shelf_number", inputEdit.getCurrentText());
            Router.build("polling_inventory").with(args).go(getActivity());
        } else if (v.getId() == R.id.btn_submit_inventory) { //提货按钮
            // A first submit sends no type; the toast's callback in confirmInventory may resend it
            // with one.
            confirmInventory(inputEdit.getCurrentText(), false, null);
        } else if (v.getId() == R.id.fl_station_settings) { //右上角的“全库盘点 ⇌”按钮设置对应的盘点列表
            showInventoryListDialog();
        } else if (v.getId() == R.id.btn_recount) { //点击重新盘点
            // Asks for confirmation before the reset, and only the confirm action sends the
            // request.
            StandardNormalDialog standardNormalDialog = new StandardNormalDialog();
            standardNormalDialog.setContent("重新盘库将对当天已盘库数据清零，是否重新盘库", null,"确认", "取消");
            standardNormalDialog.setListener(this::onReinventoryConfirmed);
            standardNormalDialog.show(getFragmentManager(), "InventoryReDialog");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        queryUncountedCount();
        if (shelfCountMode) {
            // 有内容
            if (!TextUtils.isEmpty(inputEdit.getCurrentText()) && NullSafeOps.safeStringLength(inputEdit.getCurrentText()) > 2) {
                queryShelfInfo();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initListeners();
    }
}
