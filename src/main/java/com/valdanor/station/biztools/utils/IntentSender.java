/*
 * Wraps platform calls so that each use is either logged under the SENSITIVE_API tag or guarded
 * against a known failure: package lookups, process exit, broadcasts, receiver registration,
 * activity starts, popup anchoring, text selection and touch dispatch. Package lookups depend on
 * FirstLaunchStore. Swallowed failures go to CrashPlugin as handled reports instead of being
 * thrown.
 */
package com.valdanor.station.biztools.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeActivityManager;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;

public class IntentSender {

    public static PackageInfo getPackageInfoSafe(PackageManager pm,
                                           String packageName, int flags) throws PackageManager.NameNotFoundException {
        // On first launch the PackageManager is not queried at all: the caller's stack is logged
        // and an empty PackageInfo is returned, so callers must cope with unset fields.
        if (!FirstLaunchStore.instance.isNotFirstLaunch()) {
            logSensitive(Log.getStackTraceString(new Throwable()));
            return new PackageInfo();
        }
        return pm.getPackageInfo(packageName, flags);
    }

    public static void exitProcess(int exitValue) {
        // The stack trace of a fresh Throwable records who asked for the exit before the process
        // ends.
        logSensitive(Log.getStackTraceString(new Throwable()));
        System.exit(exitValue);
    }

    /**
     * The priority argument is ignored and the result is always 0; the message is logged through
     * Logger at info level.
     */
    public static int logInfo(int priority, String tag, String msg) {
        Logger.i(tag, msg);
        return 0;
    }

    public static void sendBroadcastSafe(Context context, Intent intent, String method, String from) {
        // method and from are labels supplied by the caller and appear only in the log line.
        Logger.i("SENSITIVE_API", "sendBroadcast: " + method + ", " + from);
        SafeActivityManager.sendBroadcast(context, intent);
    }

    public static Intent registerReceiverSafe(Context context, BroadcastReceiver receiver,
                                        IntentFilter filter, String method, String from) {
        Logger.i("SENSITIVE_API", "registerReceiver: " + method + ", " + from);
        return context.registerReceiver(receiver, filter);
    }

    public static void startActivitySafe(Context context, Intent intent) {
        // Android throws when a non-Activity context starts an activity without
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added, which changes the caller's own Intent.
        if (!(context instanceof Activity)) {
            Logger.i("SENSITIVE_API", "startActivity not Activity:" + intent);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startActivityWithOptionsSafe(Context context, Intent intent, Bundle bundle) {
        if (!(context instanceof Activity)) {
            Logger.i("SENSITIVE_API", "startActivity not Activity:" + intent);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent, bundle);
    }

    public static void showDropDown(PopupWindow window, View anchor) {
        // A popup shown against a view with no window token is rejected by the window manager, so
        // the call is skipped and logged; a null anchor is skipped the same way.
        if (anchor != null && anchor.getApplicationWindowToken() != null) {
            window.showAsDropDown(anchor);
        } else {
            Logger.e("SENSITIVE_API", "showAsDropDown without token");
        }
    }

    public static void showDropDownWithOffset(PopupWindow window, View anchor, int xoff, int yoff) {
        if (anchor != null && anchor.getApplicationWindowToken() != null) {
            window.showAsDropDown(anchor, xoff, yoff);
        } else {
            Logger.e("SENSITIVE_API", "showAsDropDown without token");
        }
    }

    public static void showDropDownWithGravity(PopupWindow window, View anchor, int xoff, int yoff, int gravity) {
        if (anchor != null && anchor.getApplicationWindowToken() != null) {
            window.showAsDropDown(anchor, xoff, yoff, gravity);
        } else {
            Logger.e("SENSITIVE_API", "showAsDropDown without token");
        }
    }

    public static void setSelectionSafe(EditText editText, int index) {
        int len = editText.length();
        // Out-of-range indexes are clamped instead of thrown, and each case is reported to
        // CrashPlugin. With length 5, index 7 becomes 5 and index -2 becomes 0.
        if (index > len || index < 0) {
            CrashPlugin.getInstance().reportHandled(new IndexOutOfBoundsException("setSelection index wrong " + index + ", len: " + len));
            index = index > len ? len : 0;
        }
        editText.setSelection(index);
    }

    public static boolean dispatchTouchSafe(Window.Callback callback, MotionEvent ev) {
        try{
            // Any exception from the callback is reported and treated as an unconsumed event by
            // returning false.
            return callback.dispatchTouchEvent(ev);
        }catch (Exception e){
            CrashPlugin.getInstance().reportHandled(e);
            return false;
        }
    }

    private static void logSensitive(String sensitiveApiLogContent) {
        Logger.i("SENSITIVE_API", sensitiveApiLogContent);
    }
}
