/*
 * A ViewPager whose swiping can be turned off: while pagingEnabled is false both touch handlers
 * short-circuit to false, so the pager neither intercepts nor consumes touches. The flag starts
 * false, so swiping stays off until setPagingEnabled(true).
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TouchControlViewPager extends ViewPager {

    private boolean pagingEnabled;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    protected TouchControlViewPager() {
        super(null);
    }

    public TouchControlViewPager(Context context) {
        super(context);
    }

    public TouchControlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
