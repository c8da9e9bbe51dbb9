/*
 * Describes the generic camera popup; it is the entry in PermissionPopup's lookup list, and its
 * subclasses reuse everything here except the explanatory text.
 */
package com.valdanor.pinduoduo.permission.popup;

import com.valdanor.station.R;

import java.util.Arrays;
import java.util.List;

public class CameraPopupInfo extends PopupInfo {

    @Override
    protected List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.CAMERA"
        );
    }

    @Override
    protected int getIconRes() {
        return R.drawable.permission_popup_camera;
    }

    @Override
    int getTitleRes() {
        return R.string.permission_popup_camera_title;
    }

    @Override
    int getContentRes() {
        // Subclasses override only this method, so changing the icon or title here changes every
        // camera variant.
        return R.string.permission_popup_camera_comment_content;
    }
}
