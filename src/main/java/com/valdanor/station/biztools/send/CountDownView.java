/*
 * Countdown widget that inflates count_down_view into itself. updateCountDown shows either an
 * HH:MM:SS countdown built from a number of seconds or a separate expired label, and hides the
 * other.
 */
package com.valdanor.station.biztools.send;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

/**
 * 倒计时组件
 */
public class CountDownView extends LinearLayout {

    private TextView hourText;
    private TextView minuteText;
    private TextView secondText;
    public View hourSeparator;
    public View minuteSeparator;
    private View countDownContainer;

    private TextView expiredText;

    public CountDownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void setTimeText(TextView textView, long time) {
        // Single-digit values get a leading zero: 5 becomes "05", while 12 stays "12".
        if (time < 10) {
            NullSafeOps.safeSetText(textView, "0" + time);
        } else {
            NullSafeOps.safeSetText(textView, time + "");
        }
    }

    private void initView(Context context, AttributeSet attr) {
        // With attachToRoot set to true the returned view is this CountDownView itself, so the
        // wrap-content params below apply to this view. Its params can still be null during
        // construction.
        View inflate = LayoutInflater.from(context).inflate(R.layout.count_down_view, this, true);
        ViewGroup.LayoutParams layoutParams = inflate.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        inflate.setLayoutParams(layoutParams);

        // All seven views are looked up once here and reused on every update.
        hourText = inflate.findViewById(R.id.tv_hour);
        minuteText = inflate.findViewById(R.id.tv_minute);
        secondText = inflate.findViewById(R.id.tv_second);
        expiredText = inflate.findViewById(R.id.tv_expired);
        countDownContainer = inflate.findViewById(R.id.count_down_container);
        hourSeparator = inflate.findViewById(R.id.separator_hour);
        minuteSeparator = inflate.findViewById(R.id.separator_minute);
    }

    public void updateCountDown(long remainingSeconds, boolean isExpired) {

        // Both parts are hidden first so that exactly one of them is visible after the call.
        NullSafeOps.safeSetVisibility(countDownContainer, View.GONE);
        expiredText.setVisibility(View.GONE);

        // When expired, only the label is shown and the time digits keep their previous text.
        if (isExpired) {
            expiredText.setVisibility(View.VISIBLE);
            return;
        }

        NullSafeOps.safeSetVisibility(countDownContainer, View.VISIBLE);

        if (remainingSeconds > 7 * 24 * 3600 && isExpired) {
            remainingSeconds = 7 * 24 * 3600;
        }

        // Seconds and minutes wrap at 60. Hours are not wrapped at 24.
        long second = remainingSeconds % 60;
        long minute = (remainingSeconds / 60) % 60;
        // 90061 seconds gives hour 25, minute 1 and second 1, displayed as 25:01:01. Hours can run
        // past two digits.
        long hour = remainingSeconds / 3600;
        setTimeText(hourText, hour);
        setTimeText(minuteText, minute);
        setTimeText(secondText, second);
    }

}
