package com.valdanor.pinduoduo.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.valdanor.station.MyImageView;
import com.valdanor.station.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The image views the screens use: a picture whose height follows its width by the ratio set in
 * the layout, and a picture that lets touches through to the row under it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static int exactly(int px) {
        return View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void ratioFromTheLayoutSetsTheHeight() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.imageRatio, "0.5")
                .build();
        RatioImageView banner = new RatioImageView(activity, attrs);

        banner.measure(exactly(600), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, banner.getMeasuredHeight());

        banner.setRatio(1.5f);
        banner.measure(exactly(200), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, banner.getMeasuredHeight());
    }

    @Test
    public void aWidthThatIsNotExactKeepsTheGivenHeight() {
        RatioImageView square = new RatioImageView(activity, null);

        square.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST), exactly(80));
        assertEquals(80, square.getMeasuredHeight());
    }

    @Test
    public void touchesOnTheImageReachTheRowBehindIt() {
        final boolean[] rowClicked = {false};
        FrameLayout row = new FrameLayout(activity);
        row.setOnClickListener(v -> rowClicked[0] = true);
        MyImageView icon = new MyImageView(activity, null);
        icon.setOnClickListener(v -> {
            throw new AssertionError("the image itself takes no clicks");
        });
        row.addView(icon, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(row);
        row.measure(exactly(100), exactly(100));
        row.layout(0, 0, 100, 100);

        long t = SystemClock.uptimeMillis();
        assertFalse(icon.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0)));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        ShadowLooper.idleMainLooper();

        assertTrue(rowClicked[0]);
    }
}
