/*
 * Tracks the connection state of a Bluetooth printer, shows it as a correct or error status icon,
 * shows reminder dialogs and queues print jobs. startPrinting sets up the reminder dialogs and
 * registers for socket events; unregisterPrinterListener removes that registration. Connect,
 * disconnect and selection events all end in onPrinterSelected, which updates the selected printer
 * name and the icon on the UI thread. A real disconnect seen while another page is on top sets
 * needsReconnect, and resumeAfterReconnect shows the reminder later if the printer is still
 * offline. The context must be an Activity, since the UI work is posted through it.
 */
package com.valdanor.station.push_repo.component;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.util.ActivityUtil;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.print.listener.BluetoothListener;
import com.valdanor.station.biztools.utils.print.printer.PrinterChannel;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.biztools.utils.print.printer.PrinterManager;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.printer.dialog.OnPrinterSelectedListener;
import com.valdanor.station.printer.task.PrinterTaskQueue;
import com.valdanor.station.push_repo.PrintRuralCodeActivity;
import com.valdanor.station.push_repo.PushRepoActivity;
import com.valdanor.station.push_repo.helper.PrinterDialogManager;
import com.valdanor.station.util.PageStackManager;

import java.util.Map;

/**
 * 打印机管理组件
 * 负责打印机连接、状态感知、提醒对话框和打印请求发送。
 */
public class PrinterComponent implements BluetoothListener, OnPrinterSelectedListener {

    private Context context;
    private ImageView statusIcon;
    private PrintRuralCodeActivity.ShowToastCallback callback;
    private String selectedPrinterName;
    /**
     * Set when a real disconnect could not be reported straight away; it is cleared by
     * resumeAfterReconnect or by a new connection.
     */
    private boolean needsReconnect = false;
    private PrinterDialogManager printHelper = new PrinterDialogManager();

    public PrinterComponent(Context context, ImageView statusIcon) {
        this.context = context;
        this.statusIcon = statusIcon;
    }

    public PrinterComponent(Context context, ImageView statusIcon, PrintRuralCodeActivity.ShowToastCallback callback) {
        this(context, statusIcon);
        this.callback = callback;
    }

    private static void printContent(String content) {
        PLog.i("PrinterComponent", "printer content:" + content);
        // Writes the content as hex to whatever socket the socket manager holds at that moment.
        PrinterChannel.create(PrinterSocketManager.getInstance().getSocket()).writeHex(content);
    }

    public void showPrinterListDialog() {
        printHelper.showPrinterListDialog();
    }

    /**
     * 若打印机已连接则直接选中，否则提示并检查连接
     */
    public void connectPrinter() {
        // An existing live connection is reported as selected straight away; otherwise the
        // callback toast is shown, the start reminder may appear, and a connection check is
        // scheduled.
        BluetoothDevice bluetoothDevice = PrinterSocketManager.getInstance().getDevice();
        if (PrinterSocketManager.getInstance().isConnected() && bluetoothDevice != null) {
            onPrinterSelected(new PrinterDevice(bluetoothDevice));
        } else {
            if (null != callback) {
                callback.showToast();
            }
            printHelper.maybeShowRemindOnStart();
            PrinterManager.getInstance().scheduleCheckConnect(null);
        }
    }

    /**
     * 若曾断开且当前仍未连接，则弹出提醒并清除重连标志
     */
    public void resumeAfterReconnect() {
        // The reminder appears only for a disconnect that was deferred and is still in effect, and
        // the flag is cleared so it shows once.
        if (needsReconnect && !PrinterSocketManager.getInstance().isConnected()) {
            printHelper.showRemindOnConnectChange();
            needsReconnect = false;
        }
    }

    /**
     * 初始化打印机提醒对话框，注册打印机连接监听。
     */
    public void startPrinting(Map<String, String> params, FragmentManager fragmentManager) {
        printHelper.setupPrinterRemind(params, this, fragmentManager);
        PrinterSocketManager.getInstance().addListener(this);
    }

    /**
     * 注销打印机连接监听
     */
    public void unregisterPrinterListener() {
        PrinterSocketManager.getInstance().removeListener(this);
    }

    /**
     * 停止蓝牙扫描
     */
    public void disconnectPrinter() {
        PrinterManager.getInstance().stopScan();
    }

    /**
     * 异步发送打印内容
     */
    public void printText(String content) {
        if (!TextUtils.isEmpty(content)) {
            // Empty content is dropped; anything else is written from the printer task queue, not
            // from the caller's thread.
            PrinterTaskQueue.getInstance().post(() -> printContent(content));
        }
    }

    /**
     * Null until the first selection event, and an empty string after a disconnect.
     */
    public String getSelectedPrinterName() {
        return selectedPrinterName;
    }

    public void onDeviceConnectChanged(JsonMessage message, boolean b) {
        // Acts only when the experiment flag is on (it defaults to true), the message is
        // device_connect_change and the flag argument is true; a null connected device is treated
        // as a disconnect.
        if (AbTest.isTrue("ab_station_printer_opt_2330", true)
                && NullSafeOps.safeStringEquals("device_connect_change", message.name) && b) {
            BluetoothDevice device = PrinterManager.getInstance().connectedDevice;
            onPrinterSelected(device == null ? null:new PrinterDevice(device));
        }
    }

    @Override
    public void onBluetoothChange(boolean b) {
        PLog.i("PrinterComponent", "onBluetoothChange. close:" + b);
        // The reminder depends on the flag, but the error icon and the closing of the printer list
        // dialog always follow.
        if (b) {
            printHelper.showRemindOnConnectChange();
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!ActivityUtil.isValid(context)) return;
                if (null != callback)
                    callback.showToast();
                statusIcon.setImageResource(R.drawable.icon_error);
                printHelper.dismissPrinterListDialog();
            }
        });
    }

    @Override
    public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
        // Events that arrive after the activity is destroyed are ignored; otherwise a new
        // connection clears any deferred reminder.
        if (((Activity) context).isDestroyed()) return;
        needsReconnect = false;
        PLog.i("PrinterComponent", "onDeviceConnected.");
        if (bluetoothDevice != null) {
            onPrinterSelected(new PrinterDevice(bluetoothDevice));
        }
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice bluetoothDevice) { }

    @Override
    public void onDeviceDisconnected(BluetoothDevice bluetoothDevice) {
        PLog.i("PrinterComponent", "onDeviceDisconnected.");
        // Passing null sets the name to empty, shows the callback toast and switches the icon to
        // the error state.
        onPrinterSelected(null);
    }

  

    @Override
    public void onPrinterSelected(PrinterDevice printer) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (printer != null) {
                    selectedPrinterName = printer.getPrinterName();
                    statusIcon.setImageResource(R.drawable.icon_correct);
                } else {
                    selectedPrinterName = "";
                    if (null != callback)
                        callback.showToast();
                    statusIcon.setImageResource(R.drawable.icon_error);
                }
            }
        });
    }

    @Override
    public void onRealDeviceDisconnected(BluetoothDevice device) {
        PLog.i("PrinterComponent", "onRealDeviceDisconnected.");
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!ActivityUtil.isValid(context)) return;
                // The reminder is shown now only if the push page is on top and the printer is
                // still offline; in any other case it is deferred through needsReconnect.
                if (PageStackManager.getInstance().getTopActivity() instanceof PushRepoActivity
                        && !PrinterSocketManager.getInstance().isConnected()) {
                    printHelper.showRemindOnConnectChange();
                } else {
                    needsReconnect = true;
                }
                if (null != callback)
                    callback.showToast();
                statusIcon.setImageResource(R.drawable.icon_error);
                printHelper.dismissPrinterListDialog();
            }
        });
    }
}
