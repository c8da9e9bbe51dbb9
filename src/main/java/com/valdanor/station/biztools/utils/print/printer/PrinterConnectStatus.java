/*
 * Annotation type that holds three int constants for a printer's connection state.
 */
package com.valdanor.station.biztools.utils.print.printer;

public @interface PrinterConnectStatus {

    int CONNECTED = 1;
    int CONNECTING = 2;
    int NOT_CONNECT = 3;
}
