/*
 * Shows the network-off error state: it inflates its layout into itself, keeps references to the
 * hint, sub-hint, info, retry and container views, and exposes them through getters so callers can
 * restyle them. The AbsErrorStateView hooks setHint and setHintDrawableResource act on those
 * stored references, so before onAttach has run the fields are null and both setters do nothing.
 * setOnRetryListener instead looks the retry button up again at call time.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;

public class NetworkOffErrorView extends AbsErrorStateView {
    private IconView hintIconView;
    private ImageView hintImageView;
    private TextView hintTextView;
    private TextView infoIconView;
    private TextView retryButton;
    private TextView subHintTextView;
    private LinearLayout container;

    public NetworkOffErrorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onAttach(Context context) {
        View.inflate(context, R.layout.error_view_network_off_new, this);
        hintIconView = findViewById(R.id.tv_hint_icon);
        hintImageView = findViewById(R.id.iv_hint);
        hintTextView = findViewById(R.id.tv_hint_text);
        subHintTextView = findViewById(R.id.tv_sub_hint);
        retryButton = findViewById(R.id.btn_retry);
        container = findViewById(R.id.ll_container);
        // Two layout variants are handled. When both tv_info_icon and the hint icon exist, the
        // hint icon is pushed down and tv_info_icon becomes the info view. Otherwise err_info_icon
        // is used, and infoIconView stays null if that id is absent too.
        TextView infoView = findViewById(R.id.tv_info_icon);
        if (infoView == null || hintIconView == null) {
            infoIconView = findViewById(R.id.err_info_icon);
        } else {
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) hintIconView.getLayoutParams();
            // The top margin is 21% of ScreenUtil.getDisplayHeightV2(context), truncated to int; a
            // value of 2000 gives 420. The cast assumes the parent hands out MarginLayoutParams.
            params.topMargin = (int) (ScreenUtil.getDisplayHeightV2(context) * 0.21f);
            hintIconView.setLayoutParams(params);
            infoIconView = infoView;
        }
    }

    public ViewGroup getContainer() {
        return container;
    }

    public IconView getHintIconView() {
        return hintIconView;
    }

    public ImageView getHintImageView() {
        return hintImageView;
    }

    public TextView getHintTextView() {
        return hintTextView;
    }

    public TextView getInfoIconView() {
        return infoIconView;
    }

    public TextView getRetryButton() {
        return retryButton;
    }

    public TextView getSubHintTextView() {
        return subHintTextView;
    }

    @Override
    public void setHint(String hint) {
        TextView textView = hintTextView;
        if (textView != null) {
            NullSafeOps.safeSetText(textView, hint);
        }
    }

    @Override
    public void setHintDrawableResource(int resId) {
        // A resource id of 0 means none, so the call is ignored and the current icon stays.
        // Otherwise the image view is shown with the drawable and the icon view is hidden.
        if (resId != 0) {
            ImageView imageView = hintImageView;
            if (imageView != null) {
                imageView.setImageResource(resId);
                NullSafeOps.safeSetImageVisibility(hintImageView, VISIBLE);
            }
            IconView iconView = hintIconView;
            if (iconView != null) {
                iconView.setVisibility(GONE);
            }
        }
    }

    @Override
    public void setOnRetryListener(final RetryListener retryListener) {
        // Looks up btn_retry again instead of using retryButton. The click handler is installed
        // even for a null listener and then does nothing on click.
        findViewById(R.id.btn_retry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryListener != null) {
                    //重新加载
                    retryListener.onRetry();
                }
            }
        });
    }
}
