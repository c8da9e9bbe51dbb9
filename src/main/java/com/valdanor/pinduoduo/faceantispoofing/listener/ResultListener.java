/*
 * Declares what the host is told: camera open or failure, recording events, final success with a
 * FlashImageBundle or a failure code, and model ready, download or failure.
 * FaceAntiSpoofingBaseSdk sends code 10020 through onResultFail when its image directory cannot be
 * created.
 */
package com.valdanor.pinduoduo.faceantispoofing.listener;

import com.valdanor.pinduoduo.faceantispoofing.data.FlashImageBundle;

public interface ResultListener {

  void onCameraOpened();

  /**
   * @param code error code of the failed camera open
   */
  void onCameraOpenFail(int code);

  void onVideoRecorded(String path, int duration);

  void onStartRecord();

  void onVideoRecordedError(int errorCode);

  void onResultSuccess(FlashImageBundle result);

  void onResultFail(int code);

  void onFaceAlgorithmReady();

  void onModelDownload();

  void onFaceAlgorithmFail(String modelName, int errorCode);
}
