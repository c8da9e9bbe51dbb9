/*
 * Source-retained focus outcomes, where 0 means unsupported rather than success or failure, and 3
 * marks an exception.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface FocusStatus {
  int UNSUPPORTED = 0;
  int FOCUSED = 1;
  int UNFOCUSED = 2;
  int FOCUS_EXCEPTION = 3;
}
