/*
 * Source-only string constants for placement; WatermarkManager draws at the bottom only for south.
 */
package com.valdanor.pinduoduo.glide.localwatermark;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@interface WatermarkGravity {
    String NORTH = "north";
    String SOUTH = "south";
}
