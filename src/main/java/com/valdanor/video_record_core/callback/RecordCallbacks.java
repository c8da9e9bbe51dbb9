/*
 * Bundles the event and frame listeners for a recording, built through a fluent Builder so that
 * either listener can be left out.
 */
package com.valdanor.video_record_core.callback;

/**
 * @desc 录制回调
 */
public class RecordCallbacks {

    private RecordEventListener eventListener;
    private FrameDataListener frameListener;

    /**
     * Copies both references from the builder; a listener that was never set stays null, and
     * callers must check for that before use.
     */
    public RecordCallbacks(Builder builder) {
        this.eventListener = builder.eventListener;
        this.frameListener = builder.frameListener;
    }

    /**
     * Each setter returns the same builder for chaining; build() can be called repeatedly, and
     * each call yields a new RecordCallbacks with the current values.
     */
    public static final class Builder {
        private RecordEventListener eventListener;
        private FrameDataListener frameListener;

        public Builder() {
        }

        public Builder setEventListener(RecordEventListener eventListener) {
            this.eventListener = eventListener;
            return this;
        }

        public Builder setFrameListener(FrameDataListener frameListener) {
            this.frameListener = frameListener;
            return this;
        }

        public RecordCallbacks build() {
            return new RecordCallbacks(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public RecordEventListener getEventListener() {
        return eventListener;
    }

    public FrameDataListener getFrameListener() {
        return frameListener;
    }
}
