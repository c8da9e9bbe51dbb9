/*
 * Mutable holder for one frame's size, rotation, timestamp, face rectangles and named long
 * timings; until assigned, fields are zero or null.
 */
package com.valdanor.pdd_av_foundation.androidcamera.encoder;

import android.graphics.RectF;

import java.util.List;
import java.util.Map;

public class FrameInfo {
  public int width;
  public int height;
  public int rotation;
  public long timestamp;
  public List<RectF> faceRects;
  public Map<String, Long> timings;
}
