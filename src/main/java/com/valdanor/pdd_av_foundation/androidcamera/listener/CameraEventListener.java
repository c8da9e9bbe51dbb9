package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * Every callback has an empty default, so implementers override only the events they need.
 */
public interface CameraEventListener {
    /**
     * Called when preview started
     */
    default void onPreviewStarted(){

    }

    /**
     * Called when zoom changed
     *
     * @param zoom 缩放程度
     */
    default void onZoomChanged(int zoom){

    }
    /**
     * Called when focus locked
     */
    default void onFocusLocked(){

    }

    /**
     * Called when capture finish
     */
    default void onCaptureDone(){

    }
    /**
     * Called when camera error occur
     */
    default void onError(){

    }
}
