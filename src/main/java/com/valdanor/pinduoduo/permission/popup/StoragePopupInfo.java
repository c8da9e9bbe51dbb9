package com.valdanor.pinduoduo.permission.popup;

import com.valdanor.station.R;

import java.util.Arrays;
import java.util.List;

/**
 * Popup text for the storage permissions.
 */
public class StoragePopupInfo extends PopupInfo {

    @Override
    protected List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO"
        );
    }

    @Override
    protected int getIconRes() {
        return R.drawable.permission_popup_storage;
    }

    @Override
    int getTitleRes() {
        return R.string.permission_popup_storage_title;
    }

    @Override
    int getContentRes() {
        return R.string.permission_popup_storage_content;
    }
}
