// Stand-in for the face SDK's UI layer (see baseui.FaceAuthManager): the app asks for the camera
// before a check and calls back when done.
package com.valdanor.pinduoduo.baseui.listener;

import android.support.v4.app.Fragment;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.service.CompletionCallback;

public interface CameraPermissionHandler {
    void requestCameraPermission(Fragment fragment, CompletionCallback callback);
}
