/*
 * Error view for an invalid login state that shows a hint and a retry button. onAttach inflates
 * the layout, finds its child views and keeps the context, and it must run before the other
 * methods, which use those fields. When the AbTest flag is on, a retry tap is throttled and then
 * handed to a login service from the Router along with the listener. When the flag is off, the tap
 * calls the listener directly.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;

public class InvalidLogErrorView extends AbsErrorStateView {
    /**
     * Public so that callers can reach the container found in onAttach.
     */
    public View containerView;
    private IconView iconView;
    private TextView hintText;
    private ImageView hintImage;
    private Context context;
    /**
     * Resolved on the first retry tap and then reused for later taps.
     */
    private IInvalidLogErrorViewConsumer loginConsumer;

    public InvalidLogErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttach(Context context) {
        View.inflate(context, R.layout.error_view_invalid_log, this);
        iconView = findViewById(R.id.iconView);
        hintImage = findViewById(R.id.iv_hint_img);
        hintText = findViewById(R.id.tv_hint);
        containerView = findViewById(R.id.ll_container);
        this.context = context;

    }

    @Override
    public void setHint(String hint) {
        NullSafeOps.safeSetText(hintText, hint);
    }

    @Override
    public void setHintDrawableResource(int hintDrawableResId) {
        if (hintDrawableResId != 0) {
            hintImage.setImageResource(hintDrawableResId);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) hintImage.getLayoutParams();
            // The image is placed at 26% of the display height, e.g. 520 px from the top on a 2000
            // px display.
            layoutParams.topMargin = (int) (ScreenUtil.getDisplayHeightV2(getContext()) * 0.26f);
            hintImage.setLayoutParams(layoutParams);
            NullSafeOps.safeSetImageVisibility(hintImage, VISIBLE);
            // The icon is hidden so that only the custom drawable shows; a zero id keeps the icon.
            iconView.setVisibility(GONE);
        }
    }

    @Override
    public void setOnRetryListener(RetryListener retryListener) {
        this.findViewById(R.id.tv_internet_error_retry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument passed to isFlowControl is true.
                if (AbTest.instance().isFlowControl("ab_base_ui_need_login_6360", true)) {
                    // Rapid repeated taps are dropped here before a login is started.
                    if (ClickThrottle.isThrottled()) {
                        return;
                    }
                    if (loginConsumer == null) loginConsumer = Router.build(IInvalidLogErrorViewConsumer.ROUTER)
                            .getModuleService(IInvalidLogErrorViewConsumer.class);
                    // The listener is passed on to the login service rather than called here, so
                    // any retry after login is up to that service.
                    loginConsumer.login(context, retryListener);
                } else {
                    if (retryListener != null) {
                        retryListener.onRetry();
                    }
                }
            }
        });

    }
}
