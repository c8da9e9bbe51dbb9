/*
 * Base callback whose start and progress hooks do nothing unless a subclass overrides them.
 */
package com.valdanor.pinduoduo.widget;

public abstract class ProgressCallback {
    public void onStart() {}
    public void onProgress(long currentProgress, long duration) {}
}
