package com.valdanor.station.uikit.widgets.progress2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.station.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The loading overlay a screen puts over itself while it waits: a spinner, with the message when
 * one is given, that locks the screen when asked and goes away on dismiss.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    private FrameLayout screen;
    private final ProgressDialogController controller = new ProgressDialogController();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new FrameLayout(activity);
        activity.setContentView(screen);
    }

    @Test
    public void messageStyleShowsTheTextAndSpinsUntilDismissed() {
        controller.show(screen, "加载中", true, ProgressStyle.MESSAGE.label);

        assertEquals(1, screen.getChildCount());
        View overlay = screen.getChildAt(0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue("a locked screen takes the touches", overlay.isClickable());
        assertEquals("加载中", ((TextView) overlay.findViewById(R.id.pb_message_text)).getText().toString());
        assertNotNull(overlay.findViewById(R.id.station_pb_icon).getAnimation());

        controller.dismiss();

        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void aSecondShowWhileLoadingAddsNothing() {
        controller.show(screen, "", false);
        controller.show(screen, "", false, ProgressStyle.BLACK.label);

        assertEquals(1, screen.getChildCount());
    }

    @Test
    public void anUnknownStyleFallsBackToThePlainSpinner() {
        controller.show(screen, "ignored", false, "no-such-style");

        View overlay = screen.getChildAt(0);
        assertNotNull(overlay.findViewById(R.id.station_pb_icon));
        assertEquals(null, overlay.findViewById(R.id.pb_message_text));
    }

    @Test
    public void aContainerThatIsNotAFrameGetsNoOverlay() {
        LinearLayout list = new LinearLayout(screen.getContext());

        controller.show(list, "加载中", false);

        assertEquals(0, list.getChildCount());
    }
}
