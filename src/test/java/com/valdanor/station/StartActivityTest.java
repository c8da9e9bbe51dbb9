package com.valdanor.station;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valdanor.station.common.LogoutHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The program's start: the application from the manifest, then the launcher with the agreement on a first start. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void firstStartShowsTheAgreementAndAcceptingGoesOn() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SampleApplication);
        // A first start has no account yet; a sign-in left by another test in this JVM is dropped.
        LogoutHelper.performLogout(RuntimeEnvironment.getApplication(), true, false, "test", "first start");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("AppAgreementDialog");
        assertNotNull("agreement shown on a first start", dialog);
        assertFalse(activity.isFinishing());

        // the dialog's window laid out as a phone lays it out (1080 x 2339 px, the window's size as its
        // attributes say): 不同意 and 同意 each have a finger's room inside the window
        Window window = ((DialogFragment) dialog).getDialog().getWindow();
        View decor = window.getDecorView();
        WindowManager.LayoutParams attrs = window.getAttributes();
        decor.measure(MeasureSpec.makeMeasureSpec(1080, attrs.width == WindowManager.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(2339, attrs.height == WindowManager.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        float dp = activity.getResources().getDisplayMetrics().density;
        for (int id : new int[]{R.id.tv_refuse, R.id.tv_confirm}) {
            TextView button = decor.findViewById(id);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            assertTrue(button.getText() + " is " + button.getWidth() / dp + " x " + button.getHeight() / dp + " dp at " + at[0] / dp + "," + at[1] / dp,
                    button.isShown() && button.getWidth() >= 48 * dp && button.getHeight() >= 40 * dp
                            && at[0] >= 0 && at[1] >= 0 && at[0] + button.getWidth() <= decor.getWidth() && at[1] + button.getHeight() <= decor.getHeight());
        }

        ((TextView) dialog.getView().findViewById(R.id.tv_confirm)).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertNotNull("goes on to sign-in or home", Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
