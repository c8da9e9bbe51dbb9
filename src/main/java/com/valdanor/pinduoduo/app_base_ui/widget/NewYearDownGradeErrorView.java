/*
 * Shows a downgrade error screen whose only interactive part is a retry button. Each accepted
 * click triggers a retry and then runs a ten-second cooldown before another retry is offered. Hint
 * text and hint drawables are ignored here. setOnRetryListener reads retryButton, so onAttach must
 * have run first.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

import java.lang.ref.WeakReference;

public class NewYearDownGradeErrorView extends AbsErrorStateView {
    private TextView retryButton;

    public NewYearDownGradeErrorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onAttach(Context context) {
        View.inflate(context, R.layout.error_view_new_year_down_grade, this);
        retryButton = findViewById(R.id.btn_retry);
    }

    @Override
    public void setHint(String hint) {
    }

    @Override
    public void setHintDrawableResource(int resId) {
    }

    @Override
    public void setOnRetryListener(final RetryListener retryListener) {
        // The timer holds the button only weakly, so a pending countdown does not keep a discarded
        // view alive. Each callback skips its work once the button has been collected.
        final WeakReference<TextView> retryRef = new WeakReference<>(retryButton);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, the click neither starts the cooldown nor retries.
                if (retryListener == null) {
                    return;
                }
                // Runs ten seconds in one-second steps. Each tick disables the button and shows
                // the whole seconds left; integer division means 9,400 ms shows as 9. onFinish
                // re-enables the button with the retry-again text. The timer is started before
                // onRetry is called.
                new CountDownTimer(10000, 1000) {
                    @Override
                    public void onFinish() {
                        TextView retryButton = retryRef.get();
                        if (retryButton != null) {
                            retryButton.setEnabled(true);
                            NullSafeOps.safeSetText(retryButton, getContext().getString(R.string.error_network_down_grade_retry_again));
                        }
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        TextView retryButton = retryRef.get();
                        if (retryButton != null) {
                            retryButton.setEnabled(false);
                            NullSafeOps.safeSetText(retryButton, getContext()
                                    .getString(R.string.error_network_down_grade_refresh_seconds, millisUntilFinished / 1000));
                        }
                    }
                }.start();
                //重新加载
                retryListener.onRetry();
            }
        });
    }
}
