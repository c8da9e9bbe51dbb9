package com.valdanor.station.printer.printer;

/**
 * 打印机连接状态
 */
public @interface PrinterConnectStatus {
    /**
     * 已连接
     */
    int CONNECTED = 1;
    /**
     * 连接中
     */
    int CONNECTING = 2;
    /**
     * 未连接
     */
    int NOT_CONNECT = 3;
}
