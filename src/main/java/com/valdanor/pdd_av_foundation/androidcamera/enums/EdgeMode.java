/*
 * Source-retained edge-enhancement modes, numbered 0 for off through fast and high quality to 3
 * for zero shutter lag.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface EdgeMode {
  int EDGE_MODE_OFF = 0;
  int EDGE_MODE_FAST = 1;
  int EDGE_MODE_HIGH_QUALITY = 2;
  int EDGE_MODE_ZERO_SHUTTER_LAG = 3;
}
