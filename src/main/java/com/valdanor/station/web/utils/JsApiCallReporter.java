/*
 * Reports a JS API call as a metric through PmmReportUtil when the AB switch
 * ab_jsapi_call_report_53100 is on; its default is off. report builds the API name and tells a
 * Lego page from an H5 page by the context's fragment. It tags the page URL's scheme, host and
 * path, and sends the full URL as a separate key-value field. getPageUrl and isLegoPage read the
 * JsApiContext's fragment and host to find that URL.
 */
package com.valdanor.station.web.utils;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.station.biztools.lego.LegoActionHandler;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.WebActivity;
import com.valdanor.station.web.WebFragment;

import java.util.HashMap;

public class JsApiCallReporter {
    public static void report(JsApiContext context, String moduleMethodName, String methodName) {
        // When EfixPatchProxy marks the call handled, the rest is skipped. The same kind of check
        // guards getPageUrl.
        if (EfixPatchProxy.proxyThreeArgs(context, moduleMethodName, methodName, 3075).handled) {
            return;
        }

        try {
            if (!AbTest.isTrue("ab_jsapi_call_report_53100", false)) {
                return;
            }

            // Example: "Module_getUserInfo" with "getUserInfo" keeps "getUserInfo", while
            // "NetCallJsApi" with "netCall" becomes "NetCallJsApi_netCall". A null method gives
            // the module name followed by "_null".
            String fullName = methodName;
            if (methodName == null || !("Module_" + methodName).equals(moduleMethodName)) {
                fullName = moduleMethodName + "_" + methodName;
            }

            Fragment fragment = context == null ? null : context.fragment;
            boolean isLegoPage = isLegoPage(fragment);

            String pageType = isLegoPage ? "lego": "h5";
            String pageUrl = getPageUrl(context);

            HashMap<String, String> params = new HashMap<>();
            params.put("jsapi_name", fullName);
            params.put("page_type", pageType);

            if(!TextUtils.isEmpty(pageUrl)){
                Uri uri = Uri.parse(pageUrl);

                String scheme = uri.getScheme();
                if(!TextUtils.isEmpty(scheme)){
                    params.put("page_scheme", scheme);
                }
                String host = uri.getHost();
                if(!TextUtils.isEmpty(host)){
                    params.put("page_host", host);
                }

                String pagePath = isLegoPage ? uri.getQueryParameter("lego_ssr_api") : uri.getPath();
                if (!TextUtils.isEmpty(pagePath)) {
                    params.put("page_path", pagePath);
                }
            }

            HashMap<String, String> kvParams = new HashMap<>();
            // page_url is kept out of the tag map and sent as a key-value field, even when it is
            // empty.
            kvParams.put("page_url", pageUrl);

            PmmReportUtil.reportPmm(92788, params, kvParams);

        } catch (Throwable e) {
            // Any throwable inside the try is logged, not thrown to the caller.
            PLog.i("JsApiCallReporter", e);
        }
    }

    /**
     * A Lego fragment takes priority, and its action name stands in for the URL. Otherwise a
     * WebActivity or WebFragment host gives its current URL. After the patch check every path
     * returns a non-null string, "" when nothing matches.
     */
    private static String getPageUrl(JsApiContext context) {
        PatchResult patch = EfixPatchProxy.proxyOneArg(context, 3080);
        if (patch.handled) {
            return (String) patch.result;
        }

        if (context == null) {
            return "";
        }

        if (context.fragment instanceof LegoActionHandler) {
            String actionName = ((LegoActionHandler) context.fragment).getActionName();
            return actionName == null ? "" : actionName;
        } else if (context.host instanceof WebActivity) {
            String url = ((WebActivity) context.host).getCurrentUrl();
            return url == null ? "" : url;
        } else if (context.host instanceof WebFragment) {
            String url = ((WebFragment) context.host).getCurrentUrl();
            return url == null ? "" : url;
        }
        return "";
    }
    
    private static boolean isLegoPage(Fragment fragment) {
        return fragment instanceof LegoActionHandler;
    }
}
