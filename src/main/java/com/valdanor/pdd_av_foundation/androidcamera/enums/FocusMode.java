/*
 * Source-retained choice between auto focus (0) and manual focus (1).
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface FocusMode {
  int AUTO_FOCUS_MODE = 0;
  int MANUAL_FOCUS_MODE = 1;
}
