/*
 * Reports a Bluetooth printer's name and address to the server before connecting and tells the
 * listener whether connecting may go on. A network failure still allows it and a server refusal
 * does not. When the refusal carries a message, the saved printer name is cleared, the socket is
 * closed, the disconnect time is recorded and the message is shown.
 */
package com.valdanor.station.biztools.utils.print.connection;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.melvetor.android.common.prefs.StationPrefs;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.biztools.utils.print.listener.DeviceConnectionListener;
import com.valdanor.station.biztools.utils.print.printer.PrinterManager;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.biztools.utils.print.c.PrintUtils;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

public class PrinterMacReporter {

    /**
     * 打印机mac上报，请求失败也让进行连接
     */
    public static void reportPrinterMac(final BluetoothDevice device, final DeviceConnectionListener listener) {

        HashMap<String, String> params = new HashMap<>();
        String printerName = device.getName();
        final String mac = device.getAddress();
        NullSafeOps.safeMapPut(params, "printer_name", printerName);
        // The address is sent without colons and in lower case, so "AA:BB:CC:11:22:33" becomes
        // "aabbcc112233".
        NullSafeOps.safeMapPut(params, "mac", mac.replaceAll(":", "").toLowerCase());

        // The raw name and colon-separated address are handed to PrintUtils before the request is
        // sent, whatever its outcome.
        PrintUtils.setFallbackDevice(printerName, mac);
        RequestUtil.postForm("/api/orion/basic/printer/sync", null, params, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onSuccess(int code, StationBaseHttpEntity o) {
                handleSyncResult(code, o);
            }

            @Override
            public void onFailure(int code, String msg) {
                // A request failure reports true, so the printer can still be connected.
                if (listener != null) {
                    listener.onDeviceResult(device, true);
                }
            }

            public void handleSyncResult(int code, StationBaseHttpEntity response) {

                if (response.success) {
                    Logger.i("PrintHelper", "printerMACReport suc");
                    if (listener != null) {
                        listener.onDeviceResult(device, true);
                    }
                    return;
                }

                Logger.i("PrintHelper", "printerMACReport: " + response.errorCode + " ; " + response.errorMsg);
                // Local printer state is torn down only when the server gives a message; an empty
                // message only leads to the false result below.
                if (!TextUtils.isEmpty(response.errorMsg)) {
                    StationPrefs.setPrinterName("");
                    PrinterSocketManager.getInstance().close();
                    PrinterManager.getInstance().markDisconnectTime();
                    ToastUtil.showLong(response.errorMsg);
                }

                if (listener != null) {
                    listener.onDeviceResult(device, false);
                }
            }
        });
    }
}
