/*
 * Scroller that can replace a ViewPager's own, so page changes animate for a set duration scaled
 * by distance. install puts an instance into the pager's field by reflection, and any exception is
 * ignored.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.lang.reflect.Field;

public class ViewPagerScroller extends Scroller {

    private int duration = 500;

    public ViewPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public static void installDefault(ViewPager viewPager) {
        install(viewPager, 500, new AccelerateDecelerateInterpolator());
    }

    public static void install(ViewPager viewPager, int duration, Interpolator interpolator) {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("K");
            scrollerField.setAccessible(true);

            ViewPagerScroller scroller = new ViewPagerScroller(viewPager.getContext(), interpolator);
            scroller.setDuration(duration);
            scrollerField.set(viewPager, scroller);
        } catch (Exception ignore) {

        }
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // The four-argument call uses the configured duration, passed to super without scaling.
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        int screenWidth = ScreenUtil.getDisplayWidth();
        int final_duration = duration;
        if (screenWidth > 0) {
            // Duration scales with distance as a share of screen width, capped at one screen.
            // Example: 500 ms, width 1080, dx 540 gives 250 ms; dx 2000 gives 500 ms.
            final_duration = (int) (Math.min(Math.abs(dx), screenWidth) * 1f / screenWidth * this.duration);
        }
        // With no known screen width, the caller's duration is used but still capped at
        // this.duration.
        final_duration = final_duration > this.duration ? this.duration : final_duration;
        super.startScroll(startX, startY, dx, dy, final_duration);
    }
}
