/*
 * Source-retained rotations whose values are the degrees themselves, 0, 90, 180 and 270, so they
 * work directly in angle arithmetic. For example, (270 + 180) % 360 gives 90.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Rotation {
  int ROTATION_90 = 90;
  int NORMAL = 0;
  int ROTATION_180 = 180;
  int ROTATION_270 = 270;
}
