/*
 * A view pager that advances to the next page every four seconds while attached to a window and
 * not being touched. A weak-referencing main-looper handler delivers message 0; slideToNext moves
 * one page forward, wrapping to the first page without animation, and reschedules itself, while
 * scheduleSlide keeps at most one pending message. Touch pauses sliding and release resumes it,
 * horizontal drags of more than one pixel are intercepted from children, and adapter data changes
 * restart the timer. Each override first asks EfixPatchProxy and skips its own body when the
 * dispatch reports isPatched.
 */
package com.valdanor.station.uikit.widgets.slider;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.widget.CustomViewPager;

import java.lang.ref.WeakReference;

public class SlideViewPager extends CustomViewPager {

    private boolean autoSlide;
    /**
     * True between a down or move and the next up or cancel; while set, slideToNext skips the
     * advance and does not reschedule.
     */
    private boolean touching;
    /**
     * Mirrors window attachment; scheduleSlide does nothing while false, so no timer starts before
     * attach.
     */
    private boolean attached;
    private Handler handler;
    /**
     * X of the last touch event seen by onInterceptTouchEvent, in whole pixels.
     */
    private int lastX;
    /**
     * Kept so it can be unregistered from the old adapter when a new one is set.
     */
    private DataSetObserver dataSetObserver;

    public SlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (EfixPatchProxy.dispatchTwoArgs(context, attrs, this, 2993).isPatched) {
            return;
        }
        autoSlide = true;
        touching = false;
        attached = false;
        handler = new SlideHandler(this);
        lastX = 0;
    }

    /**
     * Holds the pager weakly so a pending delayed message does not keep a detached pager alive;
     * messages arriving after it is collected are dropped.
     */
    static class SlideHandler extends Handler {

        public SlideHandler(SlideViewPager v) {
            super(Looper.getMainLooper());
            pagerRef = new WeakReference<>(v);
        }

        WeakReference<SlideViewPager> pagerRef;

        @Override
        public void handleMessage(Message msg) {
            SlideViewPager v = pagerRef.get();
            if (v == null) {
                return;
            }

            if (msg.what == 0) {
                PLog.i("SlideViewPager", "slide");
                v.slideToNext();
            }
        }
    }

    private void slideToNext() {
        if (touching || !autoSlide) {
            return;
        }

        int index = getCurrentItem();
        PagerAdapter adapter = getAdapter();
        int size = 0;
        if (adapter != null) {
            size = adapter.getCount();
        }
        if (size == 0) {
            return;
        }
        // Example with 3 pages: from page 2, (2+1)%3 is 0, so it jumps back to page 0 without
        // animation; other steps scroll smoothly.
        index = (index + 1) % size;
        if (index == 0) {
            setCurrentItem(index);
        } else {
            setCurrentItem(index, true);
        }
        // Rescheduling after every advance keeps the four-second cycle going.
        scheduleSlide();
    }

    public void scheduleSlide() {
        if (!attached) {
            return;
        }
        PagerAdapter adapter = getAdapter();
        // A null adapter passes this check; slideToNext then finds size 0 and stops without
        // rescheduling.
        if (adapter != null && adapter.getCount() <= 1) {
            return;
        }
        // Removing any pending message first keeps a single timer, so repeated calls restart the
        // 4000 ms delay instead of stacking slides.
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
        handler.sendEmptyMessageDelayed(0, 4000);
    }

    public void stopSlide() {
        handler.removeMessages(0);
    }

    @Override
    public void onAttachedToWindow() {
        if (EfixPatchProxy.dispatchNoArgs(this, 2997).isPatched) {
            return;
        }
        super.onAttachedToWindow();
        attached = true;
        scheduleSlide();
    }

    @Override
    public void onDetachedFromWindow() {
        if (EfixPatchProxy.dispatchNoArgs(this, 3001).isPatched) {
            return;
        }
        // The timer is removed before detaching so no slide fires while off-window.
        stopSlide();
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        PatchResult result = EfixPatchProxy.dispatchOneArg(ev, this, 2995);
        if (result.isPatched) {
            return (Boolean) result.result;
        }
        // A down records the start X; any later event more than 1 px away in X makes the pager
        // take the gesture from its children, otherwise lastX follows the finger.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = (int)ev.getX();
        } else {
            int x = (int)ev.getX();
            int diff = Math.abs(x - lastX);
            if (diff > 1) {
                return true;
            } else {
                lastX = (int) ev.getX();
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        PatchResult result = EfixPatchProxy.dispatchOneArg(ev, this, 3007);
        if (result.isPatched) {
            return (Boolean) result.result;
        }
        // Up and cancel resume the timer while down and move clear it, so auto-sliding waits four
        // seconds after the finger lifts.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                touching = false;
                scheduleSlide();
                break;
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                scheduleSlide();
                break;
            case MotionEvent.ACTION_DOWN:
                touching = true;
                stopSlide();
                break;
            case MotionEvent.ACTION_MOVE:
                touching = true;
                stopSlide();
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (EfixPatchProxy.dispatchOneArg(adapter, this, 2994).isPatched) {
            return;
        }
        // The observer is swapped along with the adapter so a replaced adapter no longer restarts
        // sliding.
        PagerAdapter oldAdapter = getAdapter();
        if (oldAdapter != null && dataSetObserver != null) {
            oldAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            dataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    // Any notifyDataSetChanged restarts the four-second delay, subject to
                    // scheduleSlide's attach and page-count checks.
                    scheduleSlide();
                }
            };
            adapter.registerDataSetObserver(dataSetObserver);
        }
    }
}
