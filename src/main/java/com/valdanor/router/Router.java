/*
 * Static entry point of the router. It collects global interceptors and matchers, which go to
 * MatcherRegistry, along with a service rewriter and a reporter that can each be set once. It then
 * hands each navigation to a fresh RealRouter through build. hasRoute answers from the two static
 * route tables without building a request.
 */
package com.valdanor.router;

import android.net.Uri;

import com.valdanor.router.matcher.AbsMatcher;
import com.valdanor.router.util.RLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Router {
    public static final String RAW_URI = "raw_uri";
    /**
     * Copy-on-write, so a caller iterating the list sees a snapshot and a concurrent add never
     * throws ConcurrentModificationException.
     */
    private static List<RouteInterceptor> sGlobalInterceptors = new CopyOnWriteArrayList<>();
    static ServiceReWrite mServiceReWriter = null;
    static RouterReporter mRouterReporter = null;
    private static IRouterInterceptor sIRouterInterceptor;
    private static Class<IRouterInterceptor> sIRouterInterceptorClass = null;

    public static void registerMatcher(AbsMatcher absMatcher) {
        MatcherRegistry.register(absMatcher);
    }

    /**
     * 注册全局的拦截器
     */
    public static void addGlobalInterceptor(RouteInterceptor routeInterceptor) {
        sGlobalInterceptors.add(routeInterceptor);
    }

    /**
     * 获取所有的全局路由拦截器
     */
    static List<RouteInterceptor> getGlobalInterceptors() {
        // Returns the live list rather than a copy, so anything added through it changes the
        // global interceptors.
        return sGlobalInterceptors;
    }

    /**
     * 按拦截器类型懒加载创建拦截器实例
     */
    static IRouterInterceptor getIRouterInterceptor() {
        // An instance is created only when none is cached and a class is set; a failed newInstance
        // is logged and leaves the field null, so the next call tries again.
        if (sIRouterInterceptor == null && sIRouterInterceptorClass != null) {
            try {
                sIRouterInterceptor = sIRouterInterceptorClass.newInstance();
            } catch (Exception e) {
                RLog.e(e);
            }
        }
        return sIRouterInterceptor;
    }

    public static void setServiceReWriter(ServiceReWrite serviceReWriter) {
        // First writer wins: a later call is logged and ignored instead of replacing the rewriter,
        // and setRouterReporter follows the same rule.
        if (Router.mServiceReWriter != null) {
            RLog.e("Router Converter has setted!");
        } else {
            Router.mServiceReWriter = serviceReWriter;
        }
    }

    public static void setRouterReporter(RouterReporter routerReporter) {
        if (Router.mRouterReporter != null) {
            RLog.e("RouterReporter has set!");
        } else {
            Router.mRouterReporter = routerReporter;
        }
    }

    public static IRouter build(Uri uri) {
        return new RealRouter().build(uri);
    }

    public static IRouter build(String urlStr) {
        // A null string becomes a null Uri instead of being passed to Uri.parse.
        return build(urlStr == null ? null : Uri.parse(urlStr));
    }

    public static void clearMatcher() {
        MatcherRegistry.clear();
    }

    public static boolean hasRoute(String pageUrl) {
        return AptHub.routeTable.containsKey(pageUrl)
                || ServiceHub.mRouteServiceTable.containsKey(pageUrl);
    }
}
