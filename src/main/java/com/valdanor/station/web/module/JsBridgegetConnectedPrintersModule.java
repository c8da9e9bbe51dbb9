/*
 * Answers the JS call getConnectedPrinters with a list of at most one printer: the device held by
 * the PrinterSocketManager singleton when it reports a connection, otherwise an empty list. The
 * reply always succeeds with code 0 and the list wrapped in PrintersData.
 */
package com.valdanor.station.web.module;

import android.bluetooth.BluetoothDevice;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.annotation.JsInterface;

import java.util.ArrayList;
import java.util.List;

public class JsBridgegetConnectedPrintersModule implements JsApiModule {
    public static final String TAG="Module_getConnectedPrinters";
    public JsBridgegetConnectedPrintersModule() {

    }

    @JsInterface
    public void getConnectedPrinters(String params, JsApiCallback callback){
        // params is only logged; nothing is read from it.
        PLog.i(TAG,""+params);

        // Stays empty when no socket is connected, so the page gets an empty list rather than
        // null.
        List<JsPrinter> printers = new ArrayList<>();
        if(PrinterSocketManager.getInstance().isConnected()){
            Logger.i(TAG,"PrinterSocketManager isSocketConnected");
            BluetoothDevice currentDevice = PrinterSocketManager.getInstance().getDevice();
            // The printer name comes from wrapping the connected BluetoothDevice in a
            // PrinterDevice.
            PrinterDevice currentPrinter = new PrinterDevice(currentDevice);
            JsPrinter jsPrinter = new JsPrinter();
            jsPrinter.name = currentPrinter.getPrinterName();
            // The same fixed UUID string is reported for every printer; it is not read from the
            // device.
            jsPrinter.uuid = "00001101-0000-1000-8000-00805F9B34FB";
            printers.add(jsPrinter);
        }

        PrintersData data = new PrintersData();
        data.list = printers;

        JsApiReponse<PrintersData> response = new JsApiReponse<>(true, 0, "success", data);
        callback.onResult(response);
    }

    public static class PrintersData{
        public List<JsPrinter> list;
    }

    public static class JsPrinter{
        public String name;
        public String uuid;
        public boolean isDefault;
    }
}
