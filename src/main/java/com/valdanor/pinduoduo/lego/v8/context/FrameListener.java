/*
 * Frame listener: onFrame gets the milliseconds since its AnimationFrameManager was created.
 */
package com.valdanor.pinduoduo.lego.v8.context;

public interface FrameListener {
    void onFrame(long time);

    void cancel();
}
