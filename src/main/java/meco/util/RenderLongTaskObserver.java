/*
 * Receives timing, phase and out-of-memory flag of a long render task.
 */
package meco.util;

public abstract interface RenderLongTaskObserver {
    void onRenderLongTask(String eventName, String phase, String rawMsg, long startTimeMs, long endTimeMs, long durationMs, boolean oom);
}
