package com.valdanor.station;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.remote_config_default_impl.MmkvConfigImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Grey mode on the home screen: when the grey switch is on, turning it on for the screen draws
 * the whole view tree without colour, and turning it off restores colour; with the switch off the
 * screen is left alone.
 */
@RunWith(RobolectricTestRunner.class)
public class GrayModeTest {

    /** The experiment switch as the last update left it in the app's AB store. */
    private static void graySwitchOn() {
        new MmkvConfigImpl("mango_ab_exp", false).putString("ab_station_gray_mode_2370",
                "{\"a\":1,\"c\":{\"k\":\"ab_station_gray_mode_2370\",\"v\":\"true\",\"t\":\"tag_1\"}}");
    }

    private View screen;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView title = new TextView(activity);
        title.setText("驿站首页");
        title.setTextColor(Color.RED);
        activity.setContentView(title);
        screen = activity.findViewById(android.R.id.content).getRootView();
    }

    private Paint layerPaint() {
        return ReflectionHelpers.getField(screen, "mLayerPaint");
    }

    @Test
    public void greyOnDrawsWithoutColourAndOffRestoresIt() {
        // with the switch off the screen is left alone
        GrayModeHelper.setGrayMode(screen, true);
        assertEquals(View.LAYER_TYPE_NONE, screen.getLayerType());

        graySwitchOn();

        GrayModeHelper.setGrayMode(screen, true);

        assertEquals(View.LAYER_TYPE_HARDWARE, screen.getLayerType());
        ColorMatrixColorFilter filter = (ColorMatrixColorFilter) layerPaint().getColorFilter();
        assertNotNull(filter);
        ColorMatrix grey = new ColorMatrix();
        grey.setSaturation(0f);
        ColorMatrix used = new ColorMatrix();
        filter.getColorMatrix(used);
        assertArrayEquals(grey.getArray(), used.getArray(), 0.0001f);

        GrayModeHelper.setGrayMode(screen, false);

        assertNull(layerPaint() == null ? null : layerPaint().getColorFilter());
    }
}
