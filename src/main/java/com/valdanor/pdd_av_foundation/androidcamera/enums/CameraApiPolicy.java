/*
 * Source-retained codes that choose between letting the SDK pick a camera API and forcing Camera1
 * or Camera2. Source retention drops the annotation at compile time, but its int fields are
 * compile-time constants and stay usable.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CameraApiPolicy {
  int SDK_SELECT_MATCHEST_CAMERA_API = 0;
  int FORCE_USE_CAMERA1 = 1;
  int FORCE_USE_CAMERA2 = 2;
}
