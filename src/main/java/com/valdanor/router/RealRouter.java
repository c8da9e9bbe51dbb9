package com.valdanor.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdanor.router.matcher.AbsExplicitMatcher;
import com.valdanor.router.matcher.AbsImplicitMatcher;
import com.valdanor.router.matcher.AbsMatcher;
import com.valdanor.router.util.MonitorUtils;
import com.valdanor.router.util.RLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The router behind Router.build: the route's query and the given bundle become the extras (with
 * the route itself under Router.RAW_URI), the interceptors run (global ones, the one set by class,
 * then those registered for the target), and the target registered in AptHub (or found by a
 * matcher) is opened. An unknown route is reported, never thrown.
 */
class RealRouter implements IRouter {
    private static final int ERROR_UNKNOWN_ROUTE = 10001;
    private static final int ERROR_START_FAIL = 10002;
    private static final Map<String, Object> globalServices = new HashMap<>();

    private RouteRequest request;
    private int flags;
    private int requestCode = -1;
    private boolean skipInterceptors;
    private RouteCallback callback;
    private Uri data;

    IRouter build(Uri uri) {
        request = new RouteRequest(uri);
        Bundle extras = new Bundle();
        if (uri != null) {
            extras.putString(Router.RAW_URI, uri.toString());
        }
        request.setExtras(extras);
        return this;
    }

    @Override
    public IRouter with(Bundle bundle) {
        if (bundle != null) {
            Bundle extras = request.getExtras();
            if (extras == null) {
                request.setExtras(extras = new Bundle());
            }
            extras.putAll(bundle);
        }
        return this;
    }

    @Override
    public IRouter setData(Uri data) {
        this.data = data;
        return this;
    }

    @Override
    public IRouter addFlags(int flags) {
        this.flags |= flags;
        return this;
    }

    @Override
    public IRouter requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    @Override
    public IRouter skipInterceptors() {
        this.skipInterceptors = true;
        return this;
    }

    @Override
    public IRouter callback(RouteCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void go(Context context) {
        Object target = route(context);
        if (!(target instanceof Intent)) {
            if (target != null) {
                fail("route " + request.getUri() + " is not an activity");
            }
            return;
        }
        Intent intent = (Intent) target;
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        if (data != null) {
            intent.setData(data);
        }
        intent.addFlags(flags);
        try {
            if (context instanceof Activity && requestCode >= 0) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
            result(RouteResult.SUCCEED, "");
        } catch (Exception e) {
            RLog.e(e);
            if (Router.mRouterReporter != null) {
                Router.mRouterReporter.startActivityFail(intent, e);
            }
            report(ERROR_START_FAIL, "start " + request.getUri() + " failed: " + e);
            result(RouteResult.FAILED, String.valueOf(e));
        }
    }

    @Override
    public Object getFragment(Context context) {
        Object target = route(context);
        if (target instanceof android.support.v4.app.Fragment) {
            ((android.support.v4.app.Fragment) target).setArguments(request.getExtras());
        } else if (target instanceof android.app.Fragment) {
            ((android.app.Fragment) target).setArguments(request.getExtras());
        } else {
            if (target != null) {
                fail("route " + request.getUri() + " is not a fragment");
            }
            return null;
        }
        ClassHub.callFragment(routeType());
        result(RouteResult.SUCCEED, "");
        return target;
    }

    @Override
    public <T> T getModuleService(Class<T> type) {
        String key = routeType();
        if (Router.mServiceReWriter != null && key != null) {
            key = Router.mServiceReWriter.rewrite(key);
        }
        String className = key == null ? null : ServiceHub.mRouteServiceTable.get(key);
        if (className == null) {
            className = key == null ? null : AptHub.routeTable.get(key);
        }
        ClassHub.callService(key);
        if (className != null) {
            try {
                Object service = Class.forName(className).newInstance();
                if (type.isInstance(service)) {
                    return type.cast(service);
                }
            } catch (Exception e) {
                RLog.e(e);
            }
        }
        if (Router.mRouterReporter != null) {
            Router.mRouterReporter.dummyService(type, "no service " + type.getName() + " for route " + key);
        }
        RLog.e("no service " + type.getName() + " for route " + key);
        return null;
    }

    @Override
    public <T> T getGlobalService(Class<T> type) {
        String key = routeType();
        synchronized (globalServices) {
            Object service = globalServices.get(key);
            if (type.isInstance(service)) {
                return type.cast(service);
            }
            T created = getModuleService(type);
            if (created != null) {
                globalServices.put(key, created);
            }
            return created;
        }
    }

    /**
     * The route's type: its path without the query (for "packet_detail?id=1" it is
     * "packet_detail").
     */
    private String routeType() {
        Uri uri = request.getUri();
        if (uri == null) {
            return null;
        }
        String path = uri.getPath();
        return TextUtils.isEmpty(path) ? uri.toString() : path;
    }

    /**
     * Parses the query into the extras, runs the interceptors and makes the target (an Intent or a
     * fragment). Null when intercepted or unknown.
     */
    private Object route(Context context) {
        Uri uri = request.getUri();
        if (uri == null || context == null) {
            fail("route " + uri + " without a uri or context");
            return null;
        }
        Bundle extras = request.getExtras();
        if (uri.isHierarchical()) {
            // The query wins over a bundle entry of the same name; a repeated key becomes an array.
            for (String key : uri.getQueryParameterNames()) {
                List<String> values = uri.getQueryParameters(key);
                if (values.size() > 1) {
                    extras.putStringArray(key, values.toArray(new String[0]));
                } else {
                    extras.putString(key, uri.getQueryParameter(key));
                }
            }
        }
        if (!skipInterceptors) {
            for (RouteInterceptor interceptor : Router.getGlobalInterceptors()) {
                if (interceptor.intercept(context, request)) {
                    result(RouteResult.INTERCEPTED, interceptor.getClass().getName());
                    return null;
                }
            }
            IRouterInterceptor classInterceptor = Router.getIRouterInterceptor();
            if (classInterceptor != null && classInterceptor.intercept(context, request)) {
                result(RouteResult.INTERCEPTED, classInterceptor.getClass().getName());
                return null;
            }
        }
        String type = routeType();
        String className = AptHub.routeTable.get(type);
        Object target = null;
        if (className != null) {
            try {
                Class<?> clazz = Class.forName(className);
                if (!skipInterceptors && targetIntercepted(context, className)) {
                    return null;
                }
                target = explicitTarget(context, uri, clazz);
            } catch (ClassNotFoundException e) {
                RLog.e(e);
            }
        } else {
            target = matchedTarget(context, uri);
        }
        if (target == null) {
            report(ERROR_UNKNOWN_ROUTE, "unknown route " + uri);
            fail("unknown route " + uri);
        }
        return target;
    }

    private Object explicitTarget(Context context, Uri uri, Class<?> clazz) {
        for (AbsMatcher matcher : MatcherRegistry.getMatchers()) {
            if (matcher instanceof AbsExplicitMatcher) {
                return matcher.generate(context, uri, clazz);
            }
        }
        return new Intent(context, clazz);
    }

    /**
     * A route that is no registered type: each matcher, highest priority first, against each
     * registered type (a full URI such as "pdd://host/page" against a type registered with a
     * scheme, or an implicit intent some installed activity handles).
     */
    private Object matchedTarget(Context context, Uri uri) {
        for (AbsMatcher matcher : MatcherRegistry.getMatchers()) {
            if (matcher instanceof AbsImplicitMatcher) {
                try {
                    if (matcher.match(context, uri, null, request)) {
                        return matcher.generate(context, uri, null);
                    }
                } catch (Exception e) {
                    RLog.e(e);
                }
                continue;
            }
            for (Map.Entry<String, String> entry : new ArrayList<>(AptHub.routeTable.entrySet())) {
                if (matcher.match(context, uri, entry.getKey(), request)) {
                    try {
                        return matcher.generate(context, uri, Class.forName(entry.getValue()));
                    } catch (ClassNotFoundException e) {
                        RLog.e(e);
                    }
                }
            }
        }
        return null;
    }

    private boolean targetIntercepted(Context context, String className) {
        List<String> names = AptHub.targetInterceptorsTable.get(className);
        if (names == null) {
            return false;
        }
        for (String name : names) {
            RouteInterceptor interceptor = interceptorOf(name);
            if (interceptor != null && interceptor.intercept(context, request)) {
                result(RouteResult.INTERCEPTED, name);
                return true;
            }
        }
        return false;
    }

    private static RouteInterceptor interceptorOf(String name) {
        synchronized (AptHub.interceptorInstances) {
            RouteInterceptor interceptor = AptHub.interceptorInstances.get(name);
            String className = AptHub.interceptorTable.get(name);
            if (interceptor == null && className != null) {
                try {
                    interceptor = (RouteInterceptor) Class.forName(className).newInstance();
                    AptHub.interceptorInstances.put(name, interceptor);
                } catch (Exception e) {
                    RLog.e(e);
                }
            }
            return interceptor;
        }
    }

    /**
     * A failed report is only logged, so reporting never breaks a route.
     */
    private static void report(int code, String message) {
        try {
            MonitorUtils.reportPmmError(code, message);
        } catch (Throwable t) {
            RLog.e(t);
        }
    }

    private void fail(String message) {
        RLog.e(message);
        result(RouteResult.FAILED, message);
    }

    private void result(RouteResult result, String message) {
        if (callback != null) {
            callback.callback(result, request.getUri(), message);
        }
    }
}
