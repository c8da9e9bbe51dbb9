/*
 * Adds three global route interceptors to the Router at app creation, unless the patch proxy
 * intercepts the call first.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.android.efix.EfixPatchProxy;
import com.valdanor.router.Router;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.appinit.interceptor.HomeTabRouterInterceptor;
import com.valdanor.station.appinit.interceptor.LegoRouteInterceptor;
import com.valdanor.station.appinit.interceptor.StatRouteInterceptor;

public class RouterInitTask implements AppCreateCallback {
    @Override
    public void onAppCreate(Application application) {
        // If the proxy intercepts index 4, the method returns before any interceptor is added.
        if(EfixPatchProxy.proxyWithArg(application, this, 4).intercepted){
            return;
        }
        // Interceptors are added in this order: Lego, home tab, then statistics.
        Router.addGlobalInterceptor(new LegoRouteInterceptor());
        Router.addGlobalInterceptor(new HomeTabRouterInterceptor());
        Router.addGlobalInterceptor(new StatRouteInterceptor());
    }

}
