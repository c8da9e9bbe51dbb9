/*
 * Reuses the camera popup and replaces only the text with scanning copy; chosen when grantType is
 * "scan".
 */
package com.valdanor.pinduoduo.permission.popup;

import com.valdanor.station.R;

public class CameraScanPopupInfo extends CameraPopupInfo {

    @Override
    int getContentRes() {
        return R.string.permission_popup_camera_scan_content;
    }
}
