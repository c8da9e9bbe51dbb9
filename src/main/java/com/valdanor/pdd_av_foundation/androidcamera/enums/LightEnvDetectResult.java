/*
 * Source-retained lighting verdicts: 0 normal, 1 dark with flash suggested, and 2 dark with a
 * toast suggested.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface LightEnvDetectResult {
  int DETECT_NORMAL = 0;
  int DETECT_DARK_FLASH_SUGGESTED = 1;
  int DETECT_DARK_TOAST_SUGGESTED = 2;
}
