/*
 * Router-provided hooks for the 40001 login flow. The defaults keep the flow off
 * (useLoginTokenService is false), treat every request as native and no response as a downgrade,
 * so an implementation must override useLoginTokenService to enable anything.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode.login;

import com.valdanor.router.GlobalService;

import okhttp3.Request;

public interface ISpecialCode40001Service extends GlobalService {

    String KEY = "SpecialCode40001ServiceForRouter";

    boolean currentIsLogin();
    void launchLoginIfNeed(int statusCode,int errorCode,Request newRequest);

    default boolean useLoginTokenService(){
        return false;
    }

    default boolean isNativeRequest(Request apiRequest){
        return true;
    }

    default boolean isDowngradeResponse(String url,int statusCode){
        return false;
    }

}
