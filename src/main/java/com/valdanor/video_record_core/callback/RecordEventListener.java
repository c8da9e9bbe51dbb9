/*
 * Recording lifecycle callbacks: onError and onComplete must be implemented, while onStart and
 * onStats default to doing nothing.
 */
package com.valdanor.video_record_core.callback;

import java.util.HashMap;

/**
 * @desc 录制事件回调监听，此回调在主线程，不可做耗时操作
 */
public interface RecordEventListener {

    default void onStart() {
    }

    void onError(int code);

    void onComplete();

    default void onStats(HashMap<String, String> stringStats, HashMap<String, Float> floatStats, float durationMs) {
    }
}
