package com.valdanor.station.uikit.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.valdanor.station.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/**
 * The two-step range picker of the list filters: the first confirm fixes the start and limits the
 * end to the allowed number of days after it, the second confirm hands both ends to the caller; an
 * end before the start is refused with a hint.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeRangeDialogTest {

    private Activity activity;
    private long[] picked;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        picked = null;
        TimeRangeDialog dialog = new TimeRangeDialog(activity, at(1, 0, 0), at(31, 23, 0), new com.bigkoo.pickerview.a_2() {
            @Override
            public void b(long startTime, long endTime) {
                picked = new long[]{startTime, endTime};
            }
        }, 3);
        dialog.show(at(10, 9, 30));
    }

    private static long at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, day, hour, minute, 0);
        return calendar.getTimeInMillis();
    }

    private NumberPicker wheel(int index) {
        return (NumberPicker) ((ViewGroup) activity.findViewById(R.id.timepicker)).getChildAt(index);
    }

    private void turn(int index, int value) {
        ReflectionHelpers.callInstanceMethod(wheel(index), "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, value),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    private void confirm() {
        activity.findViewById(R.id.tv_right).performClick();
    }

    @Test
    public void theStartLimitsTheEndAndBothReachTheCaller() {
        assertEquals(1, wheel(2).getMinValue());
        assertEquals(31, wheel(2).getMaxValue());

        confirm();

        assertEquals("确定", ((TextView) activity.findViewById(R.id.tv_right)).getText().toString());
        assertEquals(10, wheel(2).getMinValue());
        assertEquals("three days after the start", 13, wheel(2).getMaxValue());

        turn(2, 12);
        confirm();

        assertEquals(at(10, 9, 30), picked[0]);
        assertEquals(at(12, 9, 30), picked[1]);
        assertNull("the picker closed", activity.findViewById(R.id.timepicker));
    }

    @Test
    public void anEndBeforeTheStartIsRefused() {
        confirm();
        turn(3, 8);
        confirm();
        ShadowLooper.idleMainLooper();

        assertNull(picked);
        TextView hint = activity.getWindow().getDecorView().findViewById(R.id.tv_toast_content);
        assertEquals("结束时间不能早于开始时间", hint.getText().toString());
    }
}
