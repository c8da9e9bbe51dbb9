/*
 * Source-retained scaling modes: 0 original, 1 center, 2 fit XY and 3 center crop.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ScaleType {
  int ORIGINAL = 0;
  int CENTER = 1;
  int FIT_XY = 2;
  int CENTER_CROP = 3;
}
