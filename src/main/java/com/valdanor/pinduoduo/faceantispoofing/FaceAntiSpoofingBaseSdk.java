/*
 * Puts a camera controller, an action sequencer and a face detection engine behind one class that
 * a host screen drives through its lifecycle. The camera controller reports back to this object
 * through the CameraCallback methods. An opened camera triggers model initialisation, and each
 * preview frame goes straight to the detection engine. Failures reach the ResultListener taken
 * from the config, and destroy clears both the listener and the config.
 */
package com.valdanor.pinduoduo.faceantispoofing;

import android.app.Application;
import android.content.Context;
import android.view.View;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.faceantispoofing.config.FaceAntiSpoofingConfig;
import com.valdanor.pinduoduo.faceantispoofing.data.SpoofCheckState;
import com.valdanor.pinduoduo.faceantispoofing.detect.ActionSequencer;
import com.valdanor.pinduoduo.faceantispoofing.detect.CameraController;
import com.valdanor.pinduoduo.faceantispoofing.detect.FaceAlgorithmUtil;
import com.valdanor.pinduoduo.faceantispoofing.detect.FileUtil;
import com.valdanor.pinduoduo.faceantispoofing.listener.ResultListener;

public class FaceAntiSpoofingBaseSdk implements CameraController.CameraCallback {
  private static final String TAG = "FaceAntiSpoofing.FaceAntiSpoofingBaseSDK";
  private final CameraController cameraController;
  private final FaceAlgorithmUtil detectionEngine;
  private final ActionSequencer actionSequencer;
  private FaceAntiSpoofingConfig config;
  private ResultListener listener;

  /**
   * Build order matters: the sequencer takes the controller's camera, and the detection engine
   * takes the sequencer. The image directory is checked last, after the listener is set, so a
   * failure can still be reported. The config must be non-null, because its callback and size are
   * read before any check.
   */
  public FaceAntiSpoofingBaseSdk(final Application context, final FaceAntiSpoofingConfig config) {
    final Context ctx = context.getApplicationContext();
    this.config = config;
    this.listener = config.getBaseCallback();
    this.cameraController = new CameraController(ctx, this, this.config.getWidth(), this.config.getHeight());
    this.actionSequencer = new ActionSequencer(this.cameraController.getCamera(), config);
    this.detectionEngine = new FaceAlgorithmUtil(ctx, config, this.actionSequencer);
    checkImagePath();
  }

  /**
   * On success the new timestamped path becomes the config's save path; otherwise the save path is
   * left unchanged and error code 10020 goes to the listener.
   */
  private void checkImagePath() {
    final String path = FileUtil.createTimestampDir();
    Logger.i(TAG, "image path: %s", path);
    if (FileUtil.ensureDirs(path)) {
      if (this.config != null) {
        this.config.setSavePath(path);
      }
    } else {
      // the image directory could not be created
      if (this.listener != null) {
        this.listener.onResultFail(10020);
      }
    }
  }

  @Override
  public void onCameraOpened2() {
    if (this.listener != null) {
      this.listener.onCameraOpened();
    }
    // Model initialisation waits until the camera is open and the host has been told.
    this.detectionEngine.initFaceModel();
  }

  @Override
  public void onError(int code) {
    if (this.listener != null) {
      this.listener.onResultFail(code);
    }
  }

  @Override
  public void onCameraOpenError2(int errorCode) {
    if (this.listener != null) {
      this.listener.onCameraOpenFail(errorCode);
    }
  }

  @Override
  public void onFrame(final byte[] nv21, final int camera, final int width, final int height, final int rotation) {
    this.detectionEngine.detectFrame(nv21, camera, width, height, rotation);
  }

  public void openCamera() {
    Logger.i(TAG, "[openCamera]");
    this.cameraController.openCamera();
  }

  public View getCameraView() {
    Logger.i(TAG, "[getCameraView]");
    return this.cameraController.getPreviewView();
  }

  public boolean startFaceAntiSpoofing(SpoofCheckState checkState) {
    Logger.i(TAG, "[startFaceAntiSpoofing]");
    return this.detectionEngine.startDetect(checkState);
  }

  public void resetDetection() {
    this.detectionEngine.pauseFlash();
  }

  public void onResume() {
    Logger.i(TAG, "[onResume]");
    this.cameraController.startCamera();
  }

  public void onPause() {
    Logger.i(TAG, "[onPause]");
    this.cameraController.pauseCamera();
  }

  public void onStop() {
    Logger.i(TAG, "[onStop]");
    this.cameraController.releaseCamera();
    this.stopFaceAntiSpoofing();
  }

  public void stopFaceAntiSpoofing() {
    Logger.i(TAG, "[stopFaceAntiSpoofing]");
    this.actionSequencer.setState(3);
    this.detectionEngine.reset();
  }

  /**
   * Camera and engine are released first; with the listener cleared afterwards, the null checks in
   * the callbacks stop any later event from reaching the host.
   */
  public void destroy() {
    Logger.i(TAG, "[destroy]");
    this.cameraController.destroy();
    this.detectionEngine.release();
    this.config = null;
    this.listener = null;
  }

}
