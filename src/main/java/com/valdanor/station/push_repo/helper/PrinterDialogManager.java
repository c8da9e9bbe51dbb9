/*
 * Manages the printer-not-connected reminder dialog and the printer list dialog it leads to.
 * setupPrinterRemind or setDialogArgs must run first, since they store the FragmentManager,
 * tracking params and selection listener that the dialogs are built and shown with;
 * setupPrinterRemind also turns reminders on only when the station's printerMode is 1.
 * maybeShowRemindOnStart and showRemindOnConnectChange both go through showPrinterRemindDialog,
 * whose confirm button opens the list dialog. Both dialogs are created lazily and reused; when
 * AbUtils.isAudioPlayOpt() is on, dismissing one drops the reference so the next show builds a new
 * one.
 */
package com.valdanor.station.push_repo.helper;

import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;

import com.valdanor.core.log.Logger;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.utils.print.c.PrintUtils;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.printer.dialog.OnPrinterSelectedListener;
import com.valdanor.station.printer.dialog.PrinterListDialog;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.AbUtils;

import java.util.Map;

/**
 * 打印机强提醒弹窗管理。
 * 弹窗逻辑（按需创建/复用/首次进页与连接变更时的显示）集中于此。
 */
public class PrinterDialogManager {

    /**
     * 用户是否点击了不再提醒
     */
    private static boolean cancelledRemind = false;

    /**
     * 是否开启打印机提醒弹窗
     */
    public boolean printerRemindEnabled;

    /**
     * Created on first show and kept for reuse; set back to null on dismiss only when the AB
     * switch registered the dismiss listener.
     */
    private StandardNormalDialog remindDialog;
    private PrinterListDialog printerListDialog;

    /**
     * Stored by setupPrinterRemind or setDialogArgs and read only when the list dialog is first
     * created.
     */
    private Map<String, String> dialogParams;
    private OnPrinterSelectedListener printerListListener;
    private FragmentManager fragmentManager;

    /**
     * 显示打印机未连接提醒弹窗
     */
    private void showPrinterRemindDialog() {
        if (printerRemindEnabled) {
            Logger.i(TAG, "showPrinterRemindDialog");
            if (remindDialog == null) {
                this.remindDialog = new StandardNormalDialog();
                remindDialog.setContent("当前未连接打印机，是否要连接后继续入库", null, "去连接",
                        "不再提醒");
                remindDialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                    @Override
                    public boolean onCancel() {
                        Logger.i(TAG, "printerMode click cancel");
                        // The flag is static, so "don't remind" lasts for the process across all
                        // instances; only the start-of-page path checks it.
                        PrinterDialogManager.cancelledRemind = true;
                        return true;
                    }

                    @Override
                    public boolean onConfirm() {
                        Logger.i(TAG, "printerMode click confirm");
                        showPrinterListDialog(); //点击去连接，弹出打印机列表弹窗
                        return true;
                    }
                });
                if (AbUtils.isAudioPlayOpt()) {
                    remindDialog.setOnDismissListener(this::clearRemindDialog);
                }
            }
            // Skips showing when the reused dialog is already on screen, so repeated connection
            // changes neither stack it nor report the show again.
            if (remindDialog.getDialog() == null || !remindDialog.getDialog().isShowing()) {
                PrintUtils.reportShow("remind_dialog");
                remindDialog.show(fragmentManager, "PrinterRemindDialog");
            }
        }
    }

    private void clearPrinterListDialog(DialogInterface dialogInterface) {
        this.printerListDialog = null;
    }

    private void clearRemindDialog(DialogInterface dialogInterface) {
        this.remindDialog = null;
    }

    /**
     * 根据站点设置的打印模式初始化提醒开关，并保存弹窗参数
     */
    public void setupPrinterRemind(Map<String, String> dialogParams, OnPrinterSelectedListener printerListListener, FragmentManager fragmentManager) {
        BasicSettingEntity.StationSettingDetailDTO stationSettingDetail = BasicSettingManager.getStationSettingDetail();
        Logger.i(TAG, "abPrinterRemindDialog:" + printerRemindEnabled + ", printerMode:" + (stationSettingDetail != null ? stationSettingDetail.printerMode: ""));
        // A null station setting counts as disabled.
        printerRemindEnabled = stationSettingDetail != null && stationSettingDetail.printerMode == 1;

        this.dialogParams = dialogParams;
        this.printerListListener = printerListListener;
        this.fragmentManager = fragmentManager;
    }


    /**
     * Stores the same three arguments as setupPrinterRemind without re-reading printerMode, so
     * printerRemindEnabled keeps its current value.
     */
    public void setDialogArgs(Map<String, String> dialogParams, OnPrinterSelectedListener printerListListener, FragmentManager fragmentManager) {
        this.dialogParams = dialogParams;
        this.printerListListener = printerListListener;
        this.fragmentManager = fragmentManager;
    }

    /**
     * 用户未点击不再提醒时显示提醒弹窗
     */
    public void maybeShowRemindOnStart() {
        if (printerRemindEnabled && !cancelledRemind) {
            showPrinterRemindDialog();
        }
    }

    /**
     * 连接状态变化时显示提醒弹窗
     */
    public void showRemindOnConnectChange() {
        // Unlike maybeShowRemindOnStart, this ignores cancelledRemind, so the reminder comes back
        // on each connection change even after "don't remind".
        if (printerRemindEnabled) {
            Logger.i(TAG, "showIfConnectChange");
            showPrinterRemindDialog();
        }
    }

    /**
     * 显示打印机列表弹窗
     */
    public void showPrinterListDialog() {
        // Params and listener are applied only at creation; a reused dialog keeps the ones it was
        // built with.
        if (this.printerListDialog == null) {
            this.printerListDialog = new PrinterListDialog();
            printerListDialog.setTrackParams(dialogParams);
            printerListDialog.setPrinterSelectedListener(printerListListener);
            if (AbUtils.isAudioPlayOpt()) {
                printerListDialog.setOnDismissListener(this::clearPrinterListDialog);
            }
        }
        printerListDialog.show(fragmentManager, null);
    }

    /**
     * Only refreshes the printer list of an existing dialog without dismissing it, and does
     * nothing when no dialog is held.
     */
    public void dismissPrinterListDialog() {
        if (printerListDialog == null) {
            return;
        }
        printerListDialog.refreshPrinters();
    }

    private static final String TAG = "PrinterDialogManager";
}
