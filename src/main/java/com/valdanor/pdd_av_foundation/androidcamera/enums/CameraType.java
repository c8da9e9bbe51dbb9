/*
 * Source-retained camera API kinds, 1 for Camera1 and 2 for Camera2, with no value defined for
 * zero.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CameraType {
  int CAMERA1_TYPE = 1;
  int CAMERA2_TYPE = 2;
}
