/*
 * Counts down to an end time, calling a listener about once a second and again when the end is
 * reached. start stores the end time and schedules message 0 on a main-thread handler after
 * `duration` ms. CountDownHandler, which holds the view only weakly, reads the real local time and
 * posts dispatchTick back to the main thread. dispatchTick either finishes (listener onStart, then
 * stop) or calls start again to schedule the next tick and reports progress. Attaching or showing
 * the window restarts the loop; detaching or hiding stops it.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;

public class CountDownTextView extends TextView {
    /**
     * Read once at class load; when on, stop also drops the handler so the next start creates a
     * new one.
     */
    private static final boolean QUIT_HANDLER_THREAD_ENABLED = AbTest.instance().isFlowControl(
            "ab_base_ui_enable_quit_handler_thread_5700", false);
    /**
     * Delay between ticks in ms, not the length of the countdown.
     */
    private long duration = 1000L;
    private ProgressCallback countDownListener;
    /**
     * -1 means no countdown was started; start ignores it, so attach and visibility events do
     * nothing until a real end time is given.
     */
    private long endTime = -1;
    private PddHandler handler;
    private CountDownHandler callback;

    public CountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountDownTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Here duration is the end time in ms passed from CountDownHandler, and realLocalTime is the
     * current time. Once end ≤ now the countdown ends; otherwise the next tick is scheduled before
     * progress is reported.
     */
    private void dispatchTick(long duration, long realLocalTime) {
        if (duration <= realLocalTime) {
            if (countDownListener != null) {
                countDownListener.onStart();
            }
            stop();
        } else {
            start(endTime);
            if (countDownListener != null) {
                countDownListener.onProgress(duration, realLocalTime);
            }
        }
    }

    public void start(long timeStamp) {
        if (timeStamp != -1 && duration > 0) {
            // Scheduling only when no message 0 is pending keeps at most one tick queued, so
            // repeated calls from attach, visibility and ticks do not speed it up.
            if (handler == null || !handler.hasMessages(0)) {
                if (callback == null) {
                    callback = new CountDownHandler(this);
                }
                if (handler == null) {
                    handler = ThreadPool.getInstance().newMainHandler(ThreadBiz.PddUI, callback);
                }
                endTime = timeStamp;
                setVisibility(View.VISIBLE);
                // setDuration stores the end time in ms, converting it first when it looks like
                // seconds.
                callback.setDuration(endTime);
                handler.sendEmptyMessageDelayed("CountDownTextView#start", 0, duration);
            }
        }
    }

    @Deprecated
    public void stop() {
        if (handler != null && handler.hasMessages(0)) {
            handler.removeMessages(0);
            if (QUIT_HANDLER_THREAD_ENABLED) {
                handler = null;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start(endTime);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            start(endTime);
        } else {
            stop();
        }
    }

    public void setCountDownListener(ProgressCallback countDownListener) {
        this.countDownListener = countDownListener;
    }

    static class CountDownHandler implements PddHandler.HandlerCallbackOverride {
        /**
         * 一年的毫秒数
         */
        private static final long YEAR_MILLIS = 31536000000L;
        /**
         * Weak reference, so a queued message does not keep the view alive.
         */
        WeakReference<CountDownTextView> viewRef;
        private long durationMillis;

        public CountDownHandler(CountDownTextView view) {
            this.viewRef = new WeakReference<>(view);
        }

        /**
         * True for values of at least one year in ms. 2,000,000,000 divided by it gives 0, so it
         * is taken as seconds and setDuration multiplies it by 1000. 2,000,000,000,000 gives 63
         * and is kept as it is.
         */
        public boolean isMillis(long timeStamp) {
            return timeStamp / YEAR_MILLIS > 0;
        }

        public void setDuration(long duration) {
            this.durationMillis = isMillis(duration) ? duration : duration * 1000L;
        }

        @Override
        public void handleMessage(Message msg) {
            final CountDownTextView textView = viewRef.get();
            // Only message 0 is handled, and only while the view is still reachable; the time is
            // read here and the tick itself runs on the main handler.
            if (textView != null && msg.what == 0) {
                final long realNow = UnboxGuard.unboxLong(TimeStamp.getRealLocalTime());
                ThreadPool.getInstance().getMainHandler(ThreadBiz.PddUI).post("CountDownTextView#handleMessage", new NoLogRunnable() {
                    @Override
                    public void run() {
                        if (textView != null) {
                            textView.dispatchTick(durationMillis, realNow);
                        }
                    }
                });
            }
        }
    }
}
