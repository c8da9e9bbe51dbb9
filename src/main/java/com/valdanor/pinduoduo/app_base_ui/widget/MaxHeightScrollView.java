/*
 * ScrollView whose measured height is capped by a pixel limit read from the MaxHeightScrollView
 * styleable or set in code. At measure time the limit replaces the parent's height spec with an
 * AT_MOST spec.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;

/**
 * A ScrollView with the maximum measured height;
 */
public class MaxHeightScrollView extends ScrollView{

    /**
     * Computed once when the class loads: half the display height, e.g. 960 px on a 1920 px
     * display, and used when the attribute is absent.
     */
    private static final int defaultMaxHeight = ScreenUtil.getDisplayHeight()/2;
    /**
     * Stays 0 when the AttributeSet is null, which measures the view at zero height until
     * setMaxHeight is called.
     */
    private int maxHeight = 0;

    public MaxHeightScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet);
    }

    public MaxHeightScrollView(Context context, AttributeSet attributeSet, int defStyle){
        super(context, attributeSet, defStyle);
        readAttributes(context, attributeSet);
    }

    private void readAttributes(Context context, AttributeSet attributeSet){
       if (attributeSet != null){
           TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.MaxHeightScrollView);
           maxHeight = typedArray.getDimensionPixelSize(0, defaultMaxHeight);
           typedArray.recycle();
       }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is dropped, so the cap applies whether the parent offers more
        // room or less.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
    }

    /**
     * Takes effect at the next measure pass, because no layout is requested here.
     */
    public void setMaxHeight(int maxHeight){
        this.maxHeight = maxHeight;
    }
}
