/*
 * Declares step, progress, face loss, angle, quality and light callbacks for a check, plus
 * isRunning, the only method that returns a value.
 */
package com.valdanor.pinduoduo.faceantispoofing.listener;

import com.valdanor.pinduoduo.faceantispoofing.data.FlashImageBundle;

public interface FaceStateListener {

  void onStepStarted(int step);

  void onStepSucceeded(int step);

  void onStepFailed(int step);

  void onProgress(int value);

  void onFaceLost();

  void onDetectResult(FlashImageBundle result);

  void onAngleChanged(int angle);

  void onQualityWarning(int message);

  void onLightChanged(int light);

  boolean isRunning();
}
