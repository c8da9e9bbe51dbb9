/*
 * Receives per-frame metadata; onTimestamp defaults to a no-op, so implementers need only
 * handleFrameInfo.
 */
package com.valdanor.pdd_av_foundation.androidcamera.encoder;

public interface FrameInfoCallback {
  boolean handleFrameInfo(FrameInfo frameInfo);

  default void onTimestamp(long timestamp) {}
}
