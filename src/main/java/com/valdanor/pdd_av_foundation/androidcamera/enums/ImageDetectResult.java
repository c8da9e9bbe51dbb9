/*
 * Source-retained outcomes of an image check, from 0 unknown and 1 not ready, through 2 timed out,
 * to the verdicts normal, blur or black.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ImageDetectResult {
  int DETECT_UNKNOWN = 0;
  int DETECT_NOT_READY = 1;
  int DETECT_TIME_OUT = 2;
  int DETECT_NORMAL = 3;
  int DETECT_BLUR = 4;
  int DETECT_BLACK = 5;
}
