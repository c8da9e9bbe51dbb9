/*
 * A ViewPager whose swiping can be switched off. While disableScroll is set, both touch handlers
 * return false, so the pager neither intercepts nor consumes touches.
 */
package com.valdanor.pinduoduo.lego.v8.view.viewPager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

public class LegoViewPager extends ViewPager {

    private boolean disableScroll;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here lets children keep the gesture instead of the pager taking it.
        if (disableScroll) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (disableScroll) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    public LegoViewPager(Context context) {
        super(context);
    }

    public void setDisableScroll(boolean disableScroll) {
        this.disableScroll = disableScroll;
    }
}
