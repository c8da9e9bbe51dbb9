/*
 * Single-method listener for width, height and rotation changes, so a lambda can implement it.
 */
package com.valdanor.pdd_av_foundation.androidcamera.encoder;

public interface SizeChangeListener {
  void onSizeChanged(int width, int height, int rotation);
}
