/*
 * Declares a router-registered global service that receives a request's headers, URL and
 * parameters before the request is sent.
 */
package com.valdanor.pinduoduo.net_interface.hera.guard;

import com.valdanor.router.GlobalService;

import java.util.List;
import java.util.Map;

public interface IRequestGuard extends GlobalService{
    public static final String ROUTER_KEY = "RequestGuard_router_key";

    void monitorBeforeSendRequest(Map<String, List<String>> headers , String url, Map<String, String> params);
}
