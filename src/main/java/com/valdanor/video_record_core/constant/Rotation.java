package com.valdanor.video_record_core.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Rotation in degrees, limited to the four right-angle values.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Rotation {

    int NORMAL = 0;
    int ROTATION_90 = 90;
    int ROTATION_180 = 180;
    int ROTATION_270 = 270;
}
