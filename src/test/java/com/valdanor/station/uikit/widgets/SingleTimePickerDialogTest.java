package com.valdanor.station.uikit.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.valdanor.station.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/**
 * The time picker the dynamic pages open: its day wheel stays inside the allowed days, confirm
 * hands the picked time to the caller and closes it, and a time outside the range starts at the
 * latest allowed one.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleTimePickerDialogTest {

    private Activity activity;
    private Long picked;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static long at(int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    private SingleTimePickerDialog open(long time) {
        SingleTimePickerDialog dialog = new SingleTimePickerDialog(activity, at(10, 8, 0, 0), at(20, 18, 30, 0),
                timestamp -> picked = timestamp);
        dialog.show(time);
        return dialog;
    }

    private NumberPicker wheel(int index) {
        return (NumberPicker) ((ViewGroup) activity.findViewById(R.id.timepicker)).getChildAt(index);
    }

    @Test
    public void wheelsStayInRangeAndConfirmGivesThePickedTime() {
        open(at(15, 12, 45, 30));

        assertEquals(View.VISIBLE, wheel(4).getVisibility());
        assertEquals("no seconds wheel", View.GONE, wheel(5).getVisibility());
        assertEquals(3, wheel(1).getValue());
        assertEquals(10, wheel(2).getMinValue());
        assertEquals(20, wheel(2).getMaxValue());

        // the finger turns the day wheel to the last allowed day
        ReflectionHelpers.callInstanceMethod(wheel(2), "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, 20),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));

        activity.findViewById(R.id.tv_right).performClick();

        assertEquals(Long.valueOf(at(20, 12, 45, 30)), picked);
        assertNull("the picker closed", activity.findViewById(R.id.timepicker));
    }

    @Test
    public void aTimeOutsideTheRangeStartsAtItsEnd() {
        open(at(25, 9, 0, 0));

        activity.findViewById(R.id.tv_right).performClick();

        assertEquals(Long.valueOf(at(20, 18, 30, 0)), picked);
    }
}
