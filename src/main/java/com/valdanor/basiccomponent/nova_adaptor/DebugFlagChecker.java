/*
 * Reports whether the app's generated BuildConfig.DEBUG is true. It reads the flag by reflection
 * from the package name's BuildConfig class once and caches the answer, including false from a
 * null context or any failure.
 */
package com.valdanor.basiccomponent.nova_adaptor;

import android.content.Context;

import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.lang.reflect.Field;

public class DebugFlagChecker {
  private static Boolean debugFlag;

  public static boolean isDebugBuild(Context context) {
    if (debugFlag == null) {
      try {
        if (context != null) {
          Field field = Class.forName(context.getPackageName() + ".BuildConfig").getField("DEBUG");
          field.setAccessible(true);
          debugFlag = field.getBoolean(null);
        } else {
          debugFlag = false;
        }
      } catch (Throwable ignore) {
        debugFlag = false;
      }
    }
    return (debugFlag != null) && UnboxGuard.unboxBoolean(debugFlag);
  }
}
