package com.valdanor.router;

/**
 * Implementations decide whether a route is stopped; returning true means the route is
 * intercepted.
 */
public interface IRouterInterceptor {
    /**
     * @param target 对象触发methodInvoke代理的目标对象
     *                    Activity Fragment Class
     * @param request 当前的路由请求对象
     * @return 是否拦截路由
     */
    boolean intercept(Object target, RouteRequest request) ;
}
