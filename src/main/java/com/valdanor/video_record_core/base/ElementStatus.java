/*
 * Integer codes for an element's lifecycle; source retention means the annotation adds no runtime
 * check.
 */
package com.valdanor.video_record_core.base;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ElementStatus {
    int Default = -1;
    int Init    = 0;
    int Running = 1;
    int Stop    = 2;
    int DidStoped = 3;
    int Error = 4;
}
