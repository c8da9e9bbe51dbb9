/*
 * Sends one popup-window report, with the action and host tags and two boolean extras sent as
 * text.
 */
package com.valdanor.pinduoduo.amui.util;

import android.text.TextUtils;

public class PopupTrackUtil {
    public static void reportPopupWindow(String key, String fragment, boolean activityFinishing, boolean anchorAttached) {
        // TextUtils.isEmpty is true for both null and "", so either one becomes "UNKNOWN". Both
        // boolean extras map true to "true", including the negated check for the anchor.
        PmmTracker.builder("amuilibrary", "popupwindow")
                .addParam("action", TextUtils.isEmpty(key) ? "UNKNOWN" : key)
                .addParam("host_tag", TextUtils.isEmpty(fragment) ? "UNKNOWN" : fragment)
                .addExtra("is_activity_finished", activityFinishing ? "true" : "false")
                .addExtra("is_anchor_view_attached", !anchorAttached ? "false" : "true")
                .report();
    }
}
