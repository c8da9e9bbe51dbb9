package com.valdanor.station;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.valdanor.station.common.LogoutHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The program's start: the application from the manifest, then the launcher with the agreement on a first start. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void firstStartShowsTheAgreementAndAcceptingGoesOn() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SampleApplication);
        // A first start has no account yet; a sign-in left by another test in this JVM is dropped.
        LogoutHelper.performLogout(RuntimeEnvironment.getApplication(), true, false, "test", "first start");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("AppAgreementDialog");
        assertNotNull("agreement shown on a first start", dialog);
        assertFalse(activity.isFinishing());

        ((TextView) dialog.getView().findViewById(R.id.tv_confirm)).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertNotNull("goes on to sign-in or home", Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
