package com.valdanor.station.appinit.route.intercepter;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.router.RouteInterceptor;
import com.valdanor.router.RouteRequest;
import com.valdanor.station.util.AppContextProvider;
import com.valdanor.station.web.utils.UrlLoadVerifier;
import com.valdanor.toast.ToastUtil;

/**
 * Blocks a "station_web" route when its "url" extra is not allowed by UrlLoadVerifier; every other
 * route passes through.
 */
public class SafeRouteInterceptor implements RouteInterceptor {
    private static final String TAG = "SafeRouteInterceptor";

    @Override
    public boolean intercept(Object target, RouteRequest request) {
        if (request == null || request.getExtras() == null) {
            return false;
        }

        try {
            boolean isAppRoute = TextUtils.equals(request.getExtras().getString("raw_uri"), "station_web");
            if (isAppRoute) {
                String url = null;
                Bundle extras = request.getExtras();
                if (extras != null) {
                    url = extras.getString("url");
                }
                // A missing "url" extra reaches verifyUrl as null, and whatever it returns for
                // null decides the block.
                if (!UrlLoadVerifier.getInstance().verifyUrl(url, "route", true)) {
                    ToastUtil.showToast(AppContextProvider.getInstance().getCurrentContext(), "页面打开失败");
                    PLog.w(TAG, "intercept: %s", url);
                    return true;
                }
            }
        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
        }

        return false;
    }
}
