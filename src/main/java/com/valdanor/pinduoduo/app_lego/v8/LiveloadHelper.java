/*
 * Debug helper for liveload. connectLiveload loads a debug tool class by reflection and calls its
 * static connectLiveload with the context and address, showing any failure in a dialog.
 * appendDeviceUuid reads the lego_liveload_address query parameter and appends the device uuid to
 * it. isDebugMode returns true unconditionally, so both paths are always enabled.
 */
package com.valdanor.pinduoduo.app_lego.v8;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UriParamGuard;
import com.valdanor.pinduoduo.basekit.migration.UuidMigrationTask;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;

import java.lang.reflect.Method;

public class LiveloadHelper {

    // 是否检测liveload
    private final static boolean liveloadEnabled = isDebugMode();

    /**
     * Does nothing when the address is null or empty. A missing class or method, or an exception
     * thrown inside the invoked method, is caught and shown through showLiveloadError.
     */
    static void connectLiveload(Context context, String liveloadNativeAddress) {
        try {
            boolean shouldConnectLiveload = false;
            if (isDebugMode() && !TextUtils.isEmpty(liveloadNativeAddress)) {
                shouldConnectLiveload = true;
            }
            if (shouldConnectLiveload) {
                Class<?> clazz = Class.forName("com.valdanor.pinduoduo.lego.debugtool.LegoUiTestLiveload");
                Method method = clazz.getMethod("connectLiveload", Context.class, String.class);
                method.invoke(null, context, liveloadNativeAddress);
            }
        } catch (Exception e) {
            // Falls back to the exception's canonical class name when it has no message.
            String errMsg = NullSafeOps.safeExceptionMessage(e) == null ? e.getClass().getCanonicalName() : NullSafeOps.safeExceptionMessage(e);
            showLiveloadError(context, new RuntimeException("Liveload address调试失败:\n" + errMsg));
        }
    }

    // 读取uri中的liveload地址并拼接设备uuid
    public static String appendDeviceUuid(Uri url) {
        // Returns null when the uri is null or the parameter is absent or empty. Otherwise the
        // address and uuid are joined with no separator; for example "abc/" and "u1" give
        // "abc/u1".
        if (url != null && liveloadEnabled) {
            String liveloadAddress = UriParamGuard.getQueryParameterSafe(url, "lego_liveload_address");
            PLog.i("LegoV8", "tryAppendDeviceUuid: " + liveloadAddress);
            if (!TextUtils.isEmpty(liveloadAddress)) {
                return liveloadAddress + getDeviceUuid();
            }
        }
        return null;
    }

    static String getDeviceUuid() {
        String uuid = UuidMigrationTask.getInstance().getUuid();
        return uuid;
    }

    private static boolean isDebugMode() {
        return true;
    }

    /**
     * The context must be a FragmentActivity. Any other context throws ClassCastException, which
     * is caught and printed, so no dialog appears.
     */
    private static void showLiveloadError(Context context, Exception e) {
        try {
            StandardNormalDialog dialog = new StandardNormalDialog();
            dialog.setContent("Liveload Error", e.getMessage(), "确认", null);
            dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "LiveloadErrorDialog");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
