/*
 * Marker interface with no methods, accepted by setRealTriggerDetectCallback.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

public interface CameraListener {
}
