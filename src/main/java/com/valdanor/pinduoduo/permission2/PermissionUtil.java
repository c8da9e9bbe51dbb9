/*
 * Wraps the support library's checkSelfPermission; any exception is logged and returned as -1, the
 * same value as PERMISSION_DENIED.
 */
package com.valdanor.pinduoduo.permission2;

import android.content.Context;

import com.valdanor.core.log.Logger;

public class PermissionUtil {

    public static int checkPermission(Context context, String request) {
        try {
            return android.support.v4.content.ContextCompat.checkSelfPermission(context, request);
        } catch (Exception e) {
            Logger.e("SafePermissionCheck", e);
        }
        return -1;
    }

}
