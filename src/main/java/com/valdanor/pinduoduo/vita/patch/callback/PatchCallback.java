/*
 * Notified with the previous version when patching starts and the current version when it
 * finishes.
 */
package com.valdanor.pinduoduo.vita.patch.callback;

public interface PatchCallback {
    void onPatchStarted(long prevVersion);
    void onPatchFinished(long currVersion);
}
