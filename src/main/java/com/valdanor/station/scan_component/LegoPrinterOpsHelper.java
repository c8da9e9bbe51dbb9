/*
 * Watches the Bluetooth printer connection for one FragmentActivity and turns its changes into
 * toasts, a connect-reminder dialog and a printer-list dialog; a static entry point also queues
 * print content for the connected socket. start registers the helper as a PrinterSocketManager
 * listener and as a lifecycle observer. After that, onStart runs the throttled status check,
 * onResume re-prompts after a real disconnect, onStop stops scanning and onDestroy calls stop.
 * Connection events arrive through the BluetoothListener methods, and all dialog and toast work is
 * posted to the main thread with UiThreadHelper. Every method first calls EfixPatchProxy with its
 * own number; when the result is handled, the method returns at once (with the proxy's result
 * where a value is expected) and skips its body.
 */
package com.valdanor.station.scan_component;

import android.arch.lifecycle.DefaultLifecycleObserver;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.utils.print.listener.BluetoothListener;
import com.valdanor.station.biztools.utils.print.printer.PrinterChannel;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.biztools.utils.print.printer.PrinterManager;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.printer.dialog.OnPrinterSelectedListener;
import com.valdanor.station.printer.dialog.PrinterListDialog;
import com.valdanor.station.printer.task.PrinterTaskQueue;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.UiThreadHelper;
import com.valdanor.toast.ToastUtil;

import org.json.JSONObject;

/**
 * 打印机业务辅助类，统一处理打印机连接状态、提醒弹窗与打印数据推送。
 */
public class LegoPrinterOpsHelper implements DefaultLifecycleObserver, BluetoothListener, OnPrinterSelectedListener {
    private static final String TAG = "LegoPrinterOpsHelper";

    /** 宿主 Activity，用于显示 Toast 和 Dialog */
    private FragmentActivity activity;
    /** 是否已启动监听 */
    private boolean started = false;

    /** 标记打印机是否曾真正断开连接，恢复时用于弹出提醒 */
    private boolean isPrintConnectDisconnect = false;
    /**
     * Read once in start: true only when the station setting exists and its printerMode equals 1.
     * While it is false, neither reminder path shows the connect dialog.
     */
    private boolean abPrinterRemindDialog = false;

    /** 提醒连接打印机的 Dialog */
    private StandardNormalDialog connectTipDialog;
    /**
     * Created lazily by showPrinterDialog and kept after dismissal for reuse. updateDialog
     * refreshes its printer list and does nothing while the field is still null.
     */
    private PrinterListDialog printerListDialog;

    /**
     * The same object typed as a LifecycleObserver, so start and stop pass one identical reference
     * to removeObserver and addObserver.
     */
    private LifecycleObserver selfObserver = this;
    /**
     * Time in ms of the last status check that was not throttled; starting at 0 lets the first
     * checkPrinterStatus call through.
     */
    private long lastCheckTime = 0L;

    // ========================= 静态方法（打印数据推送） =========================

    /**
     * 推送打印内容至打印机
     *
     * @param printContent 打印内容
     */
    public static void pushRepoPrint(String printContent) {
        if (EfixPatchProxy.invoke1WithNull(printContent, 2113).handled) {
            return;
        }
        // 拦截空内容
        if (TextUtils.isEmpty(printContent)) {
            return;
        }
        // The write runs later on PrinterTaskQueue, not on the caller's thread, so this method
        // returns before anything reaches the printer and gives the caller no result; failures
        // appear only in the log.
        PrinterTaskQueue.getInstance().post(() -> {
            if (EfixPatchProxy.invoke1WithNull(printContent, 2132).handled) {
                return;
            }
            PLog.i(TAG, "[PRT] printer content:" + printContent);
            try {
                // Socket 不存在则打印失败
                BluetoothSocket socket = PrinterSocketManager.getInstance().getSocket();
                // With no socket the content is discarded, not held for a later connection.
                if (socket == null) {
                    PLog.e(TAG, "[PRT] print fail: bluetooth socket is null (printer not connected)");
                    return;
                } else {
                    // 往蓝牙设备写入打印内容
                    PLog.i(TAG, "[PRT] print write result: " + PrinterChannel.create(socket).writeHex(printContent));
                    return;
                }
            } catch (Exception e) {
                // Exceptions from creating the channel or writing the hex content are caught so
                // the queued task ends normally; the content is not retried.
                PLog.e(TAG, "[PRT] print write error: " + NullSafeOps.safeExceptionMessage(e));
            }
        });
    }

    // ========================= 构造 =========================

    public LegoPrinterOpsHelper(FragmentActivity pActivity) {
        if (EfixPatchProxy.invoke2(pActivity, this, 2093).handled) {
            return;
        }
        this.activity = pActivity;
    }

    // ========================= 核心业务方法 =========================

    public static JSONObject getPrinterState() {
        // Static, so it reads only the shared PrinterSocketManager state and needs no helper
        // instance.
        PatchResult patchResult = EfixPatchProxy.invoke0(2116);
        if (patchResult.handled) {
            return (JSONObject) patchResult.result;
        }
        BluetoothDevice connectedDevice = PrinterSocketManager.getInstance().getDevice();
        // 判断打印机是否已连接
        boolean isConnected = PrinterSocketManager.getInstance().isConnected() && connectedDevice != null;
        try {
            JSONObject printerState = new JSONObject();
            // connected is true only when the manager reports a connection and also has a device.
            // For example, a connected printer named P1 yields
            // {"connected":true,"printer_name":"P1"}; any other case yields connected false and an
            // empty name.
            printerState.put("connected", isConnected);
            String printerName = "";
            // The isConnected check guarantees connectedDevice is non-null before getName runs; a
            // device with a null name still yields an empty string.
            if (isConnected && connectedDevice.getName() != null) {
                printerName = connectedDevice.getName();
            }
            printerState.put("printer_name", printerName);
            return printerState;
        } catch (Exception e) {
            PLog.e(TAG, "[PRT] getPrinterState, error:%s", NullSafeOps.safeExceptionMessage(e));
            // On a JSON error the caller gets an empty object with neither key, rather than
            // connected false.
            return new JSONObject();
        }
    }

    /**
     * Called from onResume. The flag is set only by onRealDeviceDisconnected and cleared here
     * after one prompt, so one real disconnect prompts at most once on resume. It does not prompt
     * at all if onDeviceConnected cleared the flag first.
     */
    private void resumePrinter() {
        if (EfixPatchProxy.invoke1(this, 2105).handled) {
            return;
        }
        // 打印机曾断开且当前仍未连接时，弹出提醒
        if (isPrintConnectDisconnect && !PrinterSocketManager.getInstance().isConnected()) {
            showIfConnectChange();
            isPrintConnectDisconnect = false;
        }
    }

    private void showDisconnectToast() {
        if (EfixPatchProxy.invoke1(this, 2102).handled) {
            return;
        }
        // Skips the toast once the activity is destroyed, since several callers reach this method
        // from posted UI tasks.
        if (!activity.isDestroyed()) {
            ToastUtil.showInActivity(activity, "请在页面右上角绑定打印机");
        }
    }

    /**
     * Used after a real disconnect or when Bluetooth turns on. Unlike showIfNotConnect, it ignores
     * noRemindClicked, so the dialog can appear even after 不再提醒 was chosen.
     */
    private void showIfConnectChange() {
        if (EfixPatchProxy.invoke1(this, 2109).handled) {
            return;
        }
        if (abPrinterRemindDialog) {
            showPrinterRemindDialog();
        }
    }

    /**
     * Used by checkPrinterStatus when no printer is connected; both the station setting and the
     * static noRemindClicked flag must allow the dialog.
     */
    private void showIfNotConnect() {
        if (EfixPatchProxy.invoke1(this, 2108).handled) {
            return;
        }
        if (abPrinterRemindDialog && !noRemindClicked) {
            showPrinterRemindDialog();
        }
    }

    private void showPrinterRemindDialog() {
        if (EfixPatchProxy.invoke1(this, 2111).handled) {
            return;
        }
        // Repeats the setting check that the callers make, so the dialog stays off whenever the
        // setting is off, whichever path called this method.
        if (!abPrinterRemindDialog) {
            return;
        }
        // Building and showing the dialog run on the UI thread through UiThreadHelper, whatever
        // thread called this method.
        UiThreadHelper.runOnUiThread(() -> {
            if (EfixPatchProxy.invoke1(this, 2134).handled) {
                return;
            }
            try {
                if (activity.isDestroyed()) {
                    return;
                }
                // The dialog is built once and reused; its dismiss listener clears the field, so
                // the next call builds a fresh one.
                if (connectTipDialog == null) {
                    connectTipDialog = new StandardNormalDialog();
                    connectTipDialog.setContent("当前未连接打印机，是否要连接后继续入库", null, "去连接",
                            "不再提醒");
                    connectTipDialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                        @Override
                        public boolean onCancel() {
                            PatchResult patchResult = EfixPatchProxy.invoke1(this, 2069);
                            if (patchResult.handled) {
                                return (Boolean) patchResult.result;
                            }
                            // noRemindClicked is static and nothing here resets it, so this choice
                            // holds for every helper instance afterwards.
                            noRemindClicked = true;
                            return true;
                        }

                        @Override
                        public boolean onConfirm() {
                            PatchResult patchResult = EfixPatchProxy.invoke1(this, 2067);
                            if (patchResult.handled) {
                                return (Boolean) patchResult.result;
                            }
                            // Confirm opens the printer list; a printer chosen there is reported
                            // back to this helper's onPrinterSelected.
                            LegoPrinterOpsHelper.this.showPrinterDialog();
                            return true;
                        }
                    });
                    connectTipDialog.setOnDismissListener(dialogInterface -> connectTipDialog = null);
                }
                // The show call is skipped while this dialog is already on screen, so repeated
                // reminders do not stack.
                if (connectTipDialog.getDialog() == null || !connectTipDialog.getDialog().isShowing()) {
                    connectTipDialog.show(activity.getSupportFragmentManager(), "PrinterRemindDialog");
                }
            } catch (Exception e) {
                // Any failure while building or showing the dialog is only logged.
                PLog.e(TAG, e);
            }
        });
    }

    private void updateDialog() {
        if (EfixPatchProxy.invoke1(this, 2112).handled) {
            return;
        }
        // Copies the field into a local, so the null check and the refresh use the same reference.
        PrinterListDialog printerListDialog = this.printerListDialog;
        if (printerListDialog == null) {
            return;
        }
        printerListDialog.refreshPrinters();
    }

    // ========================= 界面生命周期（onResume / onStart / onStop） =========================

    /** 冷却间隔 2 秒 */
    private static final long CHECK_COOLDOWN_MS = 2000L;

    /**
     * 检查打印机连接状态，带 2 秒冷却。
     */
    public void checkPrinterStatus() {
        if (EfixPatchProxy.invoke1(this, 2104).handled) {
            return;
        }
        // Example: calls at 10000 ms and 11500 ms give 1500 < 2000, so the second is dropped. A
        // call at 12000 ms gives exactly 2000, runs, and resets lastCheckTime.
        long now = System.currentTimeMillis();
        if (now - lastCheckTime < CHECK_COOLDOWN_MS) {
            PLog.i(TAG, "[PRT] checkPrinterStatus throttled");
            return;
        }
        lastCheckTime = now;
        BluetoothDevice connectedDevice = PrinterSocketManager.getInstance().getDevice();
        // The connected case goes through onPrinterSelected with a non-null device, which produces
        // no UI.
        if (PrinterSocketManager.getInstance().isConnected() && connectedDevice != null) {
            onPrinterSelected(new PrinterDevice(connectedDevice));
        } else {
            showDisconnectToast();
            showIfNotConnect();
            // When not connected, it toasts, may show the reminder, and asks PrinterManager to
            // schedule a connection check with a null argument.
            PrinterManager.getInstance().scheduleCheckConnect(null);
        }
    }

    /**
     * 点击“不再提醒”后，未连接时不再弹出连接提醒
     */
    private static boolean noRemindClicked = false;

    // ========================= BluetoothListener 回调 =========================

    @Override
    public void onBluetoothChange(boolean enable) {
        if (EfixPatchProxy.invoke2(enable ? (byte) 1 : (byte) 0, this, 2123).handled) {
            return;
        }
        PLog.i(TAG, "[PRT] onBluetoothChange. close:" + enable);
        // Only Bluetooth turning on triggers the reminder path; in both cases the posted task
        // toasts and refreshes the printer list.
        if (enable) {
            showIfConnectChange();
        }
        UiThreadHelper.runOnUiThread(() -> {
            if (EfixPatchProxy.invoke1(this, 2127).handled) {
                return;
            }
            showDisconnectToast();
            updateDialog();
        });
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        if (EfixPatchProxy.invoke2(owner, this, 2101).handled) {
            return;
        }
        PLog.i(TAG, "[PRT] onDestroy, stop session");
        // stop checks the started flag, so if stop was already called explicitly, this call does
        // nothing.
        stop();
    }

    @Override
    public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
        if (EfixPatchProxy.invoke2(bluetoothDevice, this, 2117).handled) {
            return;
        }
        PLog.i(TAG, "[PRT] onDeviceConnected.");
        // Ignored once the activity is destroyed, which leaves isPrintConnectDisconnect unchanged.
        if (activity.isDestroyed()) {
            return;
        }
        // Clearing the flag means the next onResume will not prompt for the earlier disconnect.
        isPrintConnectDisconnect = false;
        if (bluetoothDevice != null) {
            onPrinterSelected(new PrinterDevice(bluetoothDevice));
        }
    }

    /**
     * Connecting events are ignored.
     */
    @Override
    public void onDeviceConnecting(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice bluetoothDevice) {
        if (EfixPatchProxy.invoke2(bluetoothDevice, this, 2120).handled) {
            return;
        }
        // Handled like a deselection: onPrinterSelected(null) posts the bind-printer toast.
        PLog.i(TAG, "[PRT] onDeviceDisconnected.");
        // isPrintConnectDisconnect 保持不变，由 onRealDeviceDisconnected 处理
        onPrinterSelected(null);
    }

    /**
     * Called by PrinterListDialog and by this class. Only a null device has an effect (the toast);
     * a selected printer needs no UI here.
     */
    @Override
    public void onPrinterSelected(PrinterDevice selectedDevice) {
        if (EfixPatchProxy.invoke2(selectedDevice, this, 2125).handled) {
            return;
        }
        UiThreadHelper.runOnUiThread(() -> {
            if (EfixPatchProxy.invoke2(selectedDevice, this, 2126).handled) {
                return;
            }
            if (selectedDevice == null) {
                showDisconnectToast();
            }
        });
    }

    @Override
    public void onRealDeviceDisconnected(BluetoothDevice bluetoothDevice) {
        if (EfixPatchProxy.invoke2(bluetoothDevice, this, 2121).handled) {
            return;
        }
        PLog.i(TAG, "[PRT] onRealDeviceDisconnected.");
        UiThreadHelper.runOnUiThread(() -> {
            if (EfixPatchProxy.invoke1(this, 2129).handled) {
                return;
            }
            if (activity.isDestroyed()) {
                return;
            }
            // Set on the UI thread and only while the activity is alive; resumePrinter reads it on
            // the next onResume.
            isPrintConnectDisconnect = true;
            showDisconnectToast();
            updateDialog();
        });
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        if (EfixPatchProxy.invoke2(owner, this, 2099).handled) {
            return;
        }
        PLog.i(TAG, "[PRT] onResume, resumePrinter");
        resumePrinter();
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        if (EfixPatchProxy.invoke2(owner, this, 2098).handled) {
            return;
        }
        PLog.i(TAG, "[PRT] onStart, checkPrinterStatus");
        // Uses the throttled check, so a stop and start within 2 s does not toast again.
        checkPrinterStatus();
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        if (EfixPatchProxy.invoke2(owner, this, 2100).handled) {
            return;
        }
        PLog.i(TAG, "[PRT] onStop, printerStopScan");
        // Scanning stops on every onStop; the socket listener and lifecycle observer stay
        // registered until stop.
        printerStopScan();
    }

    // ========================= 打印机扫描与弹窗 =========================

    /**
     * 停止蓝牙打印机扫描
     */
    public void printerStopScan() {
        if (EfixPatchProxy.invoke1(this, 2115).handled) {
            return;
        }
        PrinterManager.getInstance().stopScan();
    }

    /** 显示打印机列表弹窗 */
    public void showPrinterDialog() {
        if (EfixPatchProxy.invoke1(this, 2107).handled) {
            return;
        }
        UiThreadHelper.runOnUiThread(() -> {
            if (EfixPatchProxy.invoke1(this, 2137).handled) {
                return;
            }
            try {
                // Built once with this helper as its selection listener. Unlike connectTipDialog,
                // it is kept after dismissal.
                if (printerListDialog == null) {
                    printerListDialog = new PrinterListDialog();
                    printerListDialog.setPrinterSelectedListener(this);
                }
                if (!activity.isDestroyed()) {
                    printerListDialog.show(activity.getSupportFragmentManager(), null);
                }
            } catch (Exception e) {
                PLog.e(TAG, e);
            }
        });
    }

    /**
     * 启动监听（注册生命周期和蓝牙回调）
     */
    public void start() {
        if (EfixPatchProxy.invoke1(this, 2095).handled) {
            return;
        }
        // The started flag turns repeated start calls into no-ops, so the socket listener is added
        // only once.
        if (started)
            return;
        started = true;

        // 添加蓝牙状态变化监听器
        PrinterSocketManager.getInstance().addListener(this);
        // 从站点基础设置中读取是否启用打印机提醒弹窗
        BasicSettingEntity.StationSettingDetailDTO settingDetailDTO = BasicSettingManager.getStationSettingDetail();
        // Re-read on each start that follows a stop, so a changed station setting takes effect
        // from the next start.
        abPrinterRemindDialog = settingDetailDTO != null && settingDetailDTO.printerMode == 1;
        // 注册生命周期监听
        activity.getLifecycle().removeObserver(selfObserver);
        activity.getLifecycle().addObserver(selfObserver);
        PLog.i(TAG, "[PRT] ops helper started");
    }

    /**
     * 停止监听并释放资源
     */
    public void stop() {
        if (EfixPatchProxy.invoke1(this, 2097).handled) {
            return;
        }
        // Does nothing unless start ran, so onDestroy after a manual stop is a no-op.
        if (!started)
            return;
        started = false;
        // 移除蓝牙监听器
        PrinterSocketManager.getInstance().removeListener(this);
        // 移除生命周期监听
        activity.getLifecycle().removeObserver(selfObserver);
        PLog.i(TAG, "[PRT] ops helper stopped");
    }
}
