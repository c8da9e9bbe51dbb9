/*
 * Keeps the camera permission, icon and title, and supplies face-verification text; chosen when
 * grantType is "face_verify".
 */
package com.valdanor.pinduoduo.permission.popup;

import com.valdanor.station.R;

public class CameraFaceVerifyPopupInfo extends CameraPopupInfo {

    @Override
    int getContentRes() {
        return R.string.permission_popup_camera_face_verify_content;
    }
}
