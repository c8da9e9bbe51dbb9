/*
 * Header that shows a spinning image while a pull-to-refresh load runs. initView inflates the
 * header layout, finds the image and adds the layout centered in a 26 by 26 dp box with 2 dp top
 * and bottom margins. startLoading restarts a rotate animation on that image and stopLoading
 * cancels it. Both set a flag that isLoading returns.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valdanor.station.R;

public class LoadingHeader extends FrameLayout {
    private ImageView loadingImage;
    private boolean loading = false;


    public LoadingHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoadingHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    protected void initView(Context context) {
        // Inflated with no parent, so the layout params built below are the ones applied when it
        // is added.
        View view = LayoutInflater.from(context).inflate(R.layout.app_base_view_header_pull_refresh, null);
        loadingImage = view.findViewById(2131362816);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(dpToPx(26), dpToPx(26));
        flp.gravity = Gravity.CENTER;
        flp.bottomMargin = dpToPx(2);
        flp.topMargin = dpToPx(2);
        this.addView(view, flp);
    }

    public void startLoading() {
        loading = true;
        if (loadingImage != null) {
            // A rotation that is still running is cancelled first, so calling this during a load
            // restarts the spin.
            if (loadingImage.getAnimation() != null && !loadingImage.getAnimation().hasEnded()) {
                loadingImage.getAnimation().cancel();
            }
        }
        Animation loadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.app_base_rotate_animation);
        loadingImage.startAnimation(loadingAnimation);

    }

    public void stopLoading() {
        // The flag is cleared even when there is no image or animation, so isLoading reports the
        // last call, not the animation state.
        loading = false;
        if (loadingImage != null && loadingImage.getAnimation() != null) {
            loadingImage.getAnimation().cancel();
        }
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Rounds to the nearest pixel: at density 3.0, 26 dp gives 26 * 3 + 0.5 = 78.5, which is cast
     * to 78 px.
     */
    public int dpToPx(float dp) {
        return (int) (dp * getDisplayMetrics().density + 0.5f);
    }

    public ImageView getLoadingImage() {
        return loadingImage;
    }

    /**
     * Does nothing if initView has not found the image.
     */
    public void setLoadingImage(int res) {
        if (loadingImage != null) {
            loadingImage.setImageResource(res);
        }
    }
}
