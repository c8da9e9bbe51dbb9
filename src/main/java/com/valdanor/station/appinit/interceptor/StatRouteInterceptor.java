/*
 * Stamps the route start time under "start_route" in the request extras when APM reporting is on
 * and the route is whitelisted; it always returns false.
 */
package com.valdanor.station.appinit.interceptor;

import android.os.Bundle;

import com.valdanor.router.RouteInterceptor;
import com.valdanor.router.RouteRequest;
import com.valdanor.station.apm.monitor.ApmPageUtils;

public class StatRouteInterceptor implements RouteInterceptor {
    @Override
    public boolean intercept(Object o, RouteRequest routeRequest) {
        if (ApmPageUtils.isApmReportEnabled() && ApmPageUtils.isWhitelistedRoute(routeRequest)) {
            // A missing extras bundle is created and set back on the request so the stamp is not
            // lost.
            Bundle bundle = routeRequest.getExtras() == null ? new Bundle() : routeRequest.getExtras();
            bundle.putLong("start_route", ApmPageUtils.elapsedRealtime());
            routeRequest.setExtras(bundle);
        }
        return false;
    }
}
