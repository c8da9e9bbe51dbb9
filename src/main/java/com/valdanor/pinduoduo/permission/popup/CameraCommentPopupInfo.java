/*
 * Keeps the camera permission, icon and title, and supplies only the comment-specific text; chosen
 * when grantType is "camera".
 */
package com.valdanor.pinduoduo.permission.popup;

import com.valdanor.station.R;

public class CameraCommentPopupInfo extends CameraPopupInfo {

    @Override
    int getContentRes() {
        return R.string.permission_popup_camera_comment_content;
    }
}
