package com.valdanor.pinduoduo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valdanor.pinduoduo.basekit.util.TimeStamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * A countdown text started with an end time ticks on the main looper until that time, then
 * reports the end once.
 */
@RunWith(RobolectricTestRunner.class)
public class CountDownTextViewTest {

    private int ticks;
    private int ends;

    @Test
    public void aStartedCountDownTicksUntilItsEndTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CountDownTextView view = new CountDownTextView(activity, null);
        // Shown on the page, which keeps it: its tick handler holds it only weakly
        activity.setContentView(view);
        view.setCountDownListener(new ProgressCallback() {
            @Override
            public void onStart() {
                ends++;
            }

            @Override
            public void onProgress(long endTime, long now) {
                ticks++;
            }
        });

        // The end time is on the device clock, which the looper's clock doesn't move
        view.start(TimeStamp.getRealLocalTimeV2() + 5000);
        long guard = System.currentTimeMillis() + 60000;
        while (ends == 0 && System.currentTimeMillis() < guard) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertTrue("ticks before the end time", ticks >= 1);
        assertEquals("the end is reported once", 1, ends);
    }
}
