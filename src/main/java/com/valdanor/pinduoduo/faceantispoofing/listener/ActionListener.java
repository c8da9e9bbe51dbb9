/*
 * Declares callbacks for an action-based check: timeouts, completion with a flag for moving on,
 * flash ready, failed and complete, the first and current action type, and face appearance, loss
 * and boundary state.
 */
package com.valdanor.pinduoduo.faceantispoofing.listener;

public interface ActionListener {

  void onTimeOut(int type);

  void onComplete(boolean shouldNext);

  void onFlashReady(int width, int height, String imagePath, float lightValue);

  void onFlashFailed();

  void onFlashComplete();

  void onFirstType(int type);

  void onCurrentType(int type);

  void onFaceAppear(int state);

  void onFaceDisappear();

  void onBoundaryState(int state);

  void onCurrentActionSuccess(int type);

}
