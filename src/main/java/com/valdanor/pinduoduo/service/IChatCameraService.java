/*
 * Routed module contract for opening capture, camera and video-recording screens from a host
 * Fragment. It also reports whether the new camera UI is in use and exposes a capture contract
 * typed on strings.
 */
package com.valdanor.pinduoduo.service;

import android.support.v4.app.Fragment;

import com.valdanor.pinduoduo.capture.CaptureContract;
import com.valdanor.router.ModuleService;

public interface IChatCameraService extends ModuleService {
    String TAG = "IChatCameraService";

    boolean useNewCameraUI();

    CaptureContract<String, String> getCaptureContract();

    void startCapture(Fragment fragment, String pageName, boolean fromChat);

    void startCapture(Fragment fragment, String pageSn, boolean fromChat, boolean isFromSettings, int maxCameraSpaceFlag);

    void startCamera(Fragment fragment, String pageName, String pageSn, boolean fromChat);

    void startVideoRecord(Fragment fragment, String pageName, boolean fromChat);

}
