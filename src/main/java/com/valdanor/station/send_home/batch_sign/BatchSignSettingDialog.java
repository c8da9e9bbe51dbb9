/*
 * Dialog for editing two settings kept in BatchSignStore: whether batch sign is enabled and
 * whether scanning runs offline. onViewCreated copies both values from the store into local fields
 * and selection icons. Option taps change only the local copies, and onSaveClick writes them back
 * and closes the dialog a second later. Offline mode and enabled batch sign are kept apart:
 * choosing offline clicks the disable option, and enabling is refused while offline is selected.
 * Leaving with unsaved changes goes through handleExit, which asks for confirmation first.
 */
package com.valdanor.station.send_home.batch_sign;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_toast.utils.ToastHelper;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.send_home.SendHomeData;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.toast.ToastUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BatchSignSettingDialog extends StationBaseDialog {
    private TextView titleText;
    private View backButton;

    private ViewGroup enableOption;
    private ViewGroup disableOption;
    private ImageView enableIcon;
    private ImageView disableIcon;

    private TextView saveButton;

    /**
     * Set by onSaveClick and never cleared; once it is true, exiting no longer prompts.
     */
    private boolean saving;
    private boolean batchSignEnabled;
    /**
     * Prevents stacking a second confirmation dialog; it is reset when that dialog is dismissed.
     */
    private boolean exitDialogShowing;
    private boolean offlineScanMode;

    public BatchSignSettingDialog() {
        if (EfixPatchProxy.dispatch(this, 2733).intercepted) {
            return;
        }
        saving = false;
        batchSignEnabled = true;
        exitDialogShowing = false;
        offlineScanMode = false;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.batch_sign_setting_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (EfixPatchProxy.dispatchWithArgs(view, savedInstanceState, this, 2735).intercepted) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        titleText = view.findViewById(R.id.title);
        NullSafeOps.safeSetText(titleText, "批量拍照签收设置");

        backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(this::onBackClick);
        boolean offlineEnabled = AbUtils.isPhotoScanOffline();

        offlineScanGroup = view.findViewById(R.id.offline_scan_group);
        // The scan-mode choice is shown only when AbUtils enables offline photo scan, but the
        // stored mode is loaded either way.
        NullSafeOps.safeSetVisibility(offlineScanGroup, offlineEnabled ? View.VISIBLE : View.GONE);

        enableOption = view.findViewById(R.id.enable_option);
        disableOption = view.findViewById(R.id.disable_option);
        batchSignEnabled = BatchSignStore.getInstance().getSafeBatchSignEnabled();
        enableIcon = view.findViewById(R.id.enable_option_icon);
        enableIcon.setSelected(batchSignEnabled);

        disableIcon = view.findViewById(R.id.disable_option_icon);
        disableIcon.setSelected(!batchSignEnabled);
        enableOption.setOnClickListener(this::onEnableClick);
        disableOption.setOnClickListener(this::onDisableClick);

        offlineScanMode = BatchSignStore.getInstance().getSafeOfflineMode();
        onlineScanIcon = view.findViewById(R.id.online_scan_option_icon);
        onlineScanIcon.setSelected(!offlineScanMode);
        offlineScanIcon = view.findViewById(R.id.offline_scan_option_icon);
        offlineScanIcon.setSelected(offlineScanMode);

        onlineScanOption = view.findViewById(R.id.online_scan_option);
        offlineScanOption = view.findViewById(R.id.offline_scan_option);
        onlineScanOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Under this AB switch (default true), switching back to online is refused while
                // any non-environment offline package remains, whether it is in the store's
                // package map or in its sign list.
                if (AbTest.isTrue("ab_pro_change_mode_50102", true)) {
                    Map<String, List<SendHomeData.PackageItem>> map = BatchSignStore.getInstance().getPackageMap();
                    for (Map.Entry<String, List<SendHomeData.PackageItem>> entry : map.entrySet()) {
                        if (entry == null || entry.getValue() == null) {
                            continue;
                        }
                        Iterator<SendHomeData.PackageItem> iterator = NullSafeOps.safeListIterator(entry.getValue());
                        while (iterator.hasNext()) {
                            SendHomeData.PackageItem item = iterator.next();
                            if (item != null && !item.env && item.offline) {
                                PLog.i("BatchSignSettingDialog", "has offline pkg, return, pkg: " + item.waybillCode);
                                ToastUtil.showWithContext(getContext(), "请完成已扫面单页面中运单的签收，再切换扫描模式");
                                return;
                            }
                        }
                    }
                    Iterator<SendHomeData.PackageItem> tmp = NullSafeOps.safeListIterator(BatchSignStore.getInstance().getSignList());
                    while (tmp.hasNext()) {
                        SendHomeData.PackageItem item = tmp.next();
                        if (item != null && !item.env && item.offline) {
                            PLog.i("BatchSignSettingDialog", "has offline pkg, return, pkg: " + item.waybillCode);
                            ToastUtil.showWithContext(getContext(), "请完成已扫面单页面中运单的签收，再切换扫描模式");
                            return;
                        }
                    }
                }
                // Reached when the switch is off or no such offline package was found.
                onlineScanIcon.setSelected(true);
                offlineScanIcon.setSelected(false);
                offlineScanMode = false;
            }
        });
        offlineScanOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onlineScanIcon.setSelected(false);
                offlineScanIcon.setSelected(true);
                offlineScanMode = true;
                // performClick runs onDisableClick, so choosing offline always leaves batch sign
                // disabled.
                if (batchSignEnabled) {
                    disableOption.performClick();
                }
            }
        });

        saveButton = view.findViewById(R.id.save_button);
        saveButton.setOnClickListener(this::onSaveClick);
    }

    private void onDisableClick(View view) {
        enableIcon.setSelected(false);
        disableIcon.setSelected(true);
        batchSignEnabled = false;
    }

    private void onEnableClick(View view) {
        // Enabling is refused while offline is selected; online has to be picked first.
        if (offlineScanMode) {
            ToastUtil.showWithContext(getContext(), "支持离线扫描方式下仅支持手动上传");
            return;
        }
        enableIcon.setSelected(true);
        disableIcon.setSelected(false);
        batchSignEnabled = true;
    }

    private void onBackClick(View view) {
        handleExit();
    }

    @Override
    public boolean canBackPressed() {
        // Returns the saving flag, after handleExit has either dismissed the dialog or prompted.
        return handleExit();
    }

    private boolean handleExit() {
        // Dismisses at once while saving, or when both local values match the store. For example,
        // local enabled=true and offline=false against the same stored values counts as unchanged.
        // Otherwise one confirmation dialog is shown, and confirming it dismisses this dialog too.
        if (saving || (batchSignEnabled == BatchSignStore.getInstance().getSafeBatchSignEnabled()
                && offlineScanMode == BatchSignStore.getInstance().getSafeOfflineMode())) {
            dismiss();
            return saving;
        }
        if (exitDialogShowing) {
            return saving;
        }
        StandardNormalDialog dialog = new StandardNormalDialog();
        dialog.setContent(null, "已修改选项，退出修改无效，是否继续退出？", "确认", "取消");
        dialog.setListener(this::onExitConfirmed);
        dialog.setOnDismissListener(this::onExitDialogDismissed);
        dialog.show(getActivity().getSupportFragmentManager(), "BatchSignSettingTipsDialog");
        exitDialogShowing = true;
        return saving;
    }

    private void onExitDialogDismissed(DialogInterface dialogInterface) {
        exitDialogShowing = false;
    }

    private boolean onExitConfirmed() {
        dismiss();
        return true;
    }

    private void onSaveClick(View view) {
        // Marked first, so a back press during the delay below dismisses without asking.
        saving = true;
        BatchSignStore.getInstance().setBatchSignEnabled(batchSignEnabled);
        BatchSignStore.getInstance().setOfflineScanMode(offlineScanMode);
        if (getDialog() != null) {
            ToastHelper.showToastInWindow(getActivity(), getDialog().getWindow(), "保存成功");
        }
        // Closes the dialog 1000 ms later on the UI thread, through dismissAfterSave.
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "BatchSignSettingDialog#onSave", this::dismissAfterSave, 1000);
    }

    private void dismissAfterSave() {
        // Skips dismissal if the host activity is gone, destroyed or finishing by then; it uses
        // the state-loss-tolerant dismiss.
        if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * View references for the scan-mode choice, assigned in onViewCreated.
     */
    private View offlineScanGroup;
    private ImageView onlineScanIcon;
    private ImageView offlineScanIcon;
    private ViewGroup onlineScanOption;
    private ViewGroup offlineScanOption;
}
