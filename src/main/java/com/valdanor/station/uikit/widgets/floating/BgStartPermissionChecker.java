/*
 * Reports whether the app may open screens from the background, and FloatingManager asks it before
 * using a global overlay window. isBgStartAllowed picks a check by ROM. When RomOsUtil.isMiui() is
 * true it calls AppOpsManager.checkOp through reflection, and when RomOsUtil.isVivo() is true it
 * reads a row from a system permission content provider. Any other ROM is assumed to allow it.
 * Both checks return false on an exception, so a failed check makes FloatingManager attach the
 * button inside the activity's own window instead.
 */
package com.valdanor.station.uikit.widgets.floating;

import android.app.AppOpsManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;

import java.lang.reflect.Method;

public class BgStartPermissionChecker {
    public static boolean isBgStartAllowed(Context context) {
        // Starts as true so ROMs matched by neither check count as allowed; the result is logged
        // before it is returned.
        boolean hasPermission = true;
        if (RomOsUtil.isMiui()) {
            hasPermission = checkByAppOps(context);
        } else if (RomOsUtil.isVivo()) {
            //vivo
            hasPermission = checkVivoPermission(context);
        }

        PLog.i("BgStartPermissionCheckUtil", "check bg_start_permission result = " + hasPermission);
        return hasPermission;
    }


    private static boolean checkByAppOps(Context context) {
        AppOpsManager ops = (AppOpsManager) NullSafeOps.safeGetSystemService(context, Context.APP_OPS_SERVICE);
        try {
            // checkOp(int, int, String) is looked up by reflection; if the lookup or the invoke
            // throws, the error is logged and the method falls through to false.
            Method method = AppOpsManager.class.getDeclaredMethod("checkOp", int.class, int.class, String.class);
            // 第一个参数是 op 的 code, 后台弹出界面的 code 是 10021
            return (int) method.invoke(ops, 10021, Binder.getCallingUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            PLog.e("BgStartPermissionCheckUtil", Log.getStackTraceString(e));
        }
        return false;
    }

    private static boolean checkVivoPermission(Context context) {
        String packageName = NullSafeOps.safeGetPackageName(context);
        Uri uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/start_bg_activity");
        String selection = "pkgname = ?";
        String[] selectionArgs = new String[]{packageName};
        try {
            // Selects rows whose pkgname equals this app's package; a null cursor and an empty
            // result both give false.
            Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only the first row is read; the cursor is closed on each branch that had a
                    // cursor before the method returns.
                    int currentstate = cursor.getInt(cursor.getColumnIndex("currentstate"));
                    //0为后台弹窗权限打开
                    cursor.close();
                    return currentstate == 0;
                } else {
                    cursor.close();
                    return false;
                }
            }
        } catch (Throwable throwable) {
            PLog.e("BgStartPermissionCheckUtil", throwable);
        }
        return false;
    }
}
