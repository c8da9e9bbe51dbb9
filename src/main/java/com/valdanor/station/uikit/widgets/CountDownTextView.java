/*
 * Runs a repeating countdown tick on a view and reports to a listener until the end time is
 * reached. A Handler bound to a shared background HandlerThread receives message 0, reads the
 * current time there and posts tick to the UI thread. tick either finishes the countdown or
 * reschedules it through start. Window attach and detach and window visibility resume or pause the
 * ticking, while reset zeroes the interval so that start does nothing until startWithInterval is
 * called.
 */
package com.valdanor.station.uikit.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 倒计时文本 view
 */
public class CountDownTextView extends TextView {
    /**
     * The refresh period in milliseconds; while it is 0 or less, start returns without scheduling
     * anything.
     */
    private long interval = 0;
    /**
     * A value of -1 means no target has been set, and start ignores it.
     */
    private long targetTime = -1;

    private TimeRangeCallback countDownListener;
    private final CountDownHandler handler = new CountDownHandler(this);

    public CountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountDownTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shared by all instances; each key maps to one started HandlerThread, so every view uses the
     * same "CountDownTextView" thread.
     */
    private static final HashMap<String, HandlerThread> threadMap = new HashMap<>();

    private static final HandlerThread getThread(String key) {
        // The lock makes create-and-put atomic, so two views asking at once cannot start two
        // threads for one key.
        synchronized (threadMap) {
            HandlerThread ret = (HandlerThread) SafeCalls.mapGet(threadMap, key);
            if (ret == null) {
                ret = new HandlerThread(key);
                ret.start();
                SafeCalls.mapPut(threadMap, key, ret);
            }
            return ret;
        }
    }

    /**
     * 倒计时的 tick，注意这里 tick 需要在主线程执行
     */
    private void tick(long endTime, long now) {
        // Once the end is reached, the listener is told to reset and no further message is
        // scheduled.
        if (endTime <= now) {
            if (countDownListener != null) {
                countDownListener.onReset();
            }
            stop();
        } else {
            // The message being handled is no longer queued, so hasMessages(0) is false here and
            // start queues the next tick after interval.
            this.start(targetTime);
            if (countDownListener != null) {
                countDownListener.onRangeSelected(endTime, now);
            }
        }
    }

    /**
     * 开始/重新开始 倒计时
     *
     * @param targetTime 倒计时结束时间，秒或者毫秒
     */
    public void start(long targetTime) {
        // 注意，targetTime 要么是10位，要么是13位
        if (targetTime == -1 || handler == null || interval <= 0 || handler.hasMessages(0)) {
            // The hasMessages check keeps repeated calls, such as attach followed by a visibility
            // change, from queuing a second chain of ticks.
            return;
        }
        this.targetTime = targetTime;
        setVisibility(View.VISIBLE);
        handler.setDuration(targetTime);
        // The first tick comes one interval after the call, while startWithInterval ticks at once.
        handler.sendEmptyMessageDelayed(0, interval);
    }

    /**
     * 开始/重新开始 倒计时，并设置刷新间隔
     *
     * @param targetTime 倒计时结束时间，秒或者毫秒
     * @param interval   刷新间隔，毫秒
     */
    public void startWithInterval(long targetTime, long interval) {
        // 注意，targetTime 要么是10位，要么是13位
        if (targetTime == -1 || handler == null || interval <= 0 || handler.hasMessages(0)) {
            return;
        }
        this.targetTime = targetTime;
        this.interval = interval;
        setVisibility(View.VISIBLE);
        handler.setDuration(targetTime);
        // Sending with no delay makes the first tick, and its listener callback, arrive without
        // waiting one interval.
        handler.sendEmptyMessage(0);
    }

    /**
     * 关闭 接口
     *
     * @deprecated 请调用 {@link #reset()}
     */
    @Deprecated
    public void stop() {
        // Only removes the pending tick; interval and targetTime are kept, so reattaching or
        // becoming visible again resumes the countdown.
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
    }

    /**
     * 手动重置，重置内部数据，清理接口
     */
    public void reset() {
        // With interval set to 0, later start calls from attach or visibility changes return early
        // until startWithInterval sets it again.
        interval = 0;
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start(targetTime);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            start(targetTime);
        } else {
            stop();
        }
    }

    /**
     * 设置状态变化监听
     */
    public void setCountDownListener(TimeRangeCallback countDownListener) {
        this.countDownListener = countDownListener;
    }

    /**
     * The handler runs on the shared background looper, so handleMessage never touches the view
     * directly.
     */
    static class CountDownHandler extends Handler {
        private long endTime;

        /**
         * A weak reference lets the view be garbage-collected while messages are still queued on
         * the long-lived thread; after that, messages are ignored.
         */
        WeakReference<CountDownTextView> owner;

        public CountDownHandler(CountDownTextView owner) {
            super(getThread("CountDownTextView").getLooper());
            this.owner = new WeakReference<>(owner);
        }

        public boolean isMillis(long ts) {
            // The divisor is one year in milliseconds, 31,536,000,000. For 1,700,000,000 the
            // quotient is 0, so the value is treated as seconds; for 1,700,000,000,000 it is 53,
            // so the value is treated as milliseconds. Zero and negative values count as seconds.
            if (ts / (365L * 24 * 3600 * 1000) > 0) {
                return true;
            }
            return false;
        }

        /**
         * 设置截止时间
         *
         * @param endTime 截至时间可以是 秒 或者 毫秒数
         */
        public void setDuration(long endTime) {
            // 10 位的秒，13 位的毫秒
            if (isMillis(endTime)) {
                this.endTime = endTime;
            } else {
                // Seconds are scaled to milliseconds, so endTime is always stored in milliseconds.
                this.endTime = endTime * 1000;
            }
        }

        @Override
        public void handleMessage(final Message msg) {
            final CountDownTextView txtView = owner.get();
            if (txtView != null && msg.what == 0) {
                // 保证在主线程执行
                final long now = TimeStamp.getRealLocalTimeV2();
                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "CountDownTextView#handleMessage", new Runnable() {
                    @Override
                    public void run() {
                        if (txtView != null) {
                            txtView.tick(endTime, now);
                        }
                    }
                });
            }
        }
    }
}
