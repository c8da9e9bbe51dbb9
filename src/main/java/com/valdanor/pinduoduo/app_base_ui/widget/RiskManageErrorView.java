/*
 * Inflates its own error layout in onAttach and caches the icon, hint image, hint text and a
 * publicly readable footer view. Callers then set the hint text, hint image and retry action
 * through the overrides. The setters depend on those cached views, so onAttach must run first.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;

public class RiskManageErrorView extends AbsErrorStateView {

    private IconView iconView;

    private ImageView hintImageView;

    private TextView hintText;

    /**
     * Public so callers can reach the footer directly; null until onAttach runs.
     */
    public View footerView;

    public RiskManageErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttach(Context context) {
        inflate(context, R.layout.error_view_risk_manage, this);
        iconView = findViewById(R.id.icon_view);
        hintImageView = findViewById(R.id.hint_img_view);
        hintText = findViewById(R.id.hint_view);
        footerView = findViewById(R.id.footer_view);
    }

    @Override
    public void setHint(String hint) {
        NullSafeOps.safeSetText(hintText, hint);
    }

    @Override
    public void setHintDrawableResource(int resource) {
        if (resource != 0) {
            hintImageView.setImageResource(resource);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) hintImageView.getLayoutParams();
            // Pushes the image down by 26% of the display height, for example 520 px on a 2000 px
            // display. The cast requires the parent to supply margin layout params.
            layoutParams.topMargin = (int) (ScreenUtil.getDisplayHeightV2(getContext()) * 0.26f);
            hintImageView.setLayoutParams(layoutParams);
            NullSafeOps.safeSetImageVisibility(hintImageView, VISIBLE);
            iconView.setVisibility(GONE);
        }
    }

    @Override
    public void setOnRetryListener(RetryListener listener) {
        // Each call replaces the previous click handler; a null listener leaves the button inert.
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
