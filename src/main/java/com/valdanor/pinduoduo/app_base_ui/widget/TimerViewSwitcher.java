/*
 * Tracks window attachment with an attached flag and records cancellation with a paused flag, and
 * resumeTimer restarts the timer only when both allow it. setTimer only stores the timer, so
 * callers must start it themselves. A restart runs the timer's full duration again, because
 * CountDownTimer.start begins the countdown anew.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.os.CountDownTimer;
import android.widget.ViewSwitcher;

/**
 * 在onDetached的时候暂停计时，重新attach后再启动计时
 */
public class TimerViewSwitcher extends ViewSwitcher {

    protected CountDownTimer timer;
    private boolean paused;
    private boolean attached;

    public void pauseTimer() {
        if (timer != null) {
            timer.cancel();
            paused = true;
        }
    }

    public void resumeTimer() {
        if (timer != null && paused && attached) {
            timer.start();
            paused = false;
        }
    }

    public CountDownTimer getTimer() {
        return timer;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        resumeTimer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        pauseTimer();
    }

    public void setTimer(CountDownTimer timer) {
        this.timer = timer;
    }

    protected TimerViewSwitcher() {
        super(null);
    }
}
