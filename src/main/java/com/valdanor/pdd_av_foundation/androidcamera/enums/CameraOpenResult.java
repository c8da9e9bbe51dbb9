/*
 * Source-retained int outcomes of opening a camera and starting its preview, where -1 is the
 * default and 0 is success.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CameraOpenResult {
  int DEFAULT = -1;
  int OK = 0;
  int OPEN_CAMERA_ID_ERROR = 1;
  int SET_PARAMS_ERROR = 2;
  int START_PREVIEW_ERROR = 3;
  int CHOOSE_CAMERA_ID_FAILED = 4;
  int RETRIEVE_CAMERA_PARAMS_FAILED = 5;
  int OPEN_CAMERA_IN_BACKGROUND_ERROR = 6;
  int OPEN_CAMERA_NO_ACCESS_FAILED = 7;
  int OPEN_CAMERA_THREAD_ERROR = 8;
  int OPEN_CAMERA_DISCONNECT_ERROR = 9;
  int OPEN_CAMERA2_SESSION_CALLBACK_UPDATE_PREVIEW_ERROR = 10;
  int OPEN_CAMERA2_SESSION_CALLBACK_UPDATE_PREVIEW_EXCEP = 11;
  int OPEN_CAMERA2_DEVICE_CALLBACK_START_PREVIEW_FAIL = 12;
  int OPEN_CAMERA_WHEN_SWITCH = 13;

  /**
   * Values here are not sequential: 14 to 30 and 34 to 40 are unused, this group takes 41 to 45,
   * the next 31 to 33, and the last 101 to 103 with 102 listed before 101. Check a new code
   * against every group before adding it.
   */
  int NULL_CAMERA_MANAGER = 41;
  int VERSION_TOO_LOW = 42;
  int CAMERA_ID_LIST_0 = 43;
  int CAMERA_0_NO_FACING = 44;
  int CHOOSE_CAMERA_ID_EXCEPTION = 45;
  int START_PREVIEW_DEVICE_NULL = 31;
  int START_PREVIEW_CAMERA_NULL = 32;
  int START_PREVIEW_EXCEPTION = 33;
  int OPEN_CAMERA1_EXCEPTION = 102;
  int OPEN_CAMERA_NO_PERMISSION = 101;
  int SET_PREVIEW_EXCEPTION = 103;
}
