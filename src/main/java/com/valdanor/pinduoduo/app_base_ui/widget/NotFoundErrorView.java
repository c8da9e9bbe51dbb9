/*
 * Shows a not-found error state with a hint text and a hint picture, which is either an icon view
 * or an image. It offers no retry, so setOnRetryListener ignores its argument. The setters read
 * the fields bound in onAttach and need it to have run.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

public class NotFoundErrorView extends AbsErrorStateView {
    private ImageView hintImageView;
    private TextView hintTextView;
    private IconView hintIconView;

    public NotFoundErrorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onAttach(Context context) {
        View.inflate(context, R.layout.error_view_not_found, this);
        hintImageView = findViewById(R.id.iv_hint);
        hintTextView = findViewById(R.id.tv_hint_text);
        hintIconView = findViewById(R.id.tv_hint_icon);
    }

    @Override
    public void setHint(String hint) {
        NullSafeOps.safeSetText(hintTextView, hint);
    }

    @Override
    public void setHintDrawableResource(int resId) {
        // An id of 0 is ignored. A real drawable is shown in the image view and the icon view is
        // hidden, so only one of the two remains visible.
        if (resId != 0) {
            hintImageView.setImageResource(resId);
            NullSafeOps.safeSetImageVisibility(hintImageView, VISIBLE);
            hintIconView.setVisibility(GONE);

        }
    }

    @Override
    public void setOnRetryListener(RetryListener retryListener) {
    }
}
