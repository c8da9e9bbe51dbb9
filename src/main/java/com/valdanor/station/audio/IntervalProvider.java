/*
 * Lets a context set the gap after its prompts; negative keeps the default.
 */
package com.valdanor.station.audio;

public interface IntervalProvider {

    default long getIntervalMs() {
        return -1L;
    }
}
