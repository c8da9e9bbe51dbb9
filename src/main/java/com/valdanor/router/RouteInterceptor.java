/*
 * Hook that gets the handling object and the request, and returns a boolean decision.
 */
package com.valdanor.router;

public interface RouteInterceptor {
    boolean intercept(Object handleObj, RouteRequest routeRequest);
}
