/*
 * Builds page-view and entry-source data for reporting. reportPageStats turns the current and
 * referring page URLs into tags (page path, an is_h5 flag and class names) and sends them through
 * PmmReportUtil under group 91972. getCurrentPagePath reads the top of the shared page stack.
 * getReferParams describes how the current activity was opened: its referrer, whether that
 * referrer is outside this app, and an entry scene chosen by getEntryScene.
 */
package com.valdanor.station.util;

import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PageStatsUtil {

    private static boolean enabled = true;

  /**
   * 页面统计上报
   *
   * @param currentPageUrl 当前页面Url
   * @param referUrl       refer页面Url
   * @param currentPageName 当前页面名称
   * @param referPageName   refer页面名称
   * @param extraOption    附加参数
   */
  public static void reportPageStats(String currentPageUrl, String referUrl, String currentPageName, String referPageName,
      final Map<String, String> extraOption) {
    try {
      Map<String, String> tags = new HashMap<>();
      Map<String, String> extras = new HashMap<>();

      String referPath = null;
      if (!TextUtils.isEmpty(currentPageUrl)) {
        Uri pageUri = Uri.parse(currentPageUrl);
        final String pageInfo = pageUri.getPath();
        final String scheme = pageUri.getScheme();
        if (!TextUtils.isEmpty(scheme)) {
          tags.put("android_page_name", pageInfo);
          tags.put("is_h5", "1");
          // 增加h5页面url
          extras.put("url", currentPageUrl);
        } else {
          tags.put("android_page_name", pageInfo);
          tags.put("is_h5", "0");
        }
      }

      if (!TextUtils.isEmpty(referUrl)) {
        Uri referUri = Uri.parse(referUrl);
        referPath = referUri.getPath();
        tags.put("refer_page_name", referPath);
      }
      tags.put("class_name", currentPageName);
      tags.put("refer_class_name", referPageName);
      // These entries are added last, so they override any tag of the same key set above, such as
      // class_name.
      if (extraOption != null) {
        tags.putAll(extraOption);
      }

        PmmReportUtil.reportPmm(91972, tags, extras);

    } catch (Exception e) {
      // Any failure while parsing or reporting is only logged, so the caller never sees it.
      PLog.e("PageStatsUtil", e);
    }
  }

    public static String getCurrentPagePath() {
        String path = "";
        // The last list element is taken as the current page. An empty or missing stack leaves the
        // path empty.
        List<PageStackItem> list = PageStackManager.getInstance().getPageStack();
        PageStackItem item = NullSafeOps.safeListSize(list) > 0 ? NullSafeOps.safeListGet(list,
                NullSafeOps.safeListSize(list) - 1) : null;
        if (item != null && item.pageInfo != null) {
            path = item.pageInfo.page_url;
        }
        if (!TextUtils.isEmpty(path)) {
            final String pageInfo;
            final String scheme;
            try {
                Uri pageUri = Uri.parse(path);
                pageInfo = pageUri.getPath();
                scheme = pageUri.getScheme();
            } catch (Exception e) {
                Logger.e("PageStatsUtil", e);
                return "";
            }
            if (!TextUtils.isEmpty(scheme)) {
                return pageInfo;
            } else {
                return path;
            }
        }
        return "";
    }

    /**
     * 获取进入App线路埋点的上报参数
     *
     * @param currentActivity 当前页面{@link Activity}
     * @return 返回埋点上报参数
     */
    public static Map<String, String> getReferParams(Activity currentActivity) {
        final HashMap<String, String> extraParamsMap = new HashMap<>();
        // When this AB switch is on, no refer data is collected and the map comes back empty.
        if (AbTest.isTrue("ab_abort_parse_refer_51700", false)) {
            return extraParamsMap;
        }
        if (currentActivity == null) {
            // 当前页面为空时，不采集
            return extraParamsMap;
        }
        final Intent intent = currentActivity.getIntent();
        Uri referrer = null;
        // Activity.getReferrer exists from API 22, so older devices always take the null_refer
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            referrer = currentActivity.getReferrer();
        }
        if (referrer != null) {
            NullSafeOps.safeMapPut(extraParamsMap, "android_refer_source", referrer.toString());// 调用源 format:
                                                                                          // [包名|url]
            if (!referrer.toString().contains(PddActivityThread.getApplication().getPackageName())) {
                // This branch is reached when the referrer's text lacks this app's package name,
                // which marks an entry from outside.
                NullSafeOps.safeMapPut(extraParamsMap, "from_external", "1");
            } else {
                NullSafeOps.safeMapPut(extraParamsMap, "from_external", "0"); // 表示不是从外部进入站内
            }
            NullSafeOps.safeMapPut(extraParamsMap, "android_refer_host", referrer.getHost());// 调用host
        } else {
            NullSafeOps.safeMapPut(extraParamsMap, "android_refer_source", "null_refer");// 未获取到调用源
        }
        NullSafeOps.safeMapPut(extraParamsMap, "android_refer_scene", getEntryScene(intent, referrer));// 进入站内业务场景
        return extraParamsMap;
    }

    /**
     * Checks run in a fixed order and the first match wins: a launcher intent, then a referrer
     * containing "push", then the from-history flag, then the brought-to-front flag, else
     * "unknown". An intent carrying both flags therefore reports recent_apps.
     */
    private static String getEntryScene(Intent intent, Uri referrer) {
        if (isLauncherIntent(intent)) {
            return "launcher";
        }
        if (referrer != null && referrer.toString().contains("push")) {
            return "push";
        }
        if (intent != null) {
            // 由这个FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY标识的intent是从最近任务触发的，代表从最近任务栏返回前台
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                return "recent_apps";
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                return "brought_to_front";
            }
        }
        return "unknown";
    }

    /**
     * {@link Activity} 的 {@link Intent} 是 MainActivity 使用的 {@link Intent#ACTION_MAIN} 和 {@link Intent#CATEGORY_LAUNCHER}
     * 则为App启动
     *
     * @param intent {@link Activity} 的 {@link Intent}
     * @return 是否为App启动
     */
    private static boolean isLauncherIntent(Intent intent) {
        // A null intent or a null category set gives false rather than an exception.
        if (intent != null) {
            final String action = intent.getAction();
            final Set<String> categories = intent.getCategories();
            if (NullSafeOps.safeStringEquals(Intent.ACTION_MAIN, action) && categories != null
                    && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                return true;
            }
        }
        return false;
    }

}
