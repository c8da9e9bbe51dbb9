package com.valdanor.station.biztools.utils.print.listener;

import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;

/** @describe: 打印异常监听 */
public interface PrintErrorListener {
    //打印失败
    void onPrintFailed(PrinterDevice printerDevice, String errorMsg);
}
