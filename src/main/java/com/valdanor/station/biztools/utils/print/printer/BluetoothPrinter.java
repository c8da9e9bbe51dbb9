/*
 * Sends print data to a Bluetooth printer over the socket given at construction. writeHex unpacks
 * its string with PrintUtils.gunzipBase64, writes it through writeBytes and records the command
 * and timing with PrinterUpgradeManager. The three-argument writeBytes puts the socket in
 * PrinterSocketManager's tracked list while it writes. It takes the socket off that list after the
 * flush or on an exception. A second write that finds the socket still on the list is refused with
 * a toast, and PrinterSocketManager.checkConnection reads the same list.
 */
package com.valdanor.station.biztools.utils.print.printer;

import android.bluetooth.BluetoothSocket;

import com.valdanor.almighty.util.StringUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.StringUtil;
import com.valdanor.station.biztools.utils.print.c.PrintUtils;
import com.valdanor.toast.ToastUtil;

import java.io.IOException;
import java.io.OutputStream;

public class BluetoothPrinter implements PrinterChannel {

    private BluetoothSocket socket;
    private OutputStream outputStream;

    public BluetoothPrinter(BluetoothSocket socket) {
        this.socket = socket;
    }

    /**
     * Returns null when there is no socket or when getOutputStream fails. The stream is fetched
     * again on each call and also kept in outputStream.
     */
    private OutputStream getOutputStream() {
        OutputStream out = null;
        try {
            if (socket == null) {
                return out;
            }
            out = socket.getOutputStream();
            outputStream = out;
        } catch (IOException e) {
            Logger.e("StationPrinter", e.getMessage());
            return null;
        }
        return out;
    }

    @Override
    public boolean writeHex(String hex) {
        PrinterUpgradeManager.PrintCommandRecord printCommandRecord = new PrinterUpgradeManager.PrintCommandRecord();
        printCommandRecord.command = hex;
        long startTime = System.currentTimeMillis();
        // Empty input returns false before anything is written, and no print record is added.
        if(StringUtil.isEmpty(hex)){
            return false;
        }
        boolean b = writeBytes(PrintUtils.gunzipBase64(hex));
        printCommandRecord.startTime = System.currentTimeMillis();
        printCommandRecord.writeTime = System.currentTimeMillis() - startTime;
        PrinterUpgradeManager.getInstance().addPrintRecord(printCommandRecord);
        return b;
    }

    @Override
    public boolean writeBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return false;
        }

        return writeBytes(bytes, 0, bytes.length);
    }

    /**
     * offset and length go to OutputStream.write unchecked; the empty check covers only the array
     * itself.
     */
    public boolean writeBytes(byte[] bytes, int offset, int length) {
        if (bytes == null || bytes.length == 0) {
            return false;
        }

        try {
            OutputStream out = getOutputStream();
            if (out == null) {
                Logger.i("StationPrinter", "getOutputStream null");
                return false;
            }

            // A socket still on the tracked list means another write has not finished. This write
            // is refused, and the toast shows the ROM note, or a fixed failure text when the note
            // is empty.
            if (PrinterSocketManager.getInstance().isSocketTracked(socket)) {
                String port = PrinterUpgradeManager.getInstance().getRomNote();
                if (StringUtils.isEmpty(port))
                    port = "打印失败";
                ToastUtil.showShort(port);
                return false;
            }

            PrintUtils.reportPrint(PrinterManager.getInstance().connectedDevice);
            // The socket is put on the list before the write and taken off after the flush below
            // or in the catch, so the mark covers exactly the write and the flush.
            PrinterSocketManager.getInstance().addConnectedSocket(socket);

            out.write(bytes, offset, length);

            out.flush();
            PrinterSocketManager.getInstance().removeConnectedSocket(socket);
            return true;
        } catch (Exception e) {
            Logger.e("StationPrinter", e);
            CrashPlugin.getInstance().reportHandled(new Throwable("print write exception:" + NullSafeOps.safeExceptionMessage(e)));
            if (socket != null){
                PrinterSocketManager.getInstance().removeConnectedSocket(socket);
            }
            return false;
        }
    }
}
