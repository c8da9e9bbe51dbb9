/*
 * Error view shown when network access is blocked, with a hint text, an icon or image, and a retry
 * button. onAttach inflates the layout and finds the views, and it must run first. Retry taps call
 * the listener directly, without the throttling or login step that other error views add.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

public class NetworkBlockErrorView extends AbsErrorStateView {
    private TextView hintText;
    private IconView iconView;
    private ImageView imageView;

    public NetworkBlockErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttach(Context context) {
        inflate(context, R.layout.error_view_network_block, this);
        hintText = findViewById(R.id.tv_hint_text);
        iconView = findViewById(R.id.tv_hint_icon);
        imageView = findViewById(R.id.iv_hint);
    }

    @Override
    public void setHint(String hint) {
        if (hintText != null) {
            // Null or empty hints clear the text to "" so that no old hint stays on screen.
            NullSafeOps.safeSetText(hintText, TextUtils.isEmpty(hint) ? "" : hint);
        }
    }

    @Override
    public void setHintDrawableResource(int hintDrawableResId) {
        // A zero id, or views not yet found, leaves the icon showing and the image unchanged.
        if (hintDrawableResId != 0 && imageView != null && iconView != null) {
            imageView.setImageResource(hintDrawableResId);
            NullSafeOps.safeSetImageVisibility(imageView, VISIBLE);
            iconView.setVisibility(GONE);
        }
    }

    @Override
    public void setOnRetryListener(RetryListener retryListener) {
        // This lookup needs the layout inflated by onAttach to find the retry button.
        this.findViewById(R.id.tv_internet_error_retry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryListener != null) {
                    retryListener.onRetry();
                }
            }
        });
    }
}
