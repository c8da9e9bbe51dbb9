/*
 * Shows a request-failure state: onAttach inflates the layout and caches the icon, hint image and
 * hint text, and the setters update those cached views, so the setters work only after onAttach
 * has run.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

public class RequestFailErrorView extends AbsErrorStateView {

    private IconView iconView;

    private ImageView hintImageView;

    private TextView hintText;

    public RequestFailErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttach(Context context) {
        inflate(context, R.layout.error_view_request_fail, this);
        iconView = findViewById(R.id.icon_view);
        hintImageView = findViewById(R.id.hint_img_view);
        hintText = findViewById(R.id.hint_view);
    }

    @Override
    public void setHint(String hint) {
        NullSafeOps.safeSetText(hintText, hint);
    }

    @Override
    public void setHintDrawableResource(int resource) {
        // A zero resource is ignored; otherwise the hint image replaces the icon view, and nothing
        // here switches back.
        if (resource != 0) {
            hintImageView.setImageResource(resource);
            NullSafeOps.safeSetImageVisibility(hintImageView, VISIBLE);
            iconView.setVisibility(GONE);
        }
    }

    @Override
    public void setOnRetryListener(RetryListener listener) {
        // The button is looked up on each call and its click listener replaced, so only the latest
        // listener fires; a null listener makes clicks do nothing.
        findViewById(R.id.retry_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRetry();
                }
            }
        });
    }
}
