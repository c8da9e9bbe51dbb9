package com.valdanor.station;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.UriParamGuard;
import com.valdanor.router.IRouter;
import com.valdanor.router.RouteCallback;
import com.valdanor.router.RouteResult;
import com.valdanor.router.Router;
import com.valdanor.station.util.PmmReportUtil;

/**
 * 路由跳转辅助工具类
 * <p>
 * 统一处理各种路由跳转场景
 * 支持通过路径、URL或直接传递参数的方式进行跳转
 * <p>
 * 使用双重检查锁定实现单例
 */
public class RouteNavigator {

    /**
     * volatile is needed for double-checked locking, so no thread sees a partly built instance.
     */
    private static volatile RouteNavigator instance;

    private RouteNavigator() {
    }

    /**
     * 获取单例实例
     * <p>
     * 使用双重检查锁定模式，确保线程安全
     *
     * @return RouteNavigator 单例实例
     */
    public static RouteNavigator getInstance() {
        if (instance == null) {
            synchronized (RouteNavigator.class) {
                if (instance == null) {
                    instance = new RouteNavigator();
                }
            }
        }
        return instance;
    }

    /**
     * 通过 URL 进行路由跳转
     * <p>
     * 支持两种 URL 格式：
     * 1. pdd 路由格式（无 scheme）：直接路由跳转
     * 2. HTTP/HTTPS URL（有 scheme）：跳转到 Web 页面
     *
     * @param context 上下文
     * @param url     跳转的 URL
     */
    public void navigateByUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Bundle params = new Bundle();
        Uri uri = Uri.parse(url);

        // A URL with no scheme is treated as a route path. Its query parameters are copied into
        // the bundle, and the query itself is not part of the path.
        if (TextUtils.isEmpty(uri.getScheme())) {
            // pdd 路由格式，解析参数后跳转
            for (String key : uri.getQueryParameterNames()) {
                params.putString(key, UriParamGuard.getQueryParameterSafe(uri, key));
            }
            Router.build(uri.getPath()).with(params).go(context);
        } else {
            // HTTP/HTTPS URL，跳转到 Web 页面
            params.putString("url", url);
            // Any URL with a scheme, not only http or https, opens the web page with the full URL
            // under "url".
            Router.build("station_web").with(params).go(context);
        }
    }

    /**
     * 通过路由路径和参数进行跳转
     * <p>
     * 直接使用路由路径和参数 Bundle 进行跳转
     *
     * @param context 上下文
     * @param path    路由路径
     * @param params  跳转参数
     */
    public void navigateByPath(Context context, String path, Bundle params) {
        Router.build(path).with(params).go(context);
    }

    /**
     * 通过 URL 进行路由跳转并支持结果返回
     * <p>
     * 支持两种 URL 格式：
     * 1. pdd 路由格式（无 scheme）：使用 Router.build(path)
     * 2. HTTP/HTTPS URL（有 scheme）：使用 Router.build("station_web")
     *
     * @param context      上下文
     * @param url          跳转的 URL
     * @param params       跳转参数
     * @param requestCode 请求码，用于接收结果
     */
    public void navigateForResult(Context context, String url, Bundle params, int requestCode) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Uri uri = Uri.parse(url);
        if (TextUtils.isEmpty(uri.getScheme())) {
            // pdd 路由格式
            if (params == null) {
                params = new Bundle();
            }
            for (String key : uri.getQueryParameterNames()) {
                params.putString(key, UriParamGuard.getQueryParameterSafe(uri, key));
            }
            Router.build(uri.getPath()).with(params).requestCode(requestCode).go(context);
        } else {
            // HTTP/HTTPS URL
            params.putString("url", url);
            Router.build("station_web").with(params).requestCode(requestCode).go(context);
        }
    }

    /**
     * 路由结果监控回调
     */
    public static class RouteMonitorCallback implements RouteCallback {
        @Override
        public void callback(RouteResult result, Uri uri, String msg) {
            try {
                // A missing URI throws here and is swallowed, so monitoring never breaks
                // navigation.
                PmmReportUtil.reportError(
                        "route_monitor",
                        "path: " + uri.getPath() + ", msg: " + msg,
                        result == RouteResult.FAILED ? -1 : 0
                );
            } catch (Exception ignored) {
                // do nothing
            }
        }
    }

    /**
     * 通过 URL 进行路由跳转并监控
     *
     * @param context 上下文
     * @param url     跳转的 URL
     */
    public void navigateWithMonitor(Context context, String url) {
        // When this AB switch is on, navigation skips monitoring entirely, which inverts what the
        // method name suggests.
        if (AbTest.isTrue("ab_pro_route_go_with_monitor_30600", false)) {
            navigateByUrl(context, url);
            return;
        }

        if (TextUtils.isEmpty(url)) {
            return;
        }

        Bundle params = new Bundle();
        Uri uri = Uri.parse(url);

        if (TextUtils.isEmpty(uri.getScheme())) {
            // pdd 路由格式，解析参数后跳转
            for (String key : uri.getQueryParameterNames()) {
                params.putString(key, UriParamGuard.getQueryParameterSafe(uri, key));
            }
            Router.build(uri.getPath())
                    .callback(new RouteMonitorCallback())
                    .with(params)
                    .go(context);
        } else {
            // HTTP/HTTPS URL，跳转到 Web 页面
            params.putString("url", url);
            Router.build("station_web")
                    .callback(new RouteMonitorCallback())
                    .with(params)
                    .go(context);
        }
    }

    /**
     * 构建路由对象（用于需要自定义跳转逻辑的场景）
     * <p>
     * 返回 IRouter 对象，以便进行更细粒度的控制
     *
     * @param path 路由路径
     * @return IRouter 路由对象
     */
    public IRouter buildRoute(String path) {
        return Router.build(path);
    }

    /**
     * 通过路由路径、参数进行跳转
     * <p>
     * 是 navigateByUrl 的泛化版本，支持直接传入路由路径和参数 Bundle
     *
     * @param context 上下文
     * @param path    路由路径，可以是完整 URL 或路由路径
     * @param params  跳转参数
     */
    public void navigateWithParams(Context context, String path, Bundle params) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        if (params == null) {
            // A null bundle is replaced. Otherwise the caller's bundle is modified in place.
            params = new Bundle();
        }

        Uri uri = Uri.parse(path);
        if (TextUtils.isEmpty(uri.getScheme())) {
            // pdd 路由格式，解析参数后跳转
            for (String key : uri.getQueryParameterNames()) {
                // A query parameter overwrites a caller-supplied entry with the same key.
                params.putString(key, UriParamGuard.getQueryParameterSafe(uri, key));
            }
            Router.build(uri.getPath()).with(params).go(context);
        } else {
            // HTTP/HTTPS URL，跳转到 Web 页面
            params.putString("url", path);
            Router.build("station_web").with(params).go(context);
        }
    }
}
