package com.valdanor.station.biztools.utils.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.valdanor.station.stub.PrinterBytes.gzipBase64;
import static com.valdanor.station.stub.PrinterBytes.printerSocket;
import static com.valdanor.station.stub.PrinterBytes.written;

import android.bluetooth.BluetoothSocket;

import com.valdanor.station.biztools.utils.print.printer.PrinterChannel;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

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
        socket = printerSocket();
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

        assertArrayEquals(LABEL, written(socket));
        // The write is over, so the socket is free for the next job.
        assertFalse(PrinterSocketManager.getInstance().isSocketTracked(socket));
    }

    @Test
    public void jobIsRefusedWhileAnotherWriteHoldsTheSocket() throws IOException {
        PrinterSocketManager.getInstance().addConnectedSocket(socket);

        assertFalse(PrinterChannel.create(socket).writeHex(gzipBase64(LABEL)));

        assertEquals(0, written(socket).length);
    }

}
