package com.valdanor.station.rural.foundation.UiComponent.image;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the rural picture review (RuralImageReviewActivity): one page per picture, paged
 * as a plain ViewPager.
 */
public class RuralScaleViewPager extends ViewPager {

    public RuralScaleViewPager(Context context) {
        super(context);
    }

    public RuralScaleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
