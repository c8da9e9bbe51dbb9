/*
 * Empty interface with no methods, serving only as a common type for implementers.
 */
package com.valdanor.pdd_av_foundation.androidcamera.control;

public interface CameraModule {
}
