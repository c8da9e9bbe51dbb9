/*
 * Source-retained noise-reduction modes numbered 0 to 4: off, fast, high quality, minimal and zero
 * shutter lag.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface NoiseReductionMode {
  int NOISE_REDUCTION_MODE_OFF = 0;
  int NOISE_REDUCTION_MODE_FAST = 1;
  int NOISE_REDUCTION_MODE_HIGH_QUALITY = 2;
  int NOISE_REDUCTION_MODE_MINIMAL = 3;
  int NOISE_REDUCTION_MODE_ZERO_SHUTTER_LAG = 4;
}
