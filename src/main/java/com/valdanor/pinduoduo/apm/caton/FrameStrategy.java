/*
 * Contract for a frame recorder strategy: bind once to the recorder, then react to activity
 * resume, pause and each frame.
 */
package com.valdanor.pinduoduo.apm.caton;

import android.app.Activity;

/**
 * 插帧策略
 */
interface FrameStrategy {

    // 在构造方法里mFrameRecorder未初始化，因此由外部进行初始化
    default void bind(FrameRecorder2 recorder) {
    }

    void onResumed(Activity activity);

    void onPaused(Activity activity);

    void onFrame(long frameTimeNanos);

}
