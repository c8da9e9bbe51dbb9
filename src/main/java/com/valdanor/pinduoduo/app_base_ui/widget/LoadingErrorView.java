/*
 * Error view for a loading failure: onAttach inflates its layout and finds the hint text. Only the
 * hint can be changed here; the drawable and retry setters do nothing.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

public class LoadingErrorView extends AbsErrorStateView {
    private TextView hintText;

    public LoadingErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttach(Context context) {
        // Must run before setHint, which writes to the view found here.
        NullSafeOps.safeViewInflate(context, R.layout.error_view_loading, this);
        hintText = findViewById(2131363637);
    }

    @Override
    public void setHint(String hint) {
        NullSafeOps.safeSetText(hintText, hint);
    }

    @Override
    public void setHintDrawableResource(int hintDrawableResId) {

    }

    @Override
    public void setOnRetryListener(RetryListener retryListener) {

    }
}
