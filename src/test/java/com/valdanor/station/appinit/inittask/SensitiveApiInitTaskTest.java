package com.valdanor.station.appinit.inittask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.valdanor.station.util.StartupUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

/**
 * The privacy rule the start installs: sensitive platform calls give nothing until the user has
 * agreed to the agreement of the first start, and the real value afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class SensitiveApiInitTaskTest {

    @Test
    public void sensitiveCallsWaitForTheAgreement() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator("46000");

        new SensitiveApiInitTask().onAppCreate(app);
        assertEquals("before agreeing", "", SensitiveApiGuard.getSimOperator(telephony));

        StartupUtils.markNotFirstLaunch(app);
        assertEquals("after agreeing", "46000", SensitiveApiGuard.getSimOperator(telephony));
    }
}
