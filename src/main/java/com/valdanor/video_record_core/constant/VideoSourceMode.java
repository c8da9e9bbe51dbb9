package com.valdanor.video_record_core.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface VideoSourceMode {

    /**
     * Source-retained marker; camera is the only video source mode defined.
     */
    int CAMERA_MODE = 0;
}
