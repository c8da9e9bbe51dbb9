/*
 * A ViewPager whose swipe paging can be switched off. When noScroll is true, both touch
 * interception and touch handling return false, so drags never turn pages. Every overridden method
 * first passes its arguments and an integer id to EfixPatchProxy. When the result is marked
 * handled, the method returns at once and skips its own body; the touch methods return the proxied
 * boolean.
 */
package com.valdanor.station.rural.foundation.ViewPager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;

public class NoScrollViewPager extends ViewPager {
    /**
     * Changed only through setNoScroll. It is false by default, so the pager swipes normally until
     * swiping is disabled.
     */
    private boolean noScroll;

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (EfixPatchProxy.invoke3(context, attrs, this, 1538).handled) {
            return;
        }
        noScroll = false;
    }

    /**
     * noScroll is not checked here, in scrollTo or in the one-argument setCurrentItem, so page
     * changes made from code still work while swiping is off.
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (EfixPatchProxy.invoke3(item, smoothScroll ? (byte) 1 : (byte) 0, this, 1559).handled) {
            return;
        }
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        PatchResult invoke2 = EfixPatchProxy.invoke2(motionEvent, this, 1557);
        if (invoke2.handled) {
            return ((Boolean) invoke2.result).booleanValue();
        }
        if (noScroll) {
            return false;
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        PatchResult invoke2 = EfixPatchProxy.invoke2(motionEvent, this, 1554);
        if (invoke2.handled) {
            return ((Boolean) invoke2.result).booleanValue();
        }
        if (noScroll) {
            return false;
        }
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public void scrollTo(int x, int y) {
        if (EfixPatchProxy.invoke3(Integer.valueOf(x), Integer.valueOf(y), this, 1551).handled) {
            return;
        }
        super.scrollTo(x, y);
    }

    @Override
    public void setCurrentItem(int item) {
        if (EfixPatchProxy.invoke2(Integer.valueOf(item), this, 1562).handled) {
            return;
        }
        super.setCurrentItem(item);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }
}
