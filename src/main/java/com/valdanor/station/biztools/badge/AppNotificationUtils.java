/*
 * Pushes an unread count to the launcher icon badge, choosing the mechanism by ROM check: one
 * branch calls a launcher content provider with a Bundle, and the other sends a broadcast intent.
 * Both need the app's launcher activity class, which getLauncherClassName resolves from the
 * package's launch intent. refreshBadge is the only public entry, and it drops negative counts and
 * null contexts before anything runs.
 */
package com.valdanor.station.biztools.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.utils.IntentSender;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class AppNotificationUtils {

  /**
   * Zero is a valid count and is sent through, so only negative values are ignored. When the AB
   * flag is on (it defaults to true), the provider call runs as an IO thread task; otherwise it
   * runs on the caller's thread. A ROM matching neither check gets no badge update.
   */
  public static void refreshBadge(int count, Context context) {
    if (count < 0 || context == null) {
      return;
    }

    Logger.i("AppNotificationUtils",
        "refreshAppBadge: " + count + " " + context.getClass());

    if (RomOsUtil.isHuawei()) {
      if (AbTest.isTrue("ab_refresh_app_badge_anr_fix", true)) {
        ThreadPool.getInstance().ioTask(ThreadBiz.ACT, "",
            () -> refreshBadgeAsync(count, context));
      } else {
        setHuaweiBadge(count, context);
      }
    } else if(RomOsUtil.isVivo()) {
      sendVivoBadge(context, count);
    }
  }

  /**
   * Any exception from the send is logged and swallowed, so a badge update does not throw into
   * refreshBadge's caller.
   */
  private static void sendVivoBadge(Context context, int count) {
    Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
    intent.putExtra("packageName", NullSafeOps.safeGetPackageName(context));
    intent.putExtra("className", getLauncherClassName(context));
    intent.putExtra("notificationNum", count);
    intent.addFlags(0x1000000);
    try {
      IntentSender.sendBroadcastSafe(context, intent, "com.valdanor.station.biztools.home.AppNotificationUtils", "vivo");
    } catch (Exception e) {
      Logger.e("AppNotificationUtils", e);
    }
  }

  /**
   * Returns false without calling the provider when no launcher class is found, and also when
   * anything in the call throws. It returns true only after the provider call returns.
   */
  private static boolean setHuaweiBadge(int count, Context context) {
    try {
      String launcherClassName = getLauncherClassName(context);
      if (TextUtils.isEmpty(launcherClassName)) {
        return false;
      } else {
        Bundle localBundle = new Bundle();
        localBundle.putString("package", context.getPackageName());
        localBundle.putString("class", launcherClassName);
        localBundle.putInt("badgenumber", count);
        context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
            "change_badge", null, localBundle);
        return true;
      }
    } catch (Exception e) {
      Logger.e("AppNotificationUtils", e);
    }
    return false;
  }

  /**
   * Returns an empty string rather than null when the package has no launch intent, and
   * setHuaweiBadge treats that as "cannot badge".
   */
  private static String getLauncherClassName(Context context) {
    ComponentName componentName = getLauncherComponent(context);
    return componentName == null ? "" : componentName.getClassName();
  }

  private static ComponentName getLauncherComponent(Context context) {
    Intent localIntent = SensitiveApiGuard.getLaunchIntentForPackage(context.getPackageManager(),
        NullSafeOps.safeGetPackageName(context));
    return localIntent != null ? localIntent.getComponent() : null;
  }

  private static void refreshBadgeAsync(int count, Context context) {
    setHuaweiBadge(count, context);
  }

}
