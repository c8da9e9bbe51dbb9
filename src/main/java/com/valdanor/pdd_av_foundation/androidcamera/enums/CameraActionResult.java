/*
 * Int result codes held as implicitly static final fields of an annotation type; with no Retention
 * given, the annotation gets the default class-file retention.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

public @interface CameraActionResult {

  int UNKNOWN = -1;
  int OK = 0;
  int NO_THREAD = 1;
  int NO_CAMERA = 2;
  int NO_PARAMS = 3;
  int NO_SUPPORT = 4;
  int NO_OPENED = 5;
  int NO_CAPTURE_SESSION = 6;
  int NO_REQUEST_BUILDER = 7;
  int HAS_EXECPTION = 8;
  int NO_TAKEPIC_HELPER = 9;

  /**
   * Numbering skips 11 and 12, so new codes placed there won't collide with existing ones.
   */
  int API_FAIL = 10;
  int INVALID_PARAM = 13;
  int NO_CAMERA_MANAGER = 14;
  int NO_EFFECT = 15;
  int OK_BUT_FAIL = 16;
}
