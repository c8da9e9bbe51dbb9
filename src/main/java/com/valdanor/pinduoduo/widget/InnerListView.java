/*
 * ListView meant to sit inside another scroller. It always measures its height against maxHeight
 * instead of the parent's constraint, and an attribute can make it ignore touches.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.valdanor.station.R;

public class InnerListView extends ListView {

    private boolean touchEnabled = true;
    /**
     * MeasureSpec keeps the size in its low 30 bits, so sizes are capped at Integer.MAX_VALUE >> 1
     * (2^30 − 1) to fit.
     */
    private int maxHeight = Integer.MAX_VALUE >> 1;

    public InnerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public InnerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.InnerListView);
        if (typedArray != null) {
            touchEnabled = typedArray.getBoolean(R.styleable.InnerListView_touch_enabled, true);
            maxHeight = typedArray.getDimensionPixelSize(R.styleable.InnerListView_android_maxHeight, Integer.MAX_VALUE >> 1);
            if (maxHeight > (Integer.MAX_VALUE >> 1)) {
                maxHeight = Integer.MAX_VALUE >> 1;
            }
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is ignored; AT_MOST lets the list grow to show its rows up to
        // maxHeight, even under an UNSPECIFIED spec from a scrolling parent.
        int newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When disabled, it returns false, so touches neither scroll the list nor click items and
        // are left unconsumed.
        if (touchEnabled) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }
}
