/*
 * Lazily resolves the 54001 service from the router and caches it in a volatile field, in the same
 * way as the 40001 holder. With no route, it caches a fallback whose feature flag is false and
 * whose callbacks do nothing, so VerifyAuthHandler returns false at once. A null result from the
 * router is not cached: the fallback is returned and the lookup is tried again next time.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode.riskcontrol;

import com.valdanor.core.log.Logger;
import com.valdanor.router.Router;

public class SpecialCode54001ServiceHolder {
    private static volatile ISpecialCode54001Service instance;

    private static final ISpecialCode54001Service DEFAULT_SERVICE = new ISpecialCode54001Service() {

        @Override
        public boolean useVerifyAuthTokenFeature() {
            return false;
        }

        @Override
        public void notifyToVerifyAuthToken(String verifyAuthToken) {

        }

        @Override
        public void verifyAuthTokenDone(boolean verified, String verifyAuthToken) {

        }
    };

    public static ISpecialCode54001Service getService() {
        if (instance == null) {
            if (Router.hasRoute(ISpecialCode54001Service.KEY)) {
                instance = Router.build(ISpecialCode54001Service.KEY).getGlobalService(ISpecialCode54001Service.class);
            } else {
                Logger.i("SpecialCode54001ServiceHolder", "use default 54001 special code logic");
                instance = DEFAULT_SERVICE;
            }
        }

        if (instance == null) {
            return DEFAULT_SERVICE;
        }

        return instance;
    }
}
