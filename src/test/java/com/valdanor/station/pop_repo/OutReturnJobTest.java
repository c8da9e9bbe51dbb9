package com.valdanor.station.pop_repo;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.pop_repo.dialog.PopDialogFragment;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Returning a parcel to the courier (route out_return_page as the home menu's return entry opens
 * it): a parcel scanned in is found by its waybill, a reason and its state are picked from the
 * sheets, and on submit the parcel leaves the station as returned with that reason; another is
 * marked as a problem there (the home menu's return tile opens the page). For a station
 * whose settings turn on problem_pkg_refactor, the home tile opens the new flow (new_problem_detail)
 * instead, whose choices sheet takes the reason from its reason list, or marks the parcel as a
 * problem with a reason from the problem reasons.
 */
@RunWith(RobolectricTestRunner.class)
public class OutReturnJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        server = ApiBackend.start();
        StationHome.scanIn("YT8000001", "13800005678", "B2", "2001");
    }

    @After
    public void tearDown() {
        // the next test starts signed out (the old page's test signs in from the start)
        LogoutHelper.performLogout(RuntimeEnvironment.getApplication(), true, false, "OutReturnJobTest", "test done");
        ApiBackend.stop(server);
    }

    /** Opens an option row's sheet and taps the option at the given row. */
    private void pick(OutReturnActivity page, int row, int index) throws InterruptedException {
        Thread.sleep(600); // the page ignores a tap within 500 ms of an earlier one (ClickThrottle)
        page.findViewById(row).performClick();
        PopDialogFragment[] sheet = new PopDialogFragment[1];
        ApiBackend.await(() -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof PopDialogFragment && ((PopDialogFragment) f).getDialog() != null) {
                    sheet[0] = (PopDialogFragment) f;
                }
            }
            return sheet[0] != null;
        }, 60000);
        assertNotNull("no option sheet", sheet[0]);
        RecyclerView list = sheet[0].getDialog().findViewById(R.id.rv_pop_dialog);
        ApiBackend.await(() -> list.getChildCount() > index, 60000);
        list.getChildAt(index).performClick();
        // the sheet closes 100 ms after the tap, then slides away for 250 ms
        for (int i = 0; i < 100 && sheet[0].isAdded(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue("option sheet still open", !sheet[0].isAdded());
    }

    /** Waits for the page's lookup of the typed waybill to name the parcel; its answer leaves no spinner. */
    private static void awaitLookup(OutReturnActivity page, JsonObject parcel) throws InterruptedException {
        com.valdanor.station.pop_repo.component.FoundationComponent lookup = org.robolectric.util.ReflectionHelpers.getField(page, "popRepoController");
        String id = parcel.get("package_id").getAsString();
        ApiBackend.await(() -> id.equals(lookup.packageId), 60000);
        assertEquals(id, lookup.packageId);
        assertEquals(View.GONE, page.findViewById(R.id.pb_loading).getVisibility());
    }

    @Test
    public void parcelIsReturnedWithItsReason() throws Exception {
        // the home menu's return tile, for a station on the old returns page
        StationHome station = StationHome.on(server);
        station.addHomeMenuTile("退回快递", 9, "");
        MainActivity main = station.home();
        StationHome.homeMenuTile(main, "退回快递").performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OutReturnActivity.class.getName(), intent.getComponent().getClassName());
        OutReturnActivity page = Robolectric.buildActivity(OutReturnActivity.class, intent).setup().get();

        ((EditTextWithDelete) page.findViewById(R.id.et_input_edit)).setText("YT8000001");
        awaitLookup(page, server.table("packages").values().iterator().next());
        // a parcel in the station can be returned or marked as a problem: returned
        pick(page, R.id.rl_return_option, 0);
        assertEquals("退回快递公司", ((android.widget.TextView) page.findViewById(R.id.tv_problem_title)).getText().toString());

        pick(page, R.id.group_reason, 1);
        pick(page, R.id.wrong_return, 0);
        View submit = page.findViewById(R.id.btn_submit);
        assertTrue(submit.isEnabled());
        Thread.sleep(600);
        submit.performClick();

        JsonObject parcel = server.table("packages").values().iterator().next();
        ApiBackend.await(() -> "returned".equals(parcel.get("status").getAsString()) && parcel.has("returned_status")
                && page.findViewById(R.id.pb_loading).getVisibility() == View.GONE, 60000);
        assertEquals("returned", parcel.get("status").getAsString());
        assertEquals("拒收", parcel.get("returned_reason_desc").getAsString());
        assertEquals("300", parcel.get("returned_status").getAsString());

        // another parcel marked as a problem (破损) on the same page; it stays in
        JsonObject other = station.parcelIn("YT8000002", "13800005678", "2002");
        ((EditTextWithDelete) page.findViewById(R.id.et_input_edit)).setText("YT8000002");
        awaitLookup(page, other);
        pick(page, R.id.rl_return_option, 1);
        pick(page, R.id.wait_problem, 0);
        Thread.sleep(600); // the submit ignores a second tap within 500 ms
        submit.performClick();
        ApiBackend.await(() -> other.has("problem_reason"), 60000);
        assertEquals(1, other.get("problem_reason").getAsInt());
        assertEquals("in", other.get("status").getAsString());
    }

    /** The camera's read of a waybill, as a phone's scanner hands it to the page. */
    private static com.valdanor.station.biztools.ocr.ScanResult2 cameraRead(String waybill) {
        com.valdanor.station.biztools.ocr.ScanResult2 read = new com.valdanor.station.biztools.ocr.ScanResult2();
        read.ocrResult = new com.dorridex.station.OcrResult();
        read.ocrResult.waybillCode = waybill;
        return read;
    }

    @Test
    public void phoneCameraReadsAreTakenOneAfterAnother() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OutReturnActivity.class);
        intent.putExtra("pop_type", 2);
        intent.putExtra("page_from", 2);
        OutReturnActivity page = Robolectric.buildActivity(OutReturnActivity.class, intent).setup().get();
        EditTextWithDelete input = page.findViewById(R.id.et_input_edit);
        page.getResult(cameraRead("YT8000001"));
        ApiBackend.await(() -> "YT8000001".equals(input.getCurrentText()), 60000);
        page.getResult(cameraRead("YT8000002"));
        ApiBackend.await(() -> "YT8000002".equals(input.getCurrentText()), 60000);
        assertEquals("YT8000002", input.getCurrentText());
    }

    /**
     * The choices sheet's reason list, shown with the four reasons once they have come from the
     * stand-in (a list opened before shows none and is closed again).
     */
    private static RecyclerView reasonList(OutReturnDialogActivity sheet) throws InterruptedException {
        RecyclerView[] list = new RecyclerView[1];
        advanceUntil(() -> {
            Fragment chooser = sheet.getSupportFragmentManager().findFragmentByTag("return_reason");
            if (chooser == null) {
                sheet.findViewById(R.id.et_input_reason).performClick();
                return false;
            }
            if (chooser.getView() == null) {
                return false;
            }
            list[0] = chooser.getView().findViewById(R.id.rv_choose_list);
            if (list[0].getAdapter().getItemCount() == 0) {
                sheet.onBackPressed();
                return false;
            }
            return list[0].getChildCount() == 4;
        });
        assertEquals("reasons not shown", 4, list[0].getChildCount());
        return list[0];
    }

    /** Opens the choices sheet the page started, picks the reason at the row and hands the choices back. */
    private static void chooseReason(OutReturnOperateActivity page, int row, String reason) throws InterruptedException {
        ShadowActivity.IntentForResult toSheet = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(OutReturnDialogActivity.class.getName(), toSheet.intent.getComponent().getClassName());
        OutReturnDialogActivity sheet = Robolectric.buildActivity(OutReturnDialogActivity.class, toSheet.intent).setup().get();
        View confirm = sheet.findViewById(R.id.in_return_submit);
        // the status buttons pick from the returned states, which come with the sheet's own request
        advanceUntil(() -> !((com.valdanor.station.pop_repo.component.FoundationComponent) org.robolectric.util.ReflectionHelpers
                .getField(sheet, "reasonManager")).getReturnedStatuses().isEmpty());
        sheet.findViewById(R.id.tv_return_question_first).performClick();
        sheet.findViewById(R.id.tv_return_status_first).performClick();
        RecyclerView reasons = reasonList(sheet);
        if (toSheet.intent.getSerializableExtra("reason") == null) {
            // no return without a reason: the sheet's confirm waits for one
            assertFalse(confirm.isEnabled());
        }
        reasons.getChildAt(row).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(reason, ((android.widget.TextView) sheet.findViewById(R.id.et_input_reason)).getText().toString());
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());
        shadowOf(page).receiveResult(toSheet.intent, Activity.RESULT_OK, shadowOf(sheet).getResultIntent());
    }

    /** Types the waybill into the page and submits the return once the stand-in has accepted the waybill. */
    private static void returnParcel(OutReturnOperateActivity page, StationHome station, String waybill) throws InterruptedException {
        ((android.widget.EditText) page.findViewById(R.id.et_report_wave_order)).setText(waybill);
        View submit = page.findViewById(R.id.tv_submit);
        advanceUntil(submit::isEnabled);
        assertTrue(submit.isEnabled());
        submit.performClick();
        // and the page has taken the answer: it clears the form for the next parcel
        advanceUntil(() -> "returned".equals(station.parcel(waybill).get("status").getAsString()) && !submit.isEnabled());
    }

    @Test
    public void newFlowReturnsTwoParcelsWithTheirReasons() throws Exception {
        StationHome station = StationHome.start();
        try {
            JsonObject gray = new JsonObject();
            gray.addProperty("problem_pkg_refactor", true);
            JsonObject setting = new JsonObject();
            setting.add("gray_config", gray);
            station.server.table("basic_settings").put("7201", setting);
            station.addHomeMenuTile("退回快递", 9, "");
            station.parcelIn("YT8000011", "13800005678", "3001");
            station.parcelIn("YT8000012", "13800005679", "3002");
            MainActivity main = station.home();

            StationHome.homeMenuTile(main, "退回快递").performClick();
            ShadowLooper.idleMainLooper();
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals(OutReturnOperateActivity.class.getName(), open.getComponent().getClassName());
            OutReturnOperateActivity page = Robolectric.buildActivity(OutReturnOperateActivity.class, open).setup().get();

            chooseReason(page, 1, "拒收");
            returnParcel(page, station, "YT8000011");
            page.findViewById(R.id.tv_return_order_edit).performClick();
            chooseReason(page, 3, "破损");
            returnParcel(page, station, "YT8000012");

            JsonObject first = station.parcel("YT8000011");
            assertEquals("returned", first.get("status").getAsString());
            assertEquals("拒收", first.get("returned_reason_desc").getAsString());
            assertEquals("300", first.get("returned_status").getAsString());
            JsonObject second = station.parcel("YT8000012");
            assertEquals("returned", second.get("status").getAsString());
            assertEquals("破损", second.get("returned_reason_desc").getAsString());
            assertFalse(page.findViewById(R.id.tv_submit).isEnabled());
        } finally {
            station.stop();
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void newFlowMarksAProblemParcel() throws Exception {
        // the page as the home menu's return tile opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OutReturnOperateActivity.class);
        intent.putExtra("pop_type", 2);
        intent.putExtra("page_from", 2);
        OutReturnOperateActivity page = Robolectric.buildActivity(OutReturnOperateActivity.class, intent).setup().get();

        ShadowActivity.IntentForResult toSheet = shadowOf(page).getNextStartedActivityForResult();
        OutReturnDialogActivity sheet = Robolectric.buildActivity(OutReturnDialogActivity.class, toSheet.intent).setup().get();
        // laid out in a phone's window, a finger on 确定 before a choice leaves the sheet open with nothing sent
        View sheetWindow = sheet.getWindow().getDecorView();
        sheetWindow.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        sheetWindow.layout(0, 0, 1080, 2339);
        StationHome.fingerTap(sheetWindow, sheet.findViewById(R.id.in_return_submit));
        assertFalse(sheet.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sheet).getResultCode());
        com.valdanor.station.pop_repo.component.FoundationComponent reasons = org.robolectric.util.ReflectionHelpers.getField(sheet, "reasonManager");
        advanceUntil(() -> !reasons.getProblemReasons().isEmpty());
        sheet.findViewById(R.id.tv_return_question_second).performClick();
        sheet.findViewById(R.id.et_input_problem_reason).performClick();
        RecyclerView[] list = new RecyclerView[1];
        advanceUntil(() -> {
            Fragment chooser = sheet.getSupportFragmentManager().findFragmentByTag("problem_reason");
            return chooser != null && chooser.getView() != null
                    && (list[0] = chooser.getView().findViewById(R.id.rv_choose_list)).getChildCount() == 3;
        });
        list[0].getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        sheet.findViewById(R.id.in_return_submit).performClick();
        shadowOf(page).receiveResult(toSheet.intent, Activity.RESULT_OK, shadowOf(sheet).getResultIntent());

        ((android.widget.EditText) page.findViewById(R.id.et_report_wave_order)).setText("YT8000001");
        View submit = page.findViewById(R.id.tv_submit);
        advanceUntil(submit::isEnabled);
        submit.performClick();
        JsonObject parcel = server.table("packages").values().iterator().next();
        advanceUntil(() -> parcel.has("problem_reason") && !submit.isEnabled());
        assertEquals(3, parcel.get("problem_reason").getAsInt());
        assertEquals("in", parcel.get("status").getAsString());
    }
}
