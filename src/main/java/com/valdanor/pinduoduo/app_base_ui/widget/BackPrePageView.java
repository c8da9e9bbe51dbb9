/*
 * Error-state view that inflates a layout with a hint label and a view that finishes the hosting
 * Activity when tapped. The retry listener and hint drawable settings are ignored.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

public class BackPrePageView extends AbsErrorStateView {
    private TextView hintView;

    public BackPrePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttach(final Context context) {
        inflate(context, R.layout.error_view_back_pre_page, this);
        hintView = (TextView) findViewById(2131363565);
        ((TextView) findViewById(2131361962)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).finish();
            }
        });
    }

    @Override
    public void setHint(String hint) {
        NullSafeOps.safeSetText(hintView, hint);
    }

    @Override
    public void setHintDrawableResource(int hintDrawableResource) {

    }

    @Override
    public void setOnRetryListener(RetryListener retryListener) {

    }
}
