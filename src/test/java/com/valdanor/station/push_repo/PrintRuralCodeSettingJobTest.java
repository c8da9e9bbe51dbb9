package com.valdanor.station.push_repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valdanor.router.Router;
import com.valdanor.station.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The rural code print setting (route print_rural_code_setting): the default page opens the mode
 * page, a chosen mode is saved as the default that the print page reads, and the default page
 * shows it again.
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
}
