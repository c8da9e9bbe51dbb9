package com.valdanor.pinduoduo.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.app_base_ui.widget.CommonPtrHeader;
import com.valdanor.station.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/**
 * A list screen with the app's pull-to-refresh frame and its spinning header: pulling the content
 * down far enough and letting go starts a refresh, the header spins until the refresh completes,
 * and the content goes back to the top. The frame records the listed child a gesture is on, and a
 * zoom header's spinner shows from its pull until the refresh finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

    private TouchRecordPTRFrame frame;
    private CommonPtrHeader header;
    private TextView content;
    private int refreshes;
    private boolean contentAtTop = true;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        frame = new TouchRecordPTRFrame(activity, null);
        header = new CommonPtrHeader(activity, null);
        content = new TextView(activity);
        content.setText("parcel list");
        frame.addView(content, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.setHeaderView(header);
        frame.addPtrUIHandler(header);
        frame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout f, View c, View h) {
                return contentAtTop;
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout f) {
                refreshes++;
            }
        });
        activity.setContentView(frame);
        frame.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 720, 1280);
    }

    private void drag(View frame, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            float y = fromY + (toY - fromY) * i / 10;
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    private ImageView spinner() {
        return (ImageView) ((ViewGroup) header).getChildAt(0);
    }

    @Test
    public void pullPastTheHeaderRefreshesAndCompletes() {
        assertSame(header, frame.getHeaderView());
        assertSame(content, frame.getContentView());

        drag(frame, 200, 900);

        assertEquals(1, refreshes);
        assertTrue(frame.isRefreshing());
        assertNotNull("the header spins while loading", spinner().getAnimation());
        assertTrue("the content stays pulled down while loading", content.getTop() > 0);

        frame.refreshComplete();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertFalse(frame.isRefreshing());
        assertEquals("the content is back at the top", 0, content.getTop());
        // Animation.cancel() leaves an animation that never drew with a start time of MIN_VALUE
        assertTrue("the spin stopped", spinner().getAnimation().hasEnded()
                || spinner().getAnimation().getStartTime() == Long.MIN_VALUE);
    }

    @Test
    public void aShortPullSpringsBackWithoutRefreshing() {
        drag(frame, 200, 240);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(0, refreshes);
        assertFalse(frame.isRefreshing());
        assertEquals(0, content.getTop());
    }

    @Test
    public void noPullWhileTheListIsScrolledDown() {
        contentAtTop = false;

        drag(frame, 200, 900);

        assertEquals(0, refreshes);
        assertEquals(0, content.getTop());
        assertNull(frame.getTouchedChild());
    }

    @Test
    public void theChildUnderAGestureIsRecordedUntilItEnds() {
        frame.setChildViews(Collections.<View>singletonList(content));
        int[] at = new int[2];
        content.getLocationOnScreen(at);
        float x = at[0] + content.getWidth() / 2f, y = at[1] + content.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();

        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        assertSame(content, frame.getTouchedChild());
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        assertNull(frame.getTouchedChild());
    }

    @Test
    public void aZoomHeaderPullRefreshesUntilTheRefreshFinishes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullZoomView zoom = new PullZoomView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.pzv_zoomView, "@android:id/icon")
                .addAttribute(R.attr.pzv_anchorView, "@android:id/text1")
                .addAttribute(R.attr.pzv_refreshView, "@android:id/progress")
                .build());
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        FrameLayout header = new FrameLayout(activity);
        header.setId(android.R.id.icon);
        View spinner = new View(activity);
        spinner.setId(android.R.id.progress);
        spinner.setVisibility(View.GONE);
        header.addView(spinner);
        TextView list = new TextView(activity);
        list.setId(android.R.id.text1);
        page.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        page.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2000));
        zoom.addView(page);
        zoom.onFinishInflate();
        zoom.setOnRefreshListener(new PullZoomView.RefreshListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }

            @Override
            public boolean canRefresh() {
                return true;
            }
        });
        activity.setContentView(zoom);
        ShadowLooper.idleMainLooper();

        drag(zoom, 100, 400);

        assertEquals(1, refreshes);
        assertEquals("the spinner shows", View.VISIBLE, spinner.getVisibility());
        assertNotNull("and spins", spinner.getAnimation());

        zoom.finishRefresh();

        assertEquals("the spinner is hidden", View.GONE, spinner.getVisibility());
        assertNull("and stopped", spinner.getAnimation());
    }
}
