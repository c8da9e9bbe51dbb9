/*
 * Source-retained codes telling whether captured YUV data is held in a ByteBuffer (0) or a byte
 * array (1).
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CaptureDataType {
  int BYTE_BUFFER_YUV_TYPE = 0;
  int BYTE_ARRAY_YUV_TYPE = 1;
}
