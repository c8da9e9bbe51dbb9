/*
 * Callback for playback progress: duration, buffered position and current position.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.player;

public interface ProgressListener {
    void onProgress(long duration, long buffedPosition, long position);
}
