/*
 * Source-retained camera identifiers: -1 for unknown, 0 for back and 1 for front.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CameraId {
  int UNKNOWN_CAMERA_ID = -1;
  int BACK_CAMERA_ID = 0;
  int FRONT_CAMERA_ID = 1;
}
