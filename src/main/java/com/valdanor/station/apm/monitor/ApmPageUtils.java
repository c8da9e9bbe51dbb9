/*
 * Static helpers for the page-timing code: they read a page name, the route start time stored in
 * an activity's intent, whether an activity or fragment opts into timing, and two AB-test
 * switches. The report switch is read once and cached in a static field. The route whitelist is
 * rebuilt, and its web-route switch re-read, on every call.
 */
package com.valdanor.station.apm.monitor;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.melvetor.android.common.interfaces.PageNameProvider;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.router.RouteRequest;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.base.fragment.PDDStationFragment;

import java.util.Arrays;
import java.util.HashSet;

public class ApmPageUtils {
    /**
     * Null until the first isApmReportEnabled call; after that it holds the cached switch, so a
     * later change of the AB value is not seen while the process lives.
     */
    private static Boolean abEnableReport;

    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Pages that don't provide a name get an empty string, which the manager treats as no
     * page-name tag.
     */
    public static String getActivityPageName(Activity activity) {
        if (activity instanceof PageNameProvider) {
            return ((PageNameProvider) activity).getPageName();
        }
        return "";
    }

    public static String getFragmentPageName(Fragment fragment) {
        if (fragment instanceof PageNameProvider) {
            return ((PageNameProvider) fragment).getPageName();
        }
        return "";
    }

    /**
     * Returns -1 when the activity, its intent or the start_route extra is missing; the manager
     * treats any value at or below zero as no start time and makes no record.
     */
    public static long getStartRoute(Activity activity) {
        if (activity == null) return -1;

        Intent intent = activity.getIntent();
        if (intent == null) return -1;

        return intent.getLongExtra("start_route", -1);
    }

    /**
     * 是否需要测量的 Activity
     *
     * @param activity 页面
     * @return boolean
     */
    public static boolean isTrackableActivity(Activity activity) {
        // Tracking depends on enablePageTime of the base activity; any other activity type
        // is never tracked.
        if (activity instanceof BaseStationActivity) {
            return ((BaseStationActivity) activity).enablePageTime();
        }
        return false;
    }

    public static boolean isTrackableFragment(Fragment fragment) {
        if (fragment instanceof PDDStationFragment) {
            return ((PDDStationFragment) fragment).enablePageTime();
        }
        return false;
    }


    /**
     * 判断ABTest开关值
     * @return boolean true为开启上报, false则不开启
     */
    public static boolean isApmReportEnabled() {
        // The first call queries the AB test with a default of false and logs the result; later
        // calls return the cached value.
        if (abEnableReport == null) {
            abEnableReport = AbTest.isTrue("ab_enable_apm_report_30500", false);
            Logger.i("ApmPageUtils", "abEnableReport:" + UnboxGuard.unboxBoolean(abEnableReport));
        }
        return UnboxGuard.unboxBoolean(abEnableReport);
    }

    /**
     * 判断当前路由是否在白名单中
     * @param request 路由请求
     * @return boolean
     */
    public static boolean isWhitelistedRoute(RouteRequest request) {
        if (request == null) return false;
        try {
            String path = request.getUri().getPath();
            if (path == null) return false;

            // Matching is exact on the URI path: "in_stock" matches, while "/in_stock" or
            // "in_stock/detail" does not.
            HashSet<String> whiteListedRoutes = new HashSet<>(Arrays.asList(
                    "packet_detail",
                    "station_push_repo",
                    "in_stock",
                    "home_search_page"
            ));

            // 判断配置是否开启，决定了是否将web页面导航路由埋入白名单当中
            if (AbTest.isTrue("ab_add_web_route_time_50800", true)) {
                whiteListedRoutes.add("station_web");
            }

            return whiteListedRoutes.contains(path);
        } catch (Exception e) {
            // Any failure while reading the URI is logged and counts as not whitelisted.
            PLog.i("ApmPageUtils", Log.getStackTraceString(e));
        }
        return false;
    }
}
