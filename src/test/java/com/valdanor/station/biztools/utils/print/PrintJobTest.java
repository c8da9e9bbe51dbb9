package com.valdanor.station.biztools.utils.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.util.Base64;

import com.valdanor.station.biztools.utils.print.printer.PrinterChannel;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * A print job as the web page's print bridge runs it: the server's print instruction (gzip, then
 * Base64) is handed to the connected printer's channel, which writes the unpacked commands to the
 * Bluetooth socket. The printer is Robolectric's Bluetooth socket; its sink holds what was written.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintJobTest {

    private static final byte[] LABEL = "SIZE 76 mm,130 mm\r\nTEXT 10,10,\"3\",0,1,1,\"A-12-3\"\r\nPRINT 1\r\n"
            .getBytes(StandardCharsets.US_ASCII);

    private BluetoothSocket socket;

    @Before
    public void connectPrinter() {
        socket = Shadow.newInstanceOf(BluetoothSocket.class);
        PrinterSocketManager.getInstance().socket = socket;
    }

    @After
    public void disconnect() {
        PrinterSocketManager.getInstance().removeConnectedSocket(socket);
        PrinterSocketManager.getInstance().socket = null;
    }

    @Test
    public void printInstructionReachesPrinterUnpacked() throws IOException {
        PrinterChannel printer = PrinterChannel.create(PrinterSocketManager.getInstance().getSocket());

        assertTrue(printer.writeHex(gzipBase64(LABEL)));

        assertArrayEquals(LABEL, written());
        // The write is over, so the socket is free for the next job.
        assertFalse(PrinterSocketManager.getInstance().isSocketTracked(socket));
    }

    @Test
    public void jobIsRefusedWhileAnotherWriteHoldsTheSocket() throws IOException {
        PrinterSocketManager.getInstance().addConnectedSocket(socket);

        assertFalse(PrinterChannel.create(socket).writeHex(gzipBase64(LABEL)));

        assertEquals(0, written().length);
    }

    private byte[] written() throws IOException {
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        int read = sink.read(bytes, 0, bytes.length);
        assertEquals(bytes.length, Math.max(read, 0));
        return bytes;
    }

    private static String gzipBase64(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(bytes);
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
