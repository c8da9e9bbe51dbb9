/*
 * Lazily resolves the 40001 service from the router and caches it in a volatile field. When no
 * route is registered, it caches a built-in fallback that reports no login, ignores launch
 * requests and inherits the interface defaults, which leaves the login handler inert. If the
 * router returns null, the field stays null, the fallback is returned, and the lookup repeats on
 * the next call.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode.login;

import com.valdanor.core.log.Logger;
import com.valdanor.router.Router;

import okhttp3.Request;

public class SpecialCode40001ServiceHolder {

    private static volatile ISpecialCode40001Service instance;

    private static ISpecialCode40001Service DEFAULT_SERVICE = new ISpecialCode40001Service() {
        @Override
        public boolean currentIsLogin() {
            return false;
        }

        @Override
        public void launchLoginIfNeed(int statusCode, int errorCode, Request newRequest) {

        }

    };

    public static ISpecialCode40001Service getService() {
        if (instance == null) {
            if (Router.hasRoute(ISpecialCode40001Service.KEY)) {
                instance = Router.build(ISpecialCode40001Service.KEY).getGlobalService(ISpecialCode40001Service.class);
            } else {
                instance = DEFAULT_SERVICE;
                Logger.i("SpecialCode40001ServiceHolder", "use default SpecialCode40001Service");
            }
        }

        if (instance == null) {
            return DEFAULT_SERVICE;
        }

        return instance;
    }
}
