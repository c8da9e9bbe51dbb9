/*
 * Router-provided hooks for the 54001 verify-auth flow; the feature stays off unless an
 * implementation overrides useVerifyAuthTokenFeature.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode.riskcontrol;

import com.valdanor.router.GlobalService;

public interface ISpecialCode54001Service extends GlobalService {

    String KEY = "SpecialCode54001ServiceForRouter";

    default boolean useVerifyAuthTokenFeature() {
        return false;
    }
    void notifyToVerifyAuthToken(String verifyAuthToken);
    void verifyAuthTokenDone(boolean verified,String verifyAuthToken);

}
