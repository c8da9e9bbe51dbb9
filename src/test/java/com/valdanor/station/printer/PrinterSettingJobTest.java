package com.valdanor.station.printer;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static com.valdanor.station.stub.PrinterBytes.gzipBase64;
import static com.valdanor.station.stub.PrinterBytes.printerSocket;
import static com.valdanor.station.stub.PrinterBytes.written;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.biztools.utils.print.printer.PrinterManager;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.printer.task.PrinterTaskQueue;
import com.valdanor.station.printer.ui.PrinterOperateDialog;
import com.valdanor.station.printer.ui.PrinterRenameDialog;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.PrinterStandIn;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The print template settings (route printer_template, opened for a ship): the page shows the
 * ship's saved settings, a changed setting is saved for that ship, and the test label for the
 * settings goes to the connected printer. The printer manager (route printer_manager, opened with
 * the mac of the station's printer to be replaced): a tapped paired printer is connected and kept
 * in the old one's place; a printer whose model asks for a verification code is connected once it
 * took the code the station worked out for it, and its firmware report offers the newer firmware.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        server = ApiBackend.start();
    }

    @After
    public void tearDown() {
        // the printer a job connected is let go, so that the next job connects again
        PrinterSocketManager.getInstance().close();
        ApiBackend.stop(server);
    }

    @Test
    public void showsAndSavesTheShipsTemplate() throws Exception {
        // the ship's settings saved before: the small template, 5 mm to the right
        JsonObject saved = new JsonObject();
        saved.addProperty("ship_id", "S1");
        saved.addProperty("print_template", 1);
        saved.addProperty("print_logo", 0);
        saved.addProperty("custom_offset", 1);
        saved.addProperty("horizontal_offset", 5);
        saved.addProperty("vertical_offset", 0);
        saved.addProperty("print_reverse", 0);
        server.table("print_templates").put("S1", saved);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrinterSettingActivity.class);
        intent.putExtra("ship_id", "S1");
        PrinterSettingActivity page = Robolectric.buildActivity(PrinterSettingActivity.class, intent).setup().get();

        TextView horizontal = page.findViewById(R.id.g6);
        ApiBackend.await(() -> "5mm".contentEquals(horizontal.getText()), 10000);
        assertEquals("5mm", horizontal.getText().toString());

        // the logo's switch on the row that names it
        assertTrue("no 打印Logo on the logo switch's row", labelled((View) page.findViewById(R.id.eu).getParent(), "打印Logo") != null);
        page.findViewById(R.id.eu).performClick(); // the logo switched on
        page.findViewById(R.id.kt).performClick();
        ApiBackend.await(() -> server.table("print_templates").get("S1").get("print_logo").getAsInt() == 1, 10000);
        JsonObject now = server.table("print_templates").get("S1");
        assertEquals(1, now.get("print_logo").getAsInt());
        assertEquals(1, now.get("print_template").getAsInt());
        assertEquals(5, now.get("horizontal_offset").getAsInt());
    }

    @Test
    public void choosesTheShipsTemplate() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrinterSettingActivity.class);
        intent.putExtra("ship_id", "S3");
        PrinterSettingActivity page = Robolectric.buildActivity(PrinterSettingActivity.class, intent).setup().get();
        RadioButton large = page.findViewById(R.id.ve);
        advanceUntil(large::isChecked); // a ship not set yet: the large template
        RadioButton small = page.findViewById(R.id.vd);
        assertEquals(page.getString(R.string.station_print_template_small), small.getText().toString());
        small.performClick();
        page.findViewById(R.id.kt).performClick();
        advanceUntil(() -> server.table("print_templates").containsKey("S3"));
        assertEquals(1, server.table("print_templates").get("S3").get("print_template").getAsInt());
    }

    @Test
    public void testLabelReachesTheConnectedPrinter() throws Exception {
        // the printer the station connected to
        BluetoothSocket socket = printerSocket();
        socket.connect();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");
        shadowOf(printer).setName("QR-386A");
        ReflectionHelpers.setField(PrinterSocketManager.getInstance(), "device", printer);
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrinterSettingActivity.class);
            intent.putExtra("ship_id", "S2");
            PrinterSettingActivity page = Robolectric.buildActivity(PrinterSettingActivity.class, intent).setup().get();
            ApiBackend.await(() -> page.findViewById(R.id.jy).getVisibility() == View.GONE, 10000); // the ship's settings: no offset

            page.findViewById(R.id.ku).performClick();
            StringBuilder label = new StringBuilder();
            ApiBackend.await(() -> label.append(read(socket)).toString().endsWith("PRINT 1\r\n"), 10000);
            assertEquals("SIZE 100 mm,180 mm\r\nDIRECTION 0\r\nREFERENCE 0,0\r\nCLS\r\n"
                    + "TEXT 10,60,\"3\",0,1,1,\"TEST QR-386A\"\r\nPRINT 1\r\n", label.toString());
        } finally {
            PrinterSocketManager.getInstance().socket = null;
            ReflectionHelpers.setField(PrinterSocketManager.getInstance(), "device", null);
        }
    }

    @Test
    public void pairedPrinterTakesTheOldOnesPlace() throws Exception {
        // the station's printer so far, and the model of the new one
        JsonObject old = new JsonObject();
        old.addProperty("mac", "aabbcc000001");
        old.addProperty("printer_name", "QR-200");
        server.table("printers").put("aabbcc000001", old);
        JsonObject model = new JsonObject();
        model.addProperty("check_code", "1b4000");
        server.table("printer_models").put("QR-386A", model);
        // the new printer, paired on the phone
        pairedPrinter("00:11:22:33:AA:BB", "QR-386A");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrinterManagerActivity.class);
        intent.putExtra("mac", "AA:BB:CC:00:00:01");
        PrinterManagerActivity page = Robolectric.buildActivity(PrinterManagerActivity.class, intent).setup().get();
        RecyclerView list = page.findViewById(R.id.rv_printers);
        // laid out in a phone's window, the list fills the width
        View window = page.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        assertEquals(page.findViewById(android.R.id.content).getWidth(), list.getWidth());
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        list.findViewById(R.id.station_ll_paired_row).performClick();

        advanceUntil(() -> page.isFinishing() && PrinterOperateDialog.checkResponse != null
                && "1b4000".equals(PrinterOperateDialog.checkResponse.result.check_code));
        assertTrue(page.isFinishing());
        assertEquals("00112233aabb", server.table("printers").get("aabbcc000001").get("transferred_to").getAsString());
        assertEquals("QR-386A", server.table("printers").get("00112233aabb").get("printer_name").getAsString());
        assertEquals("1b4000", PrinterOperateDialog.checkResponse.result.check_code);
    }

    @Test
    public void verifiedPrinterReportsItsFirmware() throws Exception {
        // a model that asks for a verification code first and tells its firmware version
        JsonObject version = new JsonObject();
        version.addProperty("type", "firmware_version");
        version.addProperty("command", "1b7646");
        version.addProperty("joint_count", 1);
        JsonArray commands = new JsonArray();
        commands.add(version);
        JsonObject model = new JsonObject();
        model.addProperty("random_command", "1b7252");
        model.add("commands", commands);
        server.table("printer_models").put("QR-488", model);
        // the printer's code as its maker registered it, and the model's newest firmware
        JsonObject code = new JsonObject();
        code.addProperty("code", "5a3c91");
        server.table("printer_codes").put("00112233ccdd", code);
        JsonObject rom = new JsonObject();
        rom.addProperty("version", "2.1.0");
        rom.addProperty("download_url", server.baseUrl() + "/files/qr488-2.1.0.bin");
        rom.addProperty("note", "打印更快");
        server.table("printer_roms").put("QR-488", rom);
        pairedPrinter("00:11:22:33:CC:DD", "QR-488");

        PrinterManagerActivity page = Robolectric.buildActivity(PrinterManagerActivity.class).setup().get();
        RecyclerView list = page.findViewById(R.id.rv_printers);
        layOut(list);
        list.findViewById(R.id.station_ll_paired_row).performClick();
        // the printer at the other end of the link the tap opened, with its code and firmware
        BluetoothSocket link = PrinterSocketManager.getInstance().getSocket();
        PrinterStandIn device = new PrinterStandIn(shadowOf(link).getOutputStreamSink(), shadowOf(link).getInputStreamFeeder(),
                "1b7252", "5a3c91", Collections.singletonMap("1b7646", "2.0.3".getBytes(StandardCharsets.US_ASCII)));
        try {
            advanceUntil(() -> {
                layOut(list);
                TextView hint = list.findViewById(R.id.tv_upgrade_printer_hint);
                return hint != null && "有新版本，升级后享更多功能".contentEquals(hint.getText());
            });
            // connected only once the printer took the code the station worked out for it
            assertEquals(page.getString(R.string.station_printer_connect_status_connected),
                    ((TextView) list.findViewById(R.id.station_tv_connect_status)).getText().toString());
            assertEquals(View.VISIBLE, list.findViewById(R.id.btn_upgrade_printer).getVisibility());
            assertEquals("2.0.3", server.table("printer_reports").get("00112233ccdd").get("firmware_version").getAsString());
        } finally {
            device.stop();
        }
    }

    @Test
    public void operateDialogRenamesAPrinter() throws Exception {
        pairedPrinter("00:11:22:33:EE:FF", "QR-386A");
        PrinterManagerActivity page = Robolectric.buildActivity(PrinterManagerActivity.class).setup().get();
        RecyclerView list = page.findViewById(R.id.rv_printers);
        layOut(list);
        list.findViewById(R.id.station_iv_operate_printer).performClick();
        // the printer's operate dialog (under its name), its rename button found by its label
        FragmentManager fm = page.getSupportFragmentManager();
        advanceUntil(() -> fm.findFragmentByTag("QR-386A") != null && fm.findFragmentByTag("QR-386A").getView() != null);
        labelled(fm.findFragmentByTag("QR-386A").getView(), page.getString(R.string.station_printer_operate_rename)).performClick();
        Fragment[] rename = new Fragment[1];
        advanceUntil(() -> {
            for (Fragment f : fm.getFragments()) {
                rename[0] = f instanceof PrinterRenameDialog && f.getView() != null ? f : rename[0];
            }
            return rename[0] != null;
        });
        ((EditText) rename[0].getView().findViewById(R.id.et_printer_name)).setText("前台打印机");
        rename[0].getView().findViewById(R.id.tv_rename_ok).performClick();
        advanceUntil(() -> {
            layOut(list);
            return "前台打印机".contentEquals(((TextView) list.findViewById(R.id.station_tv_name)).getText());
        });
        assertEquals("前台打印机", ((TextView) list.findViewById(R.id.station_tv_name)).getText().toString());
    }

    @Test
    public void selfCheckPrintsTheCodeOfThePrinterItWasTappedFor() throws Exception {
        // the connected printer's model and another model, each with its own self-check page
        byte[] selfCheck = "SELFTEST QR-386A\r\n".getBytes(StandardCharsets.US_ASCII);
        JsonObject model = new JsonObject();
        model.addProperty("check_code", gzipBase64(selfCheck));
        server.table("printer_models").put("QR-386A", model);
        JsonObject other = new JsonObject();
        other.addProperty("check_code", gzipBase64("SELFTEST QR-488\r\n".getBytes(StandardCharsets.US_ASCII)));
        server.table("printer_models").put("QR-488", other);
        pairedPrinter("00:11:22:33:EE:FF", "QR-386A");
        BluetoothSocket socket = printerSocket();
        socket.connect();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:EE:FF");
        shadowOf(printer).setName("QR-386A");
        ReflectionHelpers.setField(PrinterSocketManager.getInstance(), "device", printer);
        CountDownLatch hold = new CountDownLatch(1);
        try {
            // the connected printer's commands, as its operate dialog asked for them when opened before
            PrinterOperateDialog.loadCheckCommand(new PrinterDevice(printer));
            advanceUntil(() -> PrinterOperateDialog.checkResponse != null);
            PrinterManagerActivity page = Robolectric.buildActivity(PrinterManagerActivity.class).setup().get();
            RecyclerView list = page.findViewById(R.id.rv_printers);
            layOut(list);
            list.findViewById(R.id.station_iv_operate_printer).performClick();
            FragmentManager fm = page.getSupportFragmentManager();
            advanceUntil(() -> fm.findFragmentByTag("QR-386A") != null && fm.findFragmentByTag("QR-386A").getView() != null);
            // the printer queue still busy with an earlier job when self-check is tapped
            PrinterTaskQueue.getInstance().post(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            Thread.sleep(600);
            fm.findFragmentByTag("QR-386A").getView().findViewById(R.id.tv_check_myself).performClick();
            // meanwhile the commands of another printer are asked for
            BluetoothDevice another = ShadowBluetoothDevice.newInstance("00:11:22:33:CC:DD");
            shadowOf(another).setName("QR-488");
            PrinterOperateDialog.loadCheckCommand(new PrinterDevice(another));
            advanceUntil(() -> PrinterOperateDialog.checkResponse != null && "QR-488".equals(PrinterOperateDialog.checkResponse.deviceName));
            hold.countDown();
            CountDownLatch drained = new CountDownLatch(1);
            PrinterTaskQueue.getInstance().post(drained::countDown);
            assertTrue(drained.await(5, TimeUnit.MINUTES));
            assertEquals(new String(selfCheck, StandardCharsets.US_ASCII), read(socket));
        } finally {
            hold.countDown();
            PrinterSocketManager.getInstance().socket = null;
            ReflectionHelpers.setField(PrinterSocketManager.getInstance(), "device", null);
        }
    }

    @Test
    public void grantedBluetoothStartsTheListsScan() throws Exception {
        pairedPrinter("00:11:22:33:AA:CC", "QR-386A"); // Bluetooth on, connect and scan allowed by the user
        // the install's part: Robolectric's package manager holds what the manifest declares, but the
        // app's permission checks see only granted permissions, so the normal ones are granted here
        Application app = RuntimeEnvironment.getApplication();
        for (String normal : new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.BLUETOOTH_ADMIN}) {
            if (app.getPackageManager().checkPermission(normal, app.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                shadowOf(app).grantPermissions(normal);
            }
        }
        PrinterManagerActivity page = Robolectric.buildActivity(PrinterManagerActivity.class).setup().get();
        RecyclerView list = page.findViewById(R.id.rv_printers);
        layOut(list);
        shadowOf(Looper.getMainLooper()).idle(); // a toast the header asked for is shown
        // the list's search header shows the scan running rather than asking for the Bluetooth permission
        ImageView spinner = list.findViewById(R.id.station_iv_loading);
        Toast toast = ShadowToast.getLatestToast();
        assertNotEquals("请先开启蓝牙权限", toast == null ? null : ((TextView) toast.getView()).getText().toString());
        assertTrue(spinner.getAnimation() != null && !spinner.getAnimation().hasEnded());
        // the phone reports the scan started: the header, refreshed 500 ms later, still shows it spinning
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertTrue(spinner.getVisibility() == View.VISIBLE && !spinner.getAnimation().hasEnded());
    }

    /** The shown TextView of a view tree that reads the label, or null. */
    private static View labelled(View v, String label) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && label.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = labelled(((ViewGroup) v).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A printer paired on the phone, Bluetooth on, in the adapter the printer manager lists from
     * (Robolectric makes each test a new default adapter; the manager keeps the one it was made with).
     */
    public static void pairedPrinter(String mac, String name) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(printer).setName(name);
        shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING)));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ReflectionHelpers.setField(PrinterManager.getInstance(), "bluetoothAdapter", adapter);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
    }

    /** What the printer's socket received since the last read. */
    private static String read(BluetoothSocket socket) {
        try {
            return new String(written(socket), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
