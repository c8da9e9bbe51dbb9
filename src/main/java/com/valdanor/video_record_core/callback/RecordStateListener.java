/*
 * Optional state, info and error notifications; every method defaults to a no-op.
 */
package com.valdanor.video_record_core.callback;

/**
 * @desc 录制状态监听
 */
public interface RecordStateListener {

    default void onStateChanged(boolean before, int after) {
    }

    default void onInfo(int i) {
    }

    default void onError(int i) {
    }
}
