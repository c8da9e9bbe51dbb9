/*
 * Callback for effect loading and playback events; only onEffectDisableCustomWhiten has a default,
 * empty body, so implementors may skip it.
 */
package com.valdanor.pdd_av_foundation.androidcamera.callback;

public interface IEffectCallback {
    void onEffectJsonPrepare(boolean success, String info);

    default void onEffectDisableCustomWhiten(boolean disable) {}

    void onEffectPrepare(boolean success, String info);

    void onEffectStart(float duration);

    void onEffectStop();
}
