/*
 * Shows a countdown in hours, minutes and seconds toward a deadline, refreshed by a Handler loop.
 * scheduleTick posts message 0 after 100 ms. Each delivery runs updateCountDown, which compares
 * the current time from TimeStamp with the deadline converted by DateUtil. It then either reposts
 * and redraws, or calls the listener's onSpikeEnd and stops. The loop is cancelled on detach and
 * restarted from the stored deadline on attach. The Handler holds the view weakly.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.app_base_ui.R;
import com.valdanor.pinduoduo.basekit.date.DateUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;

import java.lang.ref.WeakReference;

/**
 * 抢购倒计时控件
 */
public class CountDownSpike extends LinearLayout {

    private final Handler tickHandler = new SpikeHandler(this);
    private TextView hourView;
    private TextView minuteView;
    private TextView secondView;
    private UploadStats spikeListener;
    /**
     * -1 means no deadline has been set; scheduleTick ignores it.
     */
    private long deadline = -1;

    public CountDownSpike(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public CountDownSpike(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public void handleTick(Message msg) {
        if (msg.what == 0) {
            updateCountDown();
            return;
        }
    }

    private void updateCountDown() {
        long serverTime = TimeStamp.getRealLocalTimeV2();
        // restTimes is the deadline converted to milliseconds, not a remaining duration; once the
        // current time reaches it, the countdown ends.
        long restTimes = DateUtil.getMills(deadline);
        if (restTimes <= serverTime) {
            if (spikeListener != null) {
                this.spikeListener.onSpikeEnd();
            }
            cancelTick();
            return;
        }
        // The message being handled has already left the queue, so this repost is accepted; it
        // comes before drawing, giving roughly ten updates a second.
        scheduleTick(deadline);
        showRemaining(restTimes, serverTime);
    }

    private void initView(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.CountDownSpike);
        // A layout given in the layout attribute replaces the default; it must contain tv_HH,
        // tv_mm and tv_ss, which showRemaining writes to.
        int layout = R.layout.view_count_down_spike;
        if (typedArray != null) {
            layout = typedArray.getResourceId(R.styleable.CountDownSpike_layout,
                    R.layout.view_count_down_spike);
            typedArray.recycle();
        }
        View root = LayoutInflater.from(context).inflate(layout, this);
        hourView = root.findViewById(R.id.tv_HH);
        minuteView = root.findViewById(R.id.tv_mm);
        secondView = root.findViewById(R.id.tv_ss);
    }

    public void scheduleTick(long deadline) {
        if (deadline == -1) {
            return;
        }
        if (tickHandler == null) {
            return;
        }
        // Only one tick may be pending, so repeated calls don't speed up the loop; a call made
        // while a tick is pending also leaves the stored deadline unchanged.
        if (tickHandler.hasMessages(0)) {
            return;
        }
        this.deadline = deadline;
        tickHandler.sendEmptyMessageDelayed(0, 100);
    }

    public void cancelTick() {
        if (tickHandler.hasMessages(0)) {
            tickHandler.removeMessages(0);
        }
    }

    public void setSpikeListener(UploadStats spikeListener) {
        this.spikeListener = spikeListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelTick();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the loop after reattachment; with no deadline set (-1) nothing starts.
        scheduleTick(this.deadline);
    }

    private void showRemaining(long deadline, long now) {
        // The three entries are used as hours, minutes and seconds; the view is made visible on
        // the first update.
        int[] durations = DateUtil.getDifferenceInt(now, deadline);
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
        hourView.setText(formatTwoDigits(durations[0]));
        minuteView.setText(formatTwoDigits(durations[1]));
        secondView.setText(formatTwoDigits(durations[2]));
    }

    private String formatTwoDigits(int duration) {
        // Keeps the last two digits and clamps negatives to zero: 5 gives 05, 123 gives 23, -3
        // gives 00.
        duration = Math.max(0, duration % 100);
        return (duration > 9) ? String.valueOf(duration) : "0" + duration;
    }

    //静态内部类弱引用的TickHandler
    public static class SpikeHandler extends Handler {
        /**
         * A weak reference, so queued messages don't keep a detached view alive; ticks that arrive
         * after it is collected are dropped.
         */
        private WeakReference<CountDownSpike> spikeRef;

        public SpikeHandler(CountDownSpike spike) {
            spikeRef = new WeakReference<>(spike);
        }

        @Override
        public void handleMessage(Message msg) {
            CountDownSpike spike = spikeRef.get();
            if (spike != null)
                spike.handleTick(msg);
        }
    }
}
