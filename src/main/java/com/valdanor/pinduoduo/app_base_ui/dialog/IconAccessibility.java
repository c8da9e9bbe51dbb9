/*
 * Gives icon-font views a spoken content description by matching the icon's code string against a
 * few known values and loading the matching localized string.
 */
package com.valdanor.pinduoduo.app_base_ui.dialog;

import android.content.Context;
import android.view.View;

import com.valdanor.station.R;

public class IconAccessibility {

    // 相关字符映射
    public static void setIconContentDescription(String iconText, View view) {
        // A null text or view leaves the view unchanged. So does any string not listed below,
        // since the default branch sets nothing.
        if (iconText == null || view == null) return;
        Context context = view.getContext();
        switch (iconText) {
            case "e7ec":
            // The doubled backslash makes these plain text starting with a backslash and "u", not
            // escaped characters, so a code written either way is matched.
            case "\\ue7ec":
            case "\\ue984": // 返回按钮
                view.setContentDescription(context.getString(R.string.app_base_ui_read_str_back));
                break;
            case "e7e2":
            case "\\ue985": // 分享按钮
                view.setContentDescription(context.getString(R.string.app_base_ui_read_str_share));
                break;
            case "e7f0":    // 相机按钮
                view.setContentDescription(context.getString(R.string.app_base_ui_read_str_camera));
                break;
            case "e621":    // 删除按钮
                view.setContentDescription(context.getString(R.string.app_base_ui_read_str_delete));
                break;
            default:
                break;
        }
    }
}
