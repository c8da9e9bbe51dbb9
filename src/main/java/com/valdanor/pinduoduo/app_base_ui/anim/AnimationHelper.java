/*
 * Loads one of two view animations from resources (pop_up or push_down), optionally attaches a
 * listener and starts it on the given view. Each call loads a new Animation, so a listener set in
 * one call never carries over to the next.
 */
package com.valdanor.pinduoduo.app_base_ui.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valdanor.station.R;

public class AnimationHelper {
    public static void startPopUpAnimation(View view, Animation.AnimationListener listener) {
        Animation pop = AnimationUtils.loadAnimation(view.getContext(), R.anim.pop_up);
        if (listener != null) {
            pop.setAnimationListener(listener);
        }
        view.startAnimation(pop);
    }

    public static void startPushDownAnimation(View view, Animation.AnimationListener listener) {
        Animation push = AnimationUtils.loadAnimation(view.getContext(), R.anim.push_down);
        if (listener != null) {
            push.setAnimationListener(listener);
        }
        view.startAnimation(push);
    }
}
