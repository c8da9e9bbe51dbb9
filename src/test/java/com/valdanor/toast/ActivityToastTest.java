package com.valdanor.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.station.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The toast the station's screens show: the message appears over the screen in the app's toast
 * box, a new message takes the place of the one shown, and it goes away after a short while.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityToastTest {

    @Test
    public void aMessageShowsOverTheScreenIsReplacedByTheNextAndGoesAway() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup screen = (ViewGroup) activity.getWindow().getDecorView();

        ToastUtil.showForActivity(activity, "入库成功");
        TextView shown = screen.findViewById(R.id.tv_toast_content);
        assertEquals("入库成功", shown.getText().toString());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ToastUtil.showForActivity(activity, "取件码 3-1-2001");
        View toast = null;
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof ToastView) {
                toast = screen.getChildAt(i);
            }
        }
        assertEquals("one message at a time", 1, ((ViewGroup) toast).getChildCount());
        assertEquals("取件码 3-1-2001",
                ((TextView) toast.findViewById(R.id.tv_toast_content)).getText().toString());

        // a short toast lasts 1.5 s from its own start
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, ((ViewGroup) toast).getChildCount());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertNull(screen.findViewById(R.id.tv_toast_content));
    }
}
