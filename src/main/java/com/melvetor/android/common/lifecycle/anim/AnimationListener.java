package com.melvetor.android.common.lifecycle.anim;

import android.view.animation.Animation;

/**
 * An animation listener whose callbacks do nothing, so a caller overrides only those it needs.
 */
public abstract class AnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
