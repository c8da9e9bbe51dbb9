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
 * Drawn views: a dashed line whose dash, gap, width and color come from the layout, and the
 * recorder's wave, drawn only while recording.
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

    @Test
    public void theWaveIsDrawnWhileRecording() {
        RecorderWaveView wave = new RecorderWaveView(activity, null);
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        wave.setBitmap(bitmap);
        wave.layout(0, 0, 100, 10);
        Bitmap out = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);

        wave.draw(new Canvas(out));
        assertEquals("nothing while idle", 0, out.getPixel(5, 8));

        wave.setStatus(RecorderWaveView.RecordState.RECORDING);
        wave.draw(new Canvas(out));
        assertEquals(Color.BLUE, out.getPixel(5, 8));
    }
}
