package com.valdanor.station.appinit.interceptor;

import com.valdanor.core.log.Logger;
import com.valdanor.station.functional.ServiceEnv;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * When the stored "is_http" switch is on, rewrites https requests to plain http.
 */
public class HttpSchemeInterceptor implements Interceptor {

    public static boolean isHttpEnabled() {
        return ServiceEnv.kvStore.getBoolean("is_http", false);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.a();

        if (isHttpEnabled() && request.l() != null) {
            String url = request.l().toString();
            if (url != null && url.startsWith("https:")) {
                url = url.replaceFirst("https:", "http:");
                Logger.i("HttpInterceptor", "use http:%s", url);
                Request.Builder builder = request.t();
                request = builder.m(url).y();
                return chain.proceed(request);
            }
        }

        return chain.proceed(request);
    }
}
