package com.valdanor.pinduoduo.ui.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.valdanor.station.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Drawn views: a dashed line whose dash, gap, width and color come from the layout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashAndWaveViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aDashLineFromTheLayoutIsDrawnInDashes() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dashLength, "10px")
                .addAttribute(R.attr.dashGap, "10px")
                .addAttribute(R.attr.dashStrokeWidth, "4px")
                .addAttribute(R.attr.dashColor, "#ffff0000")
                .build();
        DashView dash = new DashView(activity, attrs);

        dash.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.AT_MOST));
        assertEquals("as high as the stroke", 4, dash.getMeasuredHeight());
        Bitmap out = Bitmap.createBitmap(100, 4, Bitmap.Config.ARGB_8888);
        dash.draw(new Canvas(out));

        assertEquals("a dash", Color.RED, out.getPixel(5, 2));
        assertEquals("a gap", 0, out.getPixel(15, 2));
    }
}
