/*
 * Builds and sends one monitoring report per deep-link route. reportDeepLink stops early when the
 * patch proxy handles the call, when an AB check is true, or when the route URL is empty.
 * Otherwise it fills two maps: longMap takes the event, scene, push brand and the URI's scheme,
 * host and path, and strMap takes the raw route URL and intent data. Both maps then go to
 * PmmReportUtil.reportPmm. truncateParam caps host and path at 128 characters; an Exception during
 * building or sending is caught and logged.
 */
package com.valdanor.station.biztools.deeplink;

import android.net.Uri;
import android.text.TextUtils;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;

public class DeepLinkReport {

    /**
     * Only routeUrl must be non-empty. The other three arguments may be null or empty.
     */
    public static void reportDeepLink(String dispatchScene, String routeUrl, String pushBrand, String intentData) {
        // 热修复补丁入口
        if (EfixPatchProxy.invoke4WithNull(dispatchScene, routeUrl, pushBrand, intentData, 302).handled) {
            return;
        }

        // A true result turns reporting off completely, before any map is built.
        if (AbTest.isTrue("ab_pro_deep_link_report_53100", false)) {
            return;
        }

        // A null or empty route URL sends nothing, so every event that is sent carries a
        // route_url.
        if (TextUtils.isEmpty(routeUrl)) return;

        try {
            HashMap<String, String> longMap = new HashMap<>();
            HashMap<String, String> strMap = new HashMap<>();
            longMap.put("event", "deeplink");
            // dispatchScene is stored even when null or empty. push_brand and intent_data are
            // added only when they have text.
            longMap.put("dispatch_scene", dispatchScene);

            if (!TextUtils.isEmpty(pushBrand)) {
                longMap.put("push_brand", pushBrand);
            }

            if (!TextUtils.isEmpty(intentData)) {
                strMap.put("intent_data", intentData);
            }
            strMap.put("route_url", routeUrl);
            try {
                Uri uri = Uri.parse(routeUrl);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                String path = uri.getPath();
                longMap.put("route_scheme", TextUtils.isEmpty(scheme) ? "empty" : scheme);
                longMap.put("route_host", TextUtils.isEmpty(host) ? "na" : truncateParam(host));
                longMap.put("route_path", TextUtils.isEmpty(path) ? "na" : truncateParam(path));
            } catch (Exception e) {
                // The fallback still writes all three route keys.
                longMap.put("route_scheme", "parse_error");
                longMap.put("route_host", "na");
                longMap.put("route_path", "na");
            }

            PmmReportUtil.reportPmm(92472, longMap, strMap);
        } catch (Exception e) {
            // Only a fixed message is logged; the caught exception is not passed to PLog.
            PLog.i("DeepLinkReportUtil", "reportDeeplink error");
        }
    }

    /**
     * A null value, or one of 128 characters or fewer, is returned as is. A 200-character host
     * comes back as its first 128 characters. A handled patch result replaces this logic and is
     * cast to String.
     */
    private static String truncateParam(String value) {
        PatchResult result = EfixPatchProxy.invoke1WithNull(value, 304);
        if (result.handled) {
            return (String) result.result;
        }

        // 超过128个字符时截断
        if (value != null && NullSafeOps.safeStringLength(value) > 128) {
            return SafeOperations.safeSubstringRange(value, 0, 128);
        }
        return value;
    }
}
