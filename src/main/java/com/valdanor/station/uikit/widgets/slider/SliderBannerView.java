/*
 * Wraps a SlideViewPager and a dot page indicator in one frame inflated from a layout, and
 * forwards data, tracking maps and slide control to them. The pager's BannerPagerAdapter is
 * created once in the constructor and receives banners through setSlideItems, which also sets the
 * indicator's dot count; page changes move the indicator's current dot. The indicator ImageView
 * resizes itself to the drawable's bounds through a listener.
 */
package com.valdanor.station.uikit.widgets.slider;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.widget.PageIndicatorDrawable;
import com.valdanor.pinduoduo.widget.ViewPagerScroller;
import com.valdanor.station.R;
import com.valdanor.station.functional.ColorParser;

import java.util.List;
import java.util.Map;

public class SliderBannerView extends FrameLayout {

    public PageIndicatorDrawable indicatorDrawable;
    public ImageView indicatorView;
    public SlideViewPager viewPager;
    public BannerPagerAdapter adapter;


    public SliderBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SliderBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_slider, this, true);

        // view_slider must contain slider_view and slider_indicator; both are looked up right
        // after inflation.
        viewPager = findViewById(R.id.slider_view);
        ViewPagerScroller.installDefault(viewPager);
        adapter = new BannerPagerAdapter(context, viewPager);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        indicatorView = findViewById(R.id.slider_indicator);
        indicatorDrawable = new PageIndicatorDrawable(getContext());
        indicatorDrawable.setRadius(ScreenUtil.dip2px(2));
        indicatorDrawable.setSpacing(ScreenUtil.dip2px(6));
        indicatorDrawable.setColors(ColorParser.parse("#66FFFFFF"), ColorParser.parse("#FFFFFF"));
        indicatorView.setImageDrawable(indicatorDrawable);
        // Copies the drawable's bounds into the ImageView's layout params each time they change,
        // so the view wraps the dots exactly.
        indicatorDrawable.setBoundsListener(new PageIndicatorDrawable.BoundsListener() {
            @Override
            public void onBoundsChanged(Rect bounds) {
                ViewGroup.LayoutParams layoutParams = indicatorView.getLayoutParams();
                layoutParams.width = bounds.width();
                layoutParams.height = bounds.height();
                indicatorView.setLayoutParams(layoutParams);
            }
        });
        // Starts with no dots until setSlideItems supplies a count.
        indicatorDrawable.setCount(0);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The raw pager position is passed as the current dot.
                indicatorDrawable.setCurrent(position);
            }
        });
    }

    /**
     * Goes through scheduleSlide, so it has no effect while the pager is detached or has at most
     * one page.
     */
    public void startSlide() {
        PLog.i("SliderBannerView", "startSlide");
        viewPager.scheduleSlide();
    }

    public void stopSlide() {
        PLog.i("SliderBannerView", "stopSlide");
        viewPager.stopSlide();
    }

    /**
     * Only starts or stops the timer; the pager's own autoSlide flag is not changed.
     */
    public void setAutoSlide(boolean autoSlide) {
        if (autoSlide) {
            startSlide();
        } else {
            stopSlide();
        }
    }

    public void setClickExtra(Map<String, String> extra) {
        if (adapter != null) {
            adapter.setClickExtra(extra);
        }
    }

    public void setImprExtra(Map<String, String> extra) {
        if (adapter != null) {
            adapter.setImprExtra(extra);
        }
    }

    public void setPageContext(Map<String, String> pageContext) {
        if (adapter != null) {
            adapter.setPageContext(pageContext);
        }
    }

    /**
     * An empty list is logged and ignored, keeping the previous banners and dot count.
     */
    public void setSlideItems(List<? extends BannerEntity> banners) {
        if (NullSafeOps.safeListSize(banners) == 0) {
            PLog.e("SliderBannerView", "banners list size is 0");
            return;
        }
        adapter.setData(banners);

        indicatorDrawable.setCount(NullSafeOps.safeListSize(banners));
        // When the adapter reports 300 pages, the pager is moved to the copy of its current real
        // page offset by ten rounds of the list. Example with 5 banners and real position 2:
        // newPos is 52; a current item from 52 to 102 is left alone, anything else jumps to 52.
        if (adapter.getCount() == 300) {
            int currentPos = viewPager.getCurrentItem();
            int startPos = adapter.getRealPosition(currentPos);
            int newPos = startPos + NullSafeOps.safeListSize(banners) * 10;
            if (currentPos >= newPos && currentPos - newPos <= NullSafeOps.safeListSize(banners) * 10) {
                return;
            }
            viewPager.setCurrentItem(newPos);
        }
    }
}
