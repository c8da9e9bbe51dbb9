/*
 * Shows an error state whose retry button stays disabled through a 30 second countdown each time
 * the view is made visible. setVisibility owns the CountDownTimer. It cancels any running timer
 * and, for VISIBLE, builds and starts a fresh one; each tick relabels the button and the finish
 * re-enables it. Window attach and detach restart and cancel that same timer.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

public class ServiceFusingView extends AbsErrorStateView {

    private ImageView imageView;
    private TextView hintText;
    private Button retryButton;

    private CountDownTimer countDownTimer;

    public ServiceFusingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Positive seconds disable the button and put the remaining time into the later-retry text,
     * for example 29 becomes 29s; zero or less re-enables it with the plain retry label.
     */
    private void updateCountdown(int seconds) {
        if (seconds > 0) {
            retryButton.setEnabled(false);
            retryButton.setText(getContext().getString(R.string.error_retry_later, seconds + "s"));
        } else {
            retryButton.setEnabled(true);
            retryButton.setText(getContext().getString(R.string.error_retry));
        }
    }

    @Override
    public void onAttach(Context context) {
        inflate(context, R.layout.error_view_fusing, this);
        imageView = findViewById(R.id.hint_img_view);
        hintText = findViewById(R.id.hint_view);
        retryButton = findViewById(R.id.retry_button);
        // Starts disabled, so the button cannot be used until a countdown finishes.
        retryButton.setEnabled(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // start runs the countdown again from 30 seconds, so a view detached mid-countdown waits
        // the full time after reattaching; a button that is already enabled is left enabled.
        if (countDownTimer != null && getVisibility() == VISIBLE && !retryButton.isEnabled()) {
            countDownTimer.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void setHint(String hint) {
        NullSafeOps.safeSetText(hintText, hint);
    }

    @Override
    public void setHintDrawableResource(int resource) {
        if (resource != 0) {
            imageView.setImageResource(resource);
        }
    }

    @Override
    public void setOnRetryListener(RetryListener listener) {
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRetry();
                }
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (visibility == VISIBLE) {
            countDownTimer = new CountDownTimer(30_000, 1_000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division floors, so 29,400 ms left shows 29.
                    updateCountdown((int) (millisUntilFinished / 1_000));
                }

                @Override
                public void onFinish() {
                    updateCountdown(0);
                }
            };
            countDownTimer.start();
        }
    }
}
