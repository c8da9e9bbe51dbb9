/*
 * Lets a source accept frame sinks; BaseElement's addSink always returns 0.
 */
package com.valdanor.video_record_core.base;

public interface SinkRegistry {
    int addSink(FrameSink sink);
}
