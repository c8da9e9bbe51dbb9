/*
 * Callback receiving the displaying view plus two long values, duration and render.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.view;

import android.view.View;

public interface IVideoDisplayedListener {
    void onVideoDisplayed(View view, long duration, long render);
}
