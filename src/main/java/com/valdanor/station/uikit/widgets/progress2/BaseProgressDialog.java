/*
 * Template for a loading view laid over a container. attach inflates the subclass's layout, finds
 * the icon and optional text, binds the tips and adds the root to fill the container. startLoading
 * shows the root and spins the icon; stopLoading cancels the spin and hides the root, leaving it
 * in the container. Subclasses supply only layoutId, findIcon and findText.
 */
package com.valdanor.station.uikit.widgets.progress2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

/**
 * Loading
 */
public abstract class BaseProgressDialog {

    protected ViewGroup container;
    protected View rootView;
    protected ImageView iconView;
    protected TextView textView;

    protected abstract int layoutId();

    @Nullable
    protected abstract ImageView findIcon(View view);

    @Nullable
    protected abstract TextView findText(View view);

    public void attach(ViewGroup container, String tips) {
        try {
            this.container = container;
            // Inflated with attachToRoot false so the layout's own root comes back, and it is then
            // added with MATCH_PARENT on both sides.
            rootView = LayoutInflater.from(container.getContext()).inflate(layoutId(), container, false);
            iconView = findIcon(rootView);
            textView = findText(rootView);
            bindText(tips);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            container.addView(rootView, layoutParams);
        } catch (Exception ex) {
            // On failure the stack trace is printed and fields set so far remain; rootView may
            // stay null, which startLoading checks.
            ex.printStackTrace();
        }
    }

    public void startLoading() {
        if (rootView == null) {
            return;
        }
        NullSafeOps.safeSetVisibility(rootView, View.VISIBLE);
        // An animation already on the icon is reused; otherwise the rotate animation is loaded,
        // and with no icon nothing animates.
        Animation iconAnimation = iconView != null ? iconView.getAnimation() : null;
        if (iconAnimation == null && iconView != null) {
            Context context = rootView.getContext();
            if (context != null) {
                iconAnimation = AnimationUtils.loadAnimation(context, R.anim.station_loading_rotate_animation);
            }
        }
        if (iconAnimation != null) {
            iconView.startAnimation(iconAnimation);
        }
    }

    public void stopLoading() {
        // Returns early unless the dialog was attached and is still visible, so a second call does
        // nothing.
        if (container == null || rootView == null || rootView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (iconView != null) {
            Animation iconAnimation = iconView.getAnimation();
            if (iconAnimation != null) {
                iconAnimation.cancel();
            }
        }
        NullSafeOps.safeSetVisibility(rootView, View.GONE);
    }

    protected void bindText(String tips) {
        if (textView != null) {
            NullSafeOps.safeSetText(textView, tips);
        }
    }

}
