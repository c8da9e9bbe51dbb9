/*
 * Integer codes naming camera operations such as flash, noise reduction, edge, zoom, ISO, focus,
 * exposure and capture control; nothing in this type stops other ints being passed where these are
 * expected.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

public @interface CameraActionType {
  /**
   * Value 2 is unassigned, so the codes run 1 and then 3 to 26.
   */
  int GET_SUPPORT_FLASH = 1;
  int SET_FLASH_MODE = 3;
  int GET_SUPPORT_NOISE_REDUCTION_MODES = 4;
  int GET_CURRENT_NOISE_REDUCTION_MODE = 5;
  int SET_NOISE_REDUCTION_MODE = 6;
  int GET_SUPPORT_EDGE_MODES = 7;
  int GET_CURRENT_EDGE_MODE = 8;
  int SET_EDGE_MODE = 9;
  int OPEN_STABLIZATION = 10;
  int GET_CURRENT_COLOR_TEMPERATURE = 11;
  int SET_EXPOSURE_COMPENSATION = 12;
  int SET_EXPOSURE_TIME = 13;
  int MANUALFOCUS = 14;
  int GET_MAX_ZOOM = 15;
  int GET_MIN_ZOOM = 16;
  int GET_ZOOM = 17;
  int SET_ZOOM = 18;
  int GET_ISO = 19;
  int GET_ISO_RANGE = 20;
  int SET_AUTO_FOCUS_MODE = 21;
  int GET_EXPOSURE_SCALE = 22;
  int TAKE_PICTURE = 23;
  int SET_AF_AE_RECT = 24;
  int PAUSE_CAPTURE = 25;
  int START_CAPTURE = 26;
}
