/*
 * Source-retained failure codes for a camera switch. Their values 1 and 2 equal the first two
 * restart codes, so a bare int can't tell which set it came from.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CameraSwitchResult {
  int SWITCH_CAMERA_INVALID_STATUS = 1;
  int SWITCH_CAMERA_OPEN_ERROR = 2;
}
