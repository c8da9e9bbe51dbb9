/*
 * Describes the calendar permission popup: which permissions it answers for, plus the icon, title
 * and explanatory text that PermissionPopup renders.
 */
package com.valdanor.pinduoduo.permission.popup;

import com.valdanor.station.R;

import java.util.Arrays;
import java.util.List;

public class CalendarPopupInfo extends PopupInfo {

    @Override
    protected List<String> getPermissions() {
        // findPopupInfo matches a requested permission against this list by exact string, so a
        // request for either calendar permission selects this popup.
        return Arrays.asList(
                "android.permission.READ_CALENDAR",
                "android.permission.WRITE_CALENDAR"
        );
    }

    @Override
    protected int getIconRes() {
        return R.drawable.permission_popup_calendar;
    }

    @Override
    int getTitleRes() {
        return R.string.permission_popup_calendar_title;
    }

    @Override
    int getContentRes() {
        return R.string.permission_popup_calendar_content;
    }
}
