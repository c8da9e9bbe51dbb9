package com.valdanor.station.uikit.widgets.slider;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The home screen's banner: with several banners it loops (300 pages, starting ten rounds in so it
 * can be swiped back) and moves on by itself every 4 seconds; a single banner stays put.
 */
@RunWith(RobolectricTestRunner.class)
public class SliderBannerViewTest {

    private SliderBannerView banner;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        banner = new SliderBannerView(activity, Robolectric.buildAttributeSet().build());
        FrameLayout screen = new FrameLayout(activity);
        screen.addView(banner, new ViewGroup.LayoutParams(720, 240));
        activity.setContentView(screen);
        ShadowLooper.idleMainLooper();
    }

    private static List<BannerEntity> banners(int count) {
        List<BannerEntity> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            BannerEntity entity = new BannerEntity();
            entity.banner_key = "banner_" + i;
            entity.h5_url = "https://example.invalid/activity/" + i;
            list.add(entity);
        }
        return list;
    }

    @Test
    public void severalBannersLoopAndSlideOnTheirOwn() {
        banner.setSlideItems(banners(3));

        assertEquals(300, banner.adapter.getCount());
        assertEquals(30, banner.viewPager.getCurrentItem());

        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(31, banner.viewPager.getCurrentItem());
        assertEquals(1, banner.adapter.getRealPosition(banner.viewPager.getCurrentItem()));

        // a finger on the banner holds it
        banner.stopSlide();
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals(31, banner.viewPager.getCurrentItem());
    }

    @Test
    public void oneBannerStaysPut() {
        banner.setSlideItems(banners(1));

        assertEquals(1, banner.adapter.getCount());
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals(0, banner.viewPager.getCurrentItem());
    }
}
