/*
 * Receives touch start, end and motion events, plus enable, pause and resume calls.
 */
package com.valdanor.pdd_av_foundation.androidcamera.facelistener;

import android.view.MotionEvent;

public interface TouchListener {

    void onTouchStart();

    void onTouchEnd();

    void onTouch(MotionEvent event);

    void setEnabled(boolean enabled);

    void onPause();

    void onResume();
}
