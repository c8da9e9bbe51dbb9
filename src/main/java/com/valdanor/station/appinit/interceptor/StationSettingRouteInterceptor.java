/*
 * Redirects the "station_setting" route to a lego v8 version of the settings page when the
 * ab_setting_page_lego_53101 experiment is on and a Context is available. It builds a fixed lego
 * URL, carries over non-empty parent_code and title extras as query parameters, and opens the URL
 * with PageRouter.openUrl, returning true. Requests already marked lego_type v8, other routes and
 * exceptions return false.
 */
package com.valdanor.station.appinit.interceptor;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.router.RouteInterceptor;
import com.valdanor.router.RouteRequest;
import com.valdanor.station.PageRouter;

public class StationSettingRouteInterceptor implements RouteInterceptor {
    private static final String TAG = "StationSettingRouteInterceptor";

    @Override
    public boolean intercept(Object o, RouteRequest routeRequest) {
        // When EfixPatchProxy reports the call as handled, its Boolean result is returned and the
        // code below does not run.
        PatchResult result = EfixPatchProxy.invoke3(o, routeRequest, this, 12);
        if (result.handled) {
            return (Boolean) result.result;
        }

        try {
            String url = routeRequest.getUri().toString();

            if ("station_setting".equals(url)) {
                if (routeRequest.getExtras() != null && "v8".equals(routeRequest.getExtras().getString("lego_type"))) {
                    //已经是lego页面，不需要在转
                    return false;
                }

                // The experiment defaults to off, so the existing settings route proceeds unless
                // the experiment is enabled.
                if (!AbTest.isTrue("ab_setting_page_lego_53101", false)) {
                    return false;
                }

                if (o instanceof Context) {
                    Uri uri = Uri.parse("station_setting?lego_type=v8&lego_ssr_api=/api/netbar-lego-post-page/get_config/station_setting&pageName=station_setting&rp=0&_pdd_fs=1");
                    Uri.Builder builder = uri.buildUpon();
                    // For extras parent_code=A and title=B, the opened URL ends with
                    // &parent_code=A&title=B after the fixed query.
                    if (routeRequest.getExtras() != null) {
                        String parentCode = routeRequest.getExtras().getString("parent_code");
                        if (!TextUtils.isEmpty(parentCode)) {
                            builder.appendQueryParameter("parent_code", parentCode);
                        }

                        String title = routeRequest.getExtras().getString("title");
                        if (!TextUtils.isEmpty(title)) {
                            builder.appendQueryParameter("title", title);
                        }
                    }

                    uri = builder.build();
                    String lego_url = uri.toString();
                    Logger.i(TAG, "intercept to lego: " + lego_url);
                    PageRouter.getInstance().openUrl((Context) o, lego_url);
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.i(TAG, "intercept fail...", e);
        }

        return false;
    }
}
