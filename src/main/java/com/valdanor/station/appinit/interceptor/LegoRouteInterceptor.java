/*
 * Opens lego v8 container pages for route requests whose extras carry a raw_uri. The raw URI is
 * enriched with the other extras. When its lego_type query is "v8" and a Context is available, the
 * URI is wrapped in ForwardProps of type pdd_lego_v8_container and opened as station_lego_page
 * through PageRouter. Anything else, including any exception, returns false.
 */
package com.valdanor.station.appinit.interceptor;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.melvetor.android.common.entity.ForwardProps;
import com.valdanor.core.log.Logger;
import com.valdanor.router.RouteInterceptor;
import com.valdanor.router.RouteRequest;
import com.valdanor.station.PageRouter;

public class LegoRouteInterceptor implements RouteInterceptor {
    private static final String TAG = "LegoRouteInterceptor";

    @Override
    public boolean intercept(Object o, RouteRequest routeRequest) {
        try {
            if (routeRequest == null || routeRequest.getExtras() == null) {
                return false;
            }
            String url = routeRequest.getExtras().getString("raw_uri");
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                Uri.Builder builder = uri.buildUpon();
                // An extra is added only when the URI has no non-empty value for that name, so
                // existing query values win: raw_uri "p?lego_type=v8" with extra lego_type=v5
                // keeps v8. Empty names and empty values are skipped.
                for (String item : routeRequest.getExtras().keySet()) {
                    if (!TextUtils.isEmpty(item)
                            && !"raw_uri".equals(item)
                            && TextUtils.isEmpty(uri.getQueryParameter(item))) {
                        String val = routeRequest.getExtras().getString(item);
                        if (!TextUtils.isEmpty(val)) {
                            builder = builder.appendQueryParameter(item, val);
                        }
                    }
                }

                Uri modyfyUri = builder.build();
                String legoType = modyfyUri.getQueryParameter("lego_type");
                if ("v8".equals(legoType) && o instanceof Context) {
                    Bundle bundle = new Bundle();
                    // lego_ssr_api is copied into the bundle beside the props, and it is null when
                    // the URI lacks that parameter.
                    bundle.putString("lego_ssr_api", modyfyUri.getQueryParameter("lego_ssr_api"));
                    ForwardProps forwardProps = new ForwardProps(modyfyUri.toString());
                    forwardProps.setType("pdd_lego_v8_container");
                    bundle.putSerializable("props", forwardProps);
                    Logger.i(TAG, "lego url:" + modyfyUri.toString());

                    PageRouter.getInstance().openPage(
                            (Context) o,
                            "station_lego_page",
                            bundle);
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.i(TAG, "intercept", e);
        }
        return false;
    }
}
