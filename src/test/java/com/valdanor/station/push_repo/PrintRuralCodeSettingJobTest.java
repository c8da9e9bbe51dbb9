package com.valdanor.station.push_repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.valdanor.station.printer.PrinterSettingJobTest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.printer.dialog.PrinterListDialog;
import com.valdanor.station.station_package_common.detail.PacketDetailJobTest;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.PrinterBytes;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The rural code print setting (route print_rural_code_setting): the default page opens the mode
 * page, a chosen mode is saved as the default that the print page reads, and the default page
 * shows it again. The village-code print page (route print_rural_code): a typed waybill prints its
 * addressee's village code, and a batch-scanned parcel comes into the station.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintRuralCodeSettingJobTest {

    @Test
    public void chosenModeIsSavedAsTheDefault() {
        Application app = RuntimeEnvironment.getApplication();
        Router.build("print_rural_code_setting").go(app);
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(PrintRuralCodeSettingActivity.class.getName(), open.getComponent().getClassName());
        PrintRuralCodeSettingActivity page = Robolectric.buildActivity(PrintRuralCodeSettingActivity.class, open).setup().get();

        page.findViewById(R.id.print_rural_setting_default_page).performClick();
        View modePage = page.findViewById(R.id.print_rural_setting_mode_page);
        assertEquals(View.VISIBLE, modePage.getVisibility());
        page.findViewById(R.id.print_rural_setting_inbound_option).performClick();
        assertTrue(page.findViewById(R.id.print_rural_setting_inbound_check).isSelected());
        page.findViewById(R.id.print_rural_setting_save).performClick();

        assertEquals(2, RuralPrintSettings.getPrintRuralCodeMode());
        assertEquals("入库且打印村码", ((TextView) page.findViewById(R.id.print_rural_setting_mode_text)).getText().toString());
        assertEquals(View.GONE, modePage.getVisibility());
    }

    @Test
    public void typedWaybillPrintsItsVillageCodeAndComesIn() throws Exception {
        StationServer server = ApiBackend.start();
        try {
            JsonObject village = new JsonObject();
            village.addProperty("v_code", "V031");
            village.addProperty("village_name", "Dongshan");
            server.table("villages").put("V031", village);
            JsonObject han = new JsonObject();
            han.addProperty("mobile", "13900005678");
            han.addProperty("customer_name", "Han Mei");
            han.addProperty("v_code", "V031");
            server.table("customers").put("13900005678", han);
            JsonObject scanned = new JsonObject();
            scanned.addProperty("package_id", 1);
            scanned.addProperty("waybill_code", "YT5000001");
            scanned.addProperty("wp_name", "Yunda");
            scanned.addProperty("mobile", "13900005678");
            scanned.addProperty("customer_name", "Han Mei");
            scanned.addProperty("shelf_number", "A1");
            server.table("candidates").put("1", scanned);
            // another of her parcels, in the station already
            JsonObject stored = scanned.deepCopy();
            stored.addProperty("package_id", "P2");
            stored.addProperty("waybill_code", "YT5000002");
            stored.addProperty("status", "in");
            server.table("packages").put("P2", stored);
            BluetoothSocket printer = Shadow.newInstanceOf(BluetoothSocket.class);
            PrinterSocketManager.getInstance().socket = printer;

            Application app = RuntimeEnvironment.getApplication();
            Router.build("print_rural_code").go(app);
            ShadowLooper.idleMainLooper();
            Intent open = shadowOf(app).getNextStartedActivity();
            PrintRuralCodeActivity page = Robolectric.buildActivity(PrintRuralCodeActivity.class, open).setup().get();
            // laid out in a phone's window, 设置 (the way to the default above) has room for a finger
            View window = page.getWindow().getDecorView();
            window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 1080, 1920);
            View settings = page.findViewById(R.id.print_rural_settings_button);
            assertTrue(settings.getWidth() + "x" + settings.getHeight(), settings.getWidth() > 0 && settings.getHeight() > 0);
            // the first visit asks what to do with parcels not in yet: bring them in and print
            StandardNormalDialog[] ask = new StandardNormalDialog[1];
            StationHome.advanceUntil(() -> {
                for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                    if (f instanceof StandardNormalDialog && f.getView() != null) {
                        ask[0] = (StandardNormalDialog) f;
                    }
                }
                return ask[0] != null;
            });
            Thread.sleep(600);
            ask[0].getView().findViewById(R.id.tv_normal_confirm).performClick();

            // a typed waybill, printed from the keyboard: its village code is printed, the parcel
            // comes in, and the list shows it
            StationKeyboardEditText waybill = page.findViewById(R.id.print_rural_waybill_input);
            waybill.setText("YT5000001");
            // the keyboard's 打印 key closes it (its own view needs a device's keyboard service)
            waybill.getKeyboardDismissListener().onKeyboardDismiss();
            RecyclerView results = page.findViewById(R.id.print_rural_result_list);
            StationHome.advanceUntil(() -> results.getAdapter().getItemCount() > 0);
            results.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            results.layout(0, 0, 1080, 1920);
            assertEquals("YT5000001 Yunda", ((TextView) results.getChildAt(0).findViewById(R.id.print_rural_waybill_text)).getText().toString());
            StringBuilder printed = new StringBuilder();
            StationHome.advanceUntil(() -> {
                try {
                    printed.append(new String(PrinterBytes.written(printer), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                return printed.indexOf("PRINT 1") > 0;
            });
            assertTrue(printed.toString(), printed.indexOf("\"V031\"") > 0 && printed.indexOf("\"Dongshan\"") > 0);
            assertTrue(server.table("candidates").isEmpty());
            boolean in = false;
            for (JsonObject p : server.table("packages").values()) {
                in |= "YT5000001".equals(p.get("waybill_code").getAsString()) && "in".equals(p.get("status").getAsString());
            }
            assertTrue(in);

            // her parcel in the station prints her village too (storing the first kept her village)
            waybill.setText("YT5000002");
            waybill.getKeyboardDismissListener().onKeyboardDismiss();
            StationHome.advanceUntil(() -> results.getAdapter().getItemCount() > 1);
            String second = PacketDetailJobTest.printedLabel(printer);
            assertTrue(second, second.contains("\"V031\"") && second.contains("YT5000002"));
        } finally {
            ApiBackend.stop(server);
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void printerIsPickedByAFingerOnItsRow() throws Exception {
        StationServer server = ApiBackend.start();
        try {
            // a printer paired on the phone, not connected yet
            PrinterSettingJobTest.pairedPrinter("00:11:22:33:60:03", "QR-603");

            Application app = RuntimeEnvironment.getApplication();
            Router.build("print_rural_code").go(app);
            ShadowLooper.idleMainLooper();
            PrintRuralCodeActivity page = Robolectric.buildActivity(PrintRuralCodeActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            Thread.sleep(600);
            page.findViewById(R.id.print_rural_print_button).performClick();
            PrinterListDialog[] picker = new PrinterListDialog[1];
            StationHome.advanceUntil(() -> {
                for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                    if (f instanceof PrinterListDialog && ((PrinterListDialog) f).getDialog() != null) {
                        picker[0] = (PrinterListDialog) f;
                    }
                }
                return picker[0] != null;
            });
            // the picker's window laid out as a phone's (411 x 891 dp at 420 dpi); a finger on the
            // middle of the printer's row
            View window = picker[0].getDialog().getWindow().getDecorView();
            window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 1080, 2339);
            RecyclerView rows = window.findViewById(R.id.rv_printers);
            View row = rows.getChildAt(0);
            assertEquals("QR-603", ((TextView) row.findViewById(R.id.station_tv_name)).getText().toString());
            Thread.sleep(600);
            StationHome.fingerTap(window, row);
            // the tapped printer is the one the station connects to
            StationHome.advanceUntil(() -> PrinterSocketManager.getInstance().getDevice() != null
                    && "00:11:22:33:60:03".equals(PrinterSocketManager.getInstance().getDevice().getAddress()));
            BluetoothDevice picked = PrinterSocketManager.getInstance().getDevice();
            assertEquals("00:11:22:33:60:03", picked == null ? null : picked.getAddress());
        } finally {
            ApiBackend.stop(server);
        }
    }
}
