package com.valdanor.station.functional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MobileValidatorTest {

    @Test
    public void acceptsOnlyMainlandMobileNumbers() {
        assertTrue(MobileValidator.isValid("13812345678"));
        assertTrue(MobileValidator.isValidMobile(" 19912345678 "));
        assertFalse(MobileValidator.isValid("12812345678"));   // 2nd digit 2
        assertFalse(MobileValidator.isValid("1381234567"));    // 10 digits
        assertFalse(MobileValidator.isValid("138123456789"));  // 12 digits
        assertFalse(MobileValidator.isValid("138****5678"));   // masked
        assertFalse(MobileValidator.isMobileNumber(""));
        assertFalse(MobileValidator.isMobile(null));
    }

    @Test
    public void shelfAndWaybillCodes() {
        assertTrue(MobileValidator.isValidShelfCode("2B-41"));
        assertTrue(MobileValidator.isValidShelfCode("B7")); // the town's one-part shelf
        assertTrue(MobileValidator.isValidShelfCode("3 — 12"));
        assertFalse(MobileValidator.isValidShelfCode("A-1-2"));
        assertFalse(MobileValidator.isValidShelfCode("-12"));
        assertTrue("A1-2".matches(MobileValidator.shelfCodeRegex()));
        // the rural pages' rule: a shelf and a level, so neither a waybill nor a one-part shelf
        assertFalse("YT1234567890123".matches(MobileValidator.shelfCodeRegex()));
        assertFalse("B7".matches(MobileValidator.shelfCodeRegex()));

        assertTrue(MobileValidator.isValidWaybillCode("YT1234567890123"));
        assertFalse(MobileValidator.isValidWaybillCode("12345"));
        assertFalse(MobileValidator.isValidWaybillCode("YT12 3456"));
    }

    @Test
    public void dialOpensTheDiallerWithTheNumber() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MobileValidator.dial(activity, "13812345678");
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:13812345678", intent.getData().toString());
    }
}
