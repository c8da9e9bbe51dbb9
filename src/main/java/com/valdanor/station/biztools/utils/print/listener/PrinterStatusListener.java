package com.valdanor.station.biztools.utils.print.listener;

import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;

/** @describe: 打印机状态监听 */
public interface PrinterStatusListener {
    // 已连接
    void onAttached(PrinterDevice printerDevice);

    // 已断开
    void onDetached(PrinterDevice printerDevice);
}
