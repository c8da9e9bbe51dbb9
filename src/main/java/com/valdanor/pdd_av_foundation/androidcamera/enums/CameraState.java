/*
 * Source-retained camera lifecycle states numbered 0 for closed through preloading, preloaded,
 * opening and opened to 5 for closing.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CameraState {
  int CLOSE = 0;
  int PRELOADING = 1;
  int PRELOADED = 2;
  int OPENING = 3;
  int OPENED = 4;
  int CLOSING = 5;
}
