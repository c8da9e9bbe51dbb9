package com.valdanor.station.stub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.util.Base64;

import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.util.zip.GZIPOutputStream;

/** A print job's printer socket and bytes for tests: packed as the pages hand them over, and as the printer's socket received them. */
public final class PrinterBytes {
    private PrinterBytes() {
    }

    /** Robolectric's Bluetooth socket, made the printer manager's socket (the connected printer's). */
    public static BluetoothSocket printerSocket() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        PrinterSocketManager.getInstance().socket = socket;
        return socket;
    }

    /** What was written to Robolectric's Bluetooth socket so far. */
    public static byte[] written(BluetoothSocket socket) throws IOException {
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        int read = sink.read(bytes, 0, bytes.length);
        assertEquals(bytes.length, Math.max(read, 0));
        return bytes;
    }

    /** The instruction gzipped and Base64-encoded, as the print content arrives. */
    public static String gzipBase64(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(bytes);
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
