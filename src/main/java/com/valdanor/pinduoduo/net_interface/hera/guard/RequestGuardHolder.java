/*
 * Hands out one IRequestGuard: the router's registered implementation when a route exists,
 * otherwise a do-nothing fallback.
 */
package com.valdanor.pinduoduo.net_interface.hera.guard;

import com.valdanor.core.log.Logger;
import com.valdanor.router.Router;

import java.util.List;
import java.util.Map;

public class RequestGuardHolder {

    private static volatile IRequestGuard service;
    private static IRequestGuard defaultImpl  = new IRequestGuard(){
        @Override
        public void monitorBeforeSendRequest(Map<String, List<String>> headers, String url ,Map<String, String> params){

        }
    };

    public static IRequestGuard getInstance() {

        // Once service holds the fallback it is no longer null, so a route registered later is
        // never looked up and the warning is not repeated on later calls.
        if (service == null && Router.hasRoute(IRequestGuard.ROUTER_KEY)) {
            service = Router.build(IRequestGuard.ROUTER_KEY).getGlobalService(IRequestGuard.class);
        }

        if (null == service) {
            service = defaultImpl;
            Logger.w("RequestGuardHolder", "warnning:IRequestGuard use defaultImpl");
        }
        return service;

    }
    }
