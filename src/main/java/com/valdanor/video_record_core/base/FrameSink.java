/*
 * Receiver of frames; BaseElement.dispatchFrame calls consume on each registered sink.
 */
package com.valdanor.video_record_core.base;

public interface FrameSink<T> {
    void consume(T object);
}
