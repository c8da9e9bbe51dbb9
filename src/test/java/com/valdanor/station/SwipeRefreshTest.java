package com.valdanor.station;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home list's swipe-to-refresh: a downward pull starts a refresh, while a sideways swipe stays
 * with the list's children for the rest of that gesture.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeRefreshTest {

    private MySwipeRefreshLayout refresh;
    private long t;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        refresh = new MySwipeRefreshLayout(activity);
        TextView list = new TextView(activity);
        list.setText("today's parcels");
        refresh.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(refresh);
        refresh.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        refresh.layout(0, 0, 720, 1280);
        t = SystemClock.uptimeMillis();
    }

    private MotionEvent ev(int action, float x, float y) {
        t += 16;
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    @Test
    public void aDownwardPullStartsARefresh() {
        refresh.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 300, 100));
        for (int y = 140; y <= 900; y += 40) {
            refresh.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 300, y));
        }
        refresh.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 300, 900));

        assertTrue(refresh.isRefreshing());
    }

    @Test
    public void aSidewaysSwipeIsLeftToTheChildrenUntilTheFingerLifts() {
        assertFalse(refresh.onInterceptTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100)));
        assertFalse(refresh.onInterceptTouchEvent(ev(MotionEvent.ACTION_MOVE, 300, 110)));
        // even a later downward pull in the same gesture is not taken over
        assertFalse(refresh.onInterceptTouchEvent(ev(MotionEvent.ACTION_MOVE, 300, 600)));
        refresh.onInterceptTouchEvent(ev(MotionEvent.ACTION_UP, 300, 600));

        refresh.onInterceptTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100));
        assertTrue("a new downward gesture is the refresh's again",
                refresh.onInterceptTouchEvent(ev(MotionEvent.ACTION_MOVE, 102, 400)));
    }

    @Test
    public void aSmallSidewaysTremorDoesNotBlockThePull() {
        refresh.onInterceptTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100));
        // 3 px sideways is inside the touch slop
        assertFalse(refresh.onInterceptTouchEvent(ev(MotionEvent.ACTION_MOVE, 103, 100)));
        assertTrue(refresh.onInterceptTouchEvent(ev(MotionEvent.ACTION_MOVE, 103, 400)));
    }
}
