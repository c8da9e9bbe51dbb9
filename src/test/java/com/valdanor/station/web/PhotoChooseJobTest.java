package com.valdanor.station.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.valdanor.station.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * The photo picker a page opens: its list and buttons come up, and "done" hands the selection
 * back as multi_img.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoChooseJobTest {

    @Test
    public void doneReturnsTheSelectionToTheCaller() {
        Intent intent = new Intent().putExtra("max_count", 3);
        PhotoChooseActivity activity = Robolectric.buildActivity(PhotoChooseActivity.class, intent).setup().get();

        activity.findViewById(R.id.photo_choose_done).performClick();

        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertArrayEquals(new String[0], shadow.getResultIntent().getStringArrayExtra("multi_img"));
    }
}
