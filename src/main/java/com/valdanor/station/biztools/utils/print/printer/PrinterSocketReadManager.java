/*
 * Holds the input side of the printer socket for reads. PrinterSocketManager hands over the socket
 * in onConnected through setSocket. It clears it with close() whenever it closes or replaces the
 * connection. read does one blocking InputStream.read into the caller's buffer and wraps the
 * outcome in a ReadResult.
 */
package com.valdanor.station.biztools.utils.print.printer;

import android.bluetooth.BluetoothSocket;

import com.valdanor.core.log.Logger;

import java.io.InputStream;

/**
 * 打印机读数据
 *
 */
public class PrinterSocketReadManager {

    private final String tag = "PrinterSocketReadManager";

    private static final PrinterSocketReadManager instance = new PrinterSocketReadManager();

    private BluetoothSocket socket;
    private InputStream inputStream;

    public static PrinterSocketReadManager getInstance() {
        return instance;
    }

    /**
     * If getInputStream throws, the socket is still stored and the error is only logged.
     */
    public void setSocket(BluetoothSocket socket) {
        try {
            this.socket = socket;
            this.inputStream = socket.getInputStream();
        } catch (Exception e) {
            Logger.e(tag, e);
        }
    }

    public void close() {
        this.socket = null;
        this.inputStream = null;
    }

    /**
     * A missing or unconnected socket clears the state and returns FAILURE with length 0. On
     * success, length is whatever InputStream.read returned, which is -1 at end of stream, so
     * callers check length as well as code.
     */
    public ReadResult read(byte[] data) {
        try {
            if (this.socket == null || !this.socket.isConnected()) {
                close();
                return new ReadResult(ReadResult.FAILURE, "not connect", 0);
            }
            int length;
            try {
                Logger.i(tag, "start read");
                length = inputStream.read(data);
                Logger.i(tag, "length == " + length + "; " + length);
            } catch (Exception e) {
                Logger.i(tag, e);
                return new ReadResult(ReadResult.FAILURE, e.toString(), 0);
            }
            return new ReadResult(ReadResult.SUCCESS, "suc", length);
        } catch (Exception e) {
            return new ReadResult(ReadResult.FAILURE, e.toString(), 0);
        }
    }

    public static class ReadResult {
        /**
         * SUCCESS is 0 and FAILURE is 1; on failure, message holds the exception text.
         */
        public static int SUCCESS = 0;
        public static int FAILURE = 1;

        public int code;
        String message;
        public int length;

        ReadResult(int code, String message, int length) {
            this.code = code;
            this.message = message;
            this.length = length;
        }
    }
}
