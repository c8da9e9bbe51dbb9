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

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.ab.AbTestRegistry;
import com.valdanor.core.ab.api.IAbTest;
import com.valdanor.core.ab.api.Optional;
import com.valdanor.core.ab.impl.AbTestProvider;
import com.valdanor.core.ab.impl.DefaultAbTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/**
 * Grey mode on the home screen: when the grey switch is on, turning it on for the screen draws
 * the whole view tree without colour, and turning it off restores colour; with the switch off the
 * screen is left alone.
 */
@RunWith(RobolectricTestRunner.class)
public class GrayModeTest {

    /** The experiment switch as the server would set it. */
    static boolean graySwitch;

    /** AB values: the default ones, with the grey switch from {@link #graySwitch}. */
    public static class GraySwitchAb implements AbTestProvider {
        private final DefaultAbTest defaults = new DefaultAbTest();

        @Override
        public Optional optional() {
            return defaults.optional();
        }

        @Override
        public IAbTest ab() {
            IAbTest base = defaults.ab();
            return (IAbTest) Proxy.newProxyInstance(IAbTest.class.getClassLoader(), new Class<?>[]{IAbTest.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("getExpValue") && "ab_station_gray_mode_2370".equals(args[0])) {
                            return String.valueOf(graySwitch);
                        }
                        return method.invoke(base, args);
                    });
        }
    }

    private View screen;

    @Before
    public void setUp() {
        Object ab = ReflectionHelpers.callStaticMethod(AbTest.class, "getInstance");
        ReflectionHelpers.setField(ab, "impl", null);
        AbTestRegistry.register(GraySwitchAb.class);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView title = new TextView(activity);
        title.setText("驿站首页");
        title.setTextColor(Color.RED);
        activity.setContentView(title);
        screen = activity.findViewById(android.R.id.content).getRootView();
    }

    @After
    public void tearDown() {
        Object ab = ReflectionHelpers.callStaticMethod(AbTest.class, "getInstance");
        ReflectionHelpers.setField(ab, "impl", null);
        ReflectionHelpers.setField(ab, "implClass", null);
    }

    private Paint layerPaint() {
        return ReflectionHelpers.getField(screen, "mLayerPaint");
    }

    @Test
    public void greyOnDrawsWithoutColourAndOffRestoresIt() {
        graySwitch = true;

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

    @Test
    public void withTheSwitchOffTheScreenKeepsItsColours() {
        graySwitch = false;

        GrayModeHelper.setGrayMode(screen, true);

        assertEquals(View.LAYER_TYPE_NONE, screen.getLayerType());
    }
}
