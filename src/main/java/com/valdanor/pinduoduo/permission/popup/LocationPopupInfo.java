package com.valdanor.pinduoduo.permission.popup;

import com.valdanor.station.R;

import java.util.Arrays;
import java.util.List;

/**
 * Popup text for the location permissions.
 */
public class LocationPopupInfo extends PopupInfo {

    @Override
    protected List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"
        );
    }

    @Override
    protected int getIconRes() {
        return R.drawable.permission_popup_location;
    }

    @Override
    int getTitleRes() {
        return R.string.permission_popup_location_title;
    }

    @Override
    int getContentRes() {
        return R.string.permission_popup_location_content;
    }
}
