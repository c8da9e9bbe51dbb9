/*
 * Source-retained reasons that no video frame appeared, numbered 0 unknown to 6. They cover not
 * opened, NO_FST_CAPTURE short or long, capture stall, no onDrawFrame and render stall.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface NoVideoFrameReason {
  int UNKNOWN = 0;
  int NOT_OPENED = 1;
  int NO_FST_CAPTURE_SHORT = 2;
  int NO_FST_CAPTURE_LONG = 3;
  int CAPTURE_STALL = 4;
  int NO_ONDRAWFRAME = 5;
  int RENDER_STALL = 6;
}
