/*
 * OkHttp interceptor that, while the "is_http" startup switch is on, resends https requests over
 * plain http; all other requests pass through unchanged.
 */
package com.valdanor.station.appinit.interceptor;

import com.valdanor.core.log.Logger;
import com.valdanor.station.functional.ServiceEnv;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpSchemeInterceptor implements Interceptor {

    /**
     * Defaults to false when the switch has no value, and is read again on each call;
     * StationLongLinkInterceptor also uses it.
     */
    public static boolean isHttpEnabled() {
        return ServiceEnv.startupSwitch.getBoolean("is_http", false);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        if (isHttpEnabled() && request.url() != null) {
            String url = request.url().toString();
            if (url != null && url.startsWith("https:")) {
                url = url.replaceFirst("https:", "http:");
                Logger.i("HttpInterceptor", "use http:%s", url);
                Request.Builder builder = request.newBuilder();
                request = builder.url(url).build();
                return chain.proceed(request);
            }
        }

        return chain.proceed(request);
    }
}
