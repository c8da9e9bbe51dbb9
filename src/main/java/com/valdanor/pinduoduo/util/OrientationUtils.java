/*
 * Reflection helpers around activity orientation: they detect a fixed requested orientation or a
 * translucent or floating window theme, and can reset the orientation to unspecified.
 * needsOrientationFix narrows the case to a device on API 26 running an app that targets a higher
 * level. Every reflective call is wrapped, so a failure is logged and yields false or no change
 * instead of an exception.
 */
package com.valdanor.pinduoduo.util;

import android.app.Activity;
import android.app.Application;
import android.app.PddActivityThread;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;

import com.valdanor.core.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class OrientationUtils {


    public static void changeOrientation(Activity activity) {
        try {
            // Modifies the ActivityInfo object held in the Activity's private mActivityInfo field;
            // any reflection failure is only logged.
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo activityInfo = (ActivityInfo) field.get(activity);
            if (isOrientationFixed(activityInfo.screenOrientation)) {
                activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
        } catch (Exception e) {
            Logger.i("OreoUtils","changeOrientation " + e);
        }
    }

    public static boolean needsOrientationFix() {
        Application application = PddActivityThread.currentApplication();
        if (application == null) {
            return false;
        } else {
            // True only when the device runs API 26 exactly and the app's target SDK is above 26;
            // false while no Application is available.
            return (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) && (application.getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.O);
        }
    }

    public static boolean isActivityTranslucent(Activity activity) {

        boolean isTranslucentOrFloating = false;
        try {
            // Resolves the internal Window styleable attribute set against the activity theme and
            // passes it to ActivityInfo's static isTranslucentOrFloating, invoked with a null
            // receiver.
            int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable").getField("Window").get(null);
            final TypedArray ta = activity.obtainStyledAttributes(styleableRes);
            try {
                Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
                m.setAccessible(true);
                isTranslucentOrFloating = (boolean) (Boolean) m.invoke(null, ta);
            } finally {
                // Recycled even when the reflective call throws.
                ta.recycle();
            }
        } catch (Throwable e) {
            Logger.i("OreoUtils","isTranslucentOrFloating: " + e);
        }

        return isTranslucentOrFloating;
    }

    public static boolean isOrientationFixed(int orientation) {
        boolean isIsFixFix = false;
        try {
            // Static method looked up reflectively and invoked with a null receiver; any failure
            // leaves the result false.
            Method m = ActivityInfo.class.getMethod("isFixedOrientation", int.class);
            m.setAccessible(true);
            isIsFixFix = (boolean) (Boolean) m.invoke(null, orientation);

        } catch (Throwable e) {
            Logger.i("OreoUtils","isFixOrientation: " + e);
        }

        return isIsFixFix;
    }
}
