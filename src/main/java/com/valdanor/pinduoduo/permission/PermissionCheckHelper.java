/*
 * Exposes one static entry point that returns the map from PermissionChecker.getSettingStatuses
 * for the given context, adding no logic of its own.
 */
package com.valdanor.pinduoduo.permission;

import android.content.Context;

import com.valdanor.pinduoduo.permission.checker.PermissionChecker;

import java.util.Map;

public final class PermissionCheckHelper {

    public static Map<String, Integer> checkPermissions(Context context) {
        return PermissionChecker.getSettingStatuses(context);
    }
}
