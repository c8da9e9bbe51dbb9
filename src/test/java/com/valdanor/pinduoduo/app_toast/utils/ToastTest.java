package com.valdanor.pinduoduo.app_toast.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The station's toasts: a message shows centred in the app's dark box, an empty one shows
 * nothing, and messages that come faster than a toast lasts are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class ToastTest {

    @Before
    public void setUp() {
        // the throttle and the reused toast are process-wide; each test starts like a fresh launch
        ReflectionHelpers.setStaticField(ToastUtil.class, "lastShowTime", 0L);
        ReflectionHelpers.setStaticField(ToastUtil.class, "toast", null);
    }

    private static String shownText() {
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull("a toast was shown", toast);
        return ((TextView) toast.getView()).getText().toString();
    }

    @Test
    public void aMessageShowsCentred() {
        ToastUtil.showToastAtCenter("入库成功");
        ShadowLooper.idleMainLooper();

        assertEquals("入库成功", shownText());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity() & Gravity.CENTER);
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void anEmptyMessageShowsNothing() {
        ToastUtil.showToastAtCenter("");
        ShadowLooper.idleMainLooper();

        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aSecondMessageRightAfterTheFirstIsDropped() {
        ToastUtil.showToastAtCenter("取件码 3-1-2001");
        ShadowLooper.idleMainLooper();
        ToastUtil.showToastWithDuration("请勿重复扫描", Gravity.BOTTOM, Toast.LENGTH_LONG);
        ShadowLooper.idleMainLooper();

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("取件码 3-1-2001", shownText());
    }
}
