/*
 * Error-state view for empty data: it inflates a layout with a hint label, sets the label's text
 * and can put a drawable above it. Retry listeners are ignored.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

public class EmptyDataErrorView extends AbsErrorStateView {
    private TextView hintView;

    public EmptyDataErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttach(Context context) {
        inflate(context, R.layout.error_view_empty_data, this);
        hintView = (TextView) findViewById(R.id.base_error_view_hint_label);
    }

    @Override
    public void setHint(String hint) {
        NullSafeOps.safeSetText(hintView,hint);
    }

    @Override
    public void setHintDrawableResource(int hintDrawableResource) {
        // Zero is ignored, so an earlier drawable stays. Any other value is placed in the top
        // slot, above the hint text.
        if (hintDrawableResource != 0) {
            hintView.setCompoundDrawablesWithIntrinsicBounds(0, hintDrawableResource, 0, 0);
        }
    }

    @Override
    public void setOnRetryListener(RetryListener retryListener) {
    }
}
