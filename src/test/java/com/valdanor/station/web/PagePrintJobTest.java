package com.valdanor.station.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.valdanor.station.stub.PrinterBytes.gzipBase64;
import static com.valdanor.station.stub.PrinterBytes.printerSocket;
import static com.valdanor.station.stub.PrinterBytes.written;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.valdanor.station.biztools.utils.StringListHolder;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.web.module.JsApiReponse;
import com.valdanor.station.web.module.JsBridgeGetSelectedPackageList;
import com.valdanor.station.web.module.JsBridgeStartPrintingModule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A page prints the packages picked on a list screen, through the bridge modules as
 * StationJsBridge calls them: it reads the selected site orders (recorded by the list screen), then
 * hands its label commands to startPrinting, which writes them to the connected printer. The
 * printer is Robolectric's Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public class PagePrintJobTest {

    private static final byte[] LABEL = "TEXT 10,10,\"3\",0,1,1,\"SN1001\"\r\nPRINT 1\r\n".getBytes(StandardCharsets.US_ASCII);

    private BluetoothSocket socket;
    private JsApiContext context;

    @Before
    public void setUp() throws IOException {
        socket = printerSocket();
        socket.connect();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");
        shadowOf(printer).setName("QR-386A");
        ReflectionHelpers.setField(PrinterSocketManager.getInstance(), "device", printer);
        PhotoChooseActivity page = Robolectric.buildActivity(PhotoChooseActivity.class, new Intent()).setup().get();
        context = new JsApiContext(page, null);
    }

    @After
    public void disconnect() {
        PrinterSocketManager.getInstance().socket = null;
        ReflectionHelpers.setField(PrinterSocketManager.getInstance(), "device", null);
    }

    @Test
    public void pagePrintsTheSelectedPackagesOnTheConnectedPrinter() throws Exception {
        StringListHolder.getInstance().setItems(Arrays.asList("SN1001", "SN1002"));
        JsBridgeGetSelectedPackageList selected = new JsBridgeGetSelectedPackageList();
        selected.setContext(context);
        Answer list = new Answer();
        selected.getSelectedPackageList("{}", list);
        assertEquals(Arrays.asList("SN1001", "SN1002"), ((java.util.Map) list.await().data).get("siteOrderSnList"));

        Answer printed = print("QR-386A");

        assertTrue(printed.await().success);
        assertArrayEquals(LABEL, written(socket));
    }

    @Test
    public void printOnAnotherPrinterIsRefusedAndNothingIsWritten() throws Exception {
        JsApiReponse answer = print("OTHER-PRINTER").await();

        assertFalse(answer.success);
        assertEquals(-1, answer.errorCode);
        assertEquals(0, written(socket).length);
    }

    private Answer print(String printerName) throws Exception {
        JSONObject request = new JSONObject()
                .put("name", printerName)
                .put("hideLoading", true)
                .put("printContent", new org.json.JSONArray().put(gzipBase64(LABEL)));
        JsBridgeStartPrintingModule module = new JsBridgeStartPrintingModule();
        module.setContext(context);
        Answer answer = new Answer();
        module.startPrinting(request.toString(), answer);
        return answer;
    }

    /** The page's callback; the print answers from a worker thread. */
    private static class Answer implements JsApiCallback {
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile JsApiReponse reponse;

        @Override
        public void onResult(JsApiReponse reponse) {
            this.reponse = reponse;
            done.countDown();
        }

        @Override
        public void onEvent(JSONObject data) {
        }

        JsApiReponse await() throws InterruptedException {
            for (int i = 0; i < 100 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, done.getCount());
            return reponse;
        }
    }
}
