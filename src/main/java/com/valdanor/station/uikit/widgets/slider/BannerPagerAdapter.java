package com.valdanor.station.uikit.widgets.slider;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.tencent.mars.xlog.PLog;
import com.valdanor.router.Router;
import com.valdanor.station.functional.EventTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pages of {@link SliderBannerView}: one picture a banner. With two banners or more it reports
 * 300 pages, so the pager can loop both ways; a page shows banner position % size. A tap opens the
 * banner's h5_url and tracks a click; a banner tracks one impression the first time it is shown.
 * Both events carry the page context, then the click or impression extras.
 */
public class BannerPagerAdapter extends PagerAdapter {
    private static final String TAG = "BannerPagerAdapter";
    private static final int LOOP_COUNT = 300;

    private final Context context;
    private final SlideViewPager viewPager;
    private final List<BannerEntity> banners = new ArrayList<>();
    private final Set<String> shownKeys = new HashSet<>();
    private Map<String, String> clickExtra;
    private Map<String, String> imprExtra;
    private Map<String, String> pageContext;

    public BannerPagerAdapter(Context context, SlideViewPager viewPager) {
        this.context = context;
        this.viewPager = viewPager;
    }

    public void setData(List<? extends BannerEntity> list) {
        banners.clear();
        if (list != null) {
            banners.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setClickExtra(Map<String, String> extra) {
        this.clickExtra = extra;
    }

    public void setImprExtra(Map<String, String> extra) {
        this.imprExtra = extra;
    }

    public void setPageContext(Map<String, String> pageContext) {
        this.pageContext = pageContext;
    }

    @Override
    public int getCount() {
        int size = banners.size();
        return size > 1 ? LOOP_COUNT : size;
    }

    public int getRealPosition(int position) {
        int size = banners.size();
        return size == 0 ? 0 : position % size;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final BannerEntity banner = banners.get(getRealPosition(position));
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (!TextUtils.isEmpty(banner.h5_image)) {
            Glide.with(context).load(banner.h5_image).into(imageView);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBannerClick(v.getContext(), banner);
            }
        });
        container.addView(imageView);
        trackImpression(banner);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // New data replaces every page.
        return POSITION_NONE;
    }

    private void onBannerClick(Context context, BannerEntity banner) {
        PLog.i(TAG, "click banner " + banner.banner_key + ", current " + viewPager.getCurrentItem());
        EventTracker.track(null, pageContext, withTrackInfo(clickExtra, banner), true);
        if (!TextUtils.isEmpty(banner.h5_url)) {
            Router.build(banner.h5_url).go(context);
        }
    }

    private void trackImpression(BannerEntity banner) {
        String key = banner.banner_key != null ? banner.banner_key : String.valueOf(banner.h5_image);
        if (shownKeys.add(key)) {
            EventTracker.track(null, pageContext, withTrackInfo(imprExtra, banner), false);
        }
    }

    private static Map<String, String> withTrackInfo(Map<String, String> extra, BannerEntity banner) {
        Map<String, String> params = new HashMap<>();
        if (extra != null) {
            params.putAll(extra);
        }
        if (banner.ext != null && !TextUtils.isEmpty(banner.ext.trackInfo)) {
            params.put("track_info", banner.ext.trackInfo);
        }
        return params;
    }
}
