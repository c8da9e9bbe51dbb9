package com.valdanor.router;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * A route being built: set its params and flags, then open it (go), make its fragment, or get the
 * service registered under it.
 */
public interface IRouter {

    IRouter with(Bundle bundle);

    /** One string param (an extra of the opened activity's intent). */
    default IRouter with(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return with(bundle);
    }

    /**
     * The data the opened activity's intent carries (Intent.getData), e.g. a deep link handed on
     * to the page it opens.
     */
    IRouter setData(Uri data);

    IRouter addFlags(int flags);

    IRouter requestCode(int requestCode);

    IRouter skipInterceptors();

    IRouter callback(RouteCallback callback);

    /**
     * Opens the activity registered for the route; an unknown route is reported to the callback
     * and the log, and nothing opens.
     */
    void go(Context context);

    /**
     * A new instance of the fragment registered for the route, with the params as its arguments;
     * null when the route is unknown or intercepted.
     */
    Object getFragment(Context context);

    <T> T getModuleService(Class<T> type);

    <T> T getGlobalService(Class<T> type);
}
