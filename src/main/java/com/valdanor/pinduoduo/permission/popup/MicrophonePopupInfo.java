/*
 * Describes the microphone popup; findPopupInfo selects it when audio recording is the first
 * requested permission still needing a grant.
 */
package com.valdanor.pinduoduo.permission.popup;

import com.valdanor.station.R;

import java.util.Arrays;
import java.util.List;

public class MicrophonePopupInfo extends PopupInfo {

    @Override
    protected List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.RECORD_AUDIO"
        );
    }

    @Override
    protected int getIconRes() {
        return R.drawable.permission_popup_microphone;
    }

    @Override
    int getTitleRes() {
        return R.string.permission_popup_microphone_title;
    }

    @Override
    int getContentRes() {
        return R.string.permission_popup_microphone_content;
    }
}
