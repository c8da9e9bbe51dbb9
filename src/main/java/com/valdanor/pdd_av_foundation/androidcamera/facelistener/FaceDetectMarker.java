/*
 * Declares no members, so implementing it only tags a type.
 */
package com.valdanor.pdd_av_foundation.androidcamera.facelistener;

public interface FaceDetectMarker {
}
