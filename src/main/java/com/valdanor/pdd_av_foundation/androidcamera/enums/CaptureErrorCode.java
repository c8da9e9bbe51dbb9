/*
 * Source-retained error codes 1 to 9 for picture capture. They cover bad parameters, a capture
 * already started, a null XCAMERA, frame and save failures, an invalid save path, a failed
 * configure and Camera2 state or disconnect errors.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CaptureErrorCode {
  int CAPTURE_PARAMS_ERROR = 1;
  int CAPTURE_HAS_STARTED = 2;
  int CAPTURE_XCAMERA_NULL = 3;
  int CAPTURE_FRAME_ERROR = 4;
  int CAPTURE_SAVE_PICTURE_ERROR = 5;
  int CAPTURE_SAVE_PICTURE_PATH_INVALID = 6;
  int CAPTURE_ONCONFIGURE_FAILED = 7;
  int CAPTURE_CAMERA2_STATE_ERROR = 8;
  int CAPTURE_CAMERA2_STATE_DISCONNECTED = 9;
}
