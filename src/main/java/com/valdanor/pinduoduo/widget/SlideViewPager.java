/*
 * Adds timed auto-advance to a pager. A Handler message fires after 4000 ms, moves to the next
 * page with wraparound and then reposts itself, so one scheduled message keeps the cycle going.
 * Scheduling happens only while the view is attached, and touch input pauses the cycle by removing
 * the message, resuming it on release. Setting an adapter registers an observer that restarts the
 * timer on data changes, and setInitialPosition applies a start page once per adapter.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SlideViewPager extends CustomViewPager {

    private static final int AUTO_SCROLL_INTERVAL = 4000;
    private static final int MSG_SCROLL_NEXT = 0x00;

    private Handler autoScrollHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what != MSG_SCROLL_NEXT) {
                return false;
            }
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 0 && !touching) {
                // Example: with 3 pages at index 2, (2 + 1) % 3 = 0 wraps back to the first page.
                // While touching is set the page is left alone, but the timer is still rescheduled
                // below.
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            }
            scheduleAutoScroll();
            return true;
        }

    });

    private DataSetObserver dataSetObserver;

    private boolean attached;
    private boolean touching;

    private boolean pendingInitialPosition;

    @Override
    public void setAdapter(PagerAdapter adapter) {
        PagerAdapter oldAdapter = getAdapter();
        if (oldAdapter != null && dataSetObserver != null) {
            oldAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            pendingInitialPosition = true;
            // The observer is removed from the previous adapter and a new one is registered on
            // every setAdapter call.
            dataSetObserver = new DataSetObserver() {

                @Override
                public void onChanged() {

                    super.onChanged();
                    scheduleAutoScroll();
                }

            };
            adapter.registerDataSetObserver(dataSetObserver);
        }
    }

    /**
     * Acts only while an adapter is set and its start page has not yet been applied; a position
     * not below the current count leaves the flag set, so a later call can retry.
     */
    public void setInitialPosition(int initialPosition) {
        PagerAdapter adapter = this.getAdapter();
        if (adapter == null || !pendingInitialPosition) {
            return;
        }

        int cnt = adapter.getCount();
        if (initialPosition < cnt) {
            this.setCurrentItem(initialPosition, false);
            pendingInitialPosition = false;
        }
    }

    public void scheduleAutoScroll() {
        if (!attached) {
            return;
        }

        PagerAdapter adapter = this.getAdapter();
        // Fewer than two pages leaves nothing to cycle to. With no adapter this check passes and
        // the message is still posted, and the handler then skips the page change.
        if (adapter != null && adapter.getCount() < 2) {
            return;
        }

        // Removing any pending message first keeps at most one in the queue, so repeated calls
        // restart the delay instead of stacking extra advances.
        if (autoScrollHandler.hasMessages(MSG_SCROLL_NEXT)) {
            autoScrollHandler.removeMessages(MSG_SCROLL_NEXT);
        }
        autoScrollHandler.sendEmptyMessageDelayed(MSG_SCROLL_NEXT, AUTO_SCROLL_INTERVAL);
    }

    public void cancelAutoScroll() {
        autoScrollHandler.removeMessages(MSG_SCROLL_NEXT);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        attached = true;
        scheduleAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending messages are removed before detaching so no advance fires on a detached view;
        // clearing attached makes later schedule calls return early.
        cancelAutoScroll();
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touching = true;
                cancelAutoScroll();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touching = false;
                scheduleAutoScroll();
                break;
        }
        return super.onTouchEvent(ev);
    }

    protected SlideViewPager() {
        super(null);
    }

    public SlideViewPager(Context context) {
        super(context);
    }

    public SlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
