/*
 * Int constants naming disk and source thread pools; the annotation is kept at source level only.
 */
package com.bumptech.glide.monitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ThreadPoolNum {

    int DISK = 0, SOURCE = 1;

}
