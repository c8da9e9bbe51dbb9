/*
 * Describes the contacts popup, which covers reading and writing contacts and account access, so a
 * request for any of the three selects it.
 */
package com.valdanor.pinduoduo.permission.popup;

import com.valdanor.station.R;

import java.util.Arrays;
import java.util.List;

public class ContactsPopupInfo extends PopupInfo {

    @Override
    protected List<String> getPermissions() {
        // An exact-string lookup runs against this list, so a permission missing here never shows
        // this popup.
        return Arrays.asList(
                "android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS",
                "android.permission.GET_ACCOUNTS"
        );
    }

    @Override
    protected int getIconRes() {
        return R.drawable.permission_popup_contacts;
    }

    @Override
    int getTitleRes() {
        return R.string.permission_popup_contacts_title;
    }

    @Override
    int getContentRes() {
        return R.string.permission_popup_contacts_content;
    }
}
