/*
 * Error codes that are all negative, from -10000 down to -10005, so none of them equals a positive
 * code in the other result types here.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

public @interface CameraErrorCode {
  int NOT_CLOSE_IN_BACKGROUND_BY_USER = -10000;
  int NOT_CLOSE_IN_BACKGROUND_BY_SDK = -10001;
  int NOT_CLOSE_AFTER_DISPOSE_BY_USER = -10002;
  int NOT_CLOSE_AFTER_DISPOSE_BY_SDK = -10003;
  int NO_CAPTURE_FOR_LONG_TIME = -10004;
  int RENDER_STALL_FOR_LONG_TIME = -10005;
}
