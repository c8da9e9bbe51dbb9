/*
 * Int codes for a failed camera restart, numbered 1 to 3, with default class retention.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

public @interface CameraRestartResult {
  int RESTART_CAMERA_INVALID_STATUS = 1;
  int RESTART_CAMERA_OPEN_ERROR = 2;
  int RESTART_CAMERA_NO_FST_FRAME = 3;
}
