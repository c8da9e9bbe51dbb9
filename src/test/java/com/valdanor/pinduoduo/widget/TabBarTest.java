package com.valdanor.pinduoduo.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.station.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The text tab bar over a parcel list: a tapped tab becomes the selected one and tells the screen,
 * tapping the selected tab again only reports a reselect, and swiping the pages moves the
 * selection with them.
 */
@RunWith(RobolectricTestRunner.class)
public class TabBarTest {

    private static final int NORMAL = Color.parseColor("#ff333333");
    private static final int SELECTED = Color.parseColor("#ffe02e24");

    private Activity activity;
    private TextTabBar bar;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.normalTextColor, "#ff333333")
                .addAttribute(R.attr.selectedTextColor, "#ffe02e24")
                .build();
        bar = new TextTabBar(activity, attrs);
        bar.setTabs(Arrays.asList("待入库", "待出库", "已签收"), new TextTabBar.OnTabSelectListener() {
            @Override
            public void onTabSelected(int position, TextView titleView) {
                events.add("selected " + titleView.getText());
            }

            @Override
            public void onTabClick(int position, TextView titleView) {
                events.add("click " + position);
            }

            @Override
            public void onPageSettled(int position) {
                events.add("settled " + position);
            }
        });
        bar.setOnTabReselectListener(position -> events.add("reselect " + position));
    }

    @Test
    public void aTappedTabIsSelectedAndReported() {
        assertEquals(0, bar.getCurrentPosition());
        assertEquals(SELECTED, bar.getTabView(0).getCurrentTextColor());
        assertEquals(NORMAL, bar.getTabView(2).getCurrentTextColor());

        bar.getTabView(2).performClick();

        assertEquals(2, bar.getCurrentPosition());
        assertEquals(SELECTED, bar.getTabView(2).getCurrentTextColor());
        assertEquals(NORMAL, bar.getTabView(0).getCurrentTextColor());
        assertEquals("click", bar.getClickType());
        assertEquals("[click 2, selected 已签收]", events.toString());

        // the selected tab again: only a reselect, the selection stays
        events.clear();
        bar.getTabView(2).performClick();
        assertEquals(2, bar.getCurrentPosition());
        assertEquals("[reselect 2]", events.toString());

        // an index past the last tab changes nothing
        bar.setSelected(3);
        assertEquals(2, bar.getCurrentPosition());
    }

    @Test
    public void swipingThePagesMovesTheSelection() {
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(activity);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        screen.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        activity.setContentView(screen);
        bar.setViewPager(pager);
        ShadowLooper.idleMainLooper();

        // a swipe lets go and the pager settles on the next page
        pager.setCurrentItem(1, true);
        ShadowLooper.idleMainLooper();

        assertEquals(1, bar.getCurrentPosition());
        assertEquals(SELECTED, bar.getTabView(1).getCurrentTextColor());
        assertEquals(NORMAL, bar.getTabView(0).getCurrentTextColor());
        assertEquals("[selected 待出库, settled 1]", events.toString());
    }
}
