/*
 * Small shared animation helpers: a fast-out-slow-in interpolator and integer interpolation.
 */
package com.valdanor.pinduoduo.station.layout;

import android.view.animation.Interpolator;

class  AnimationHelper {
    static final Interpolator FAST_OUT_SLOW_IN = new android.support.v4.view.animation.FastOutSlowInInterpolator();

    /**
     * Rounds the scaled difference. For example, lerp(10, 20, 0.25f) = 10 + round(2.5) = 13.
     */
    static int lerp(int startValue, int endValue, float fraction) {
        return startValue + Math.round(fraction * (endValue - startValue));
    }
}
