/*
 * Supplies QuickCall with OkHttp calls built on three shared clients, each held in a LazyHolder
 * whose create() builds it. getApiCall picks the web client when the request options mark the
 * module type as WEB, and the API client otherwise. getWebfastCall and getWebfastClient both use
 * the webfast client. All three clients share the same timeouts, an HttpDnsResolver, and
 * interceptors that take the adapter from MultiActiveAdapterHolder. Response handling is inherited
 * from AbstractQuickCallBizDelegate.
 */
package com.valdanor.pinduoduo.net_adapter.hera;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.quickcall.cookie.CookieManagerCollector;
import com.valdanor.pinduoduo.arch.quickcall.cookie.ModuleType;
import com.valdanor.pinduoduo.arch.quickcall.interceptor.GzipInterceptor;
import com.valdanor.pinduoduo.arch.quickcall.interceptor.RetryInterceptor;
import com.valdanor.pinduoduo.basekit.http.dns.HttpDnsResolver;
import com.valdanor.pinduoduo.net_adapter.MultiActiveAdapterHolder;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.AssembleInfoInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.CommonInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.ContainerNetworkInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.LongLinkInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.MultiActiveInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.OkHttpRetryCountInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.PnetInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.ShortLinkInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.WrapperInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.report.ModelTimingListener;
import com.valdanor.pinduoduo.net_adapter.hera.report.RequestTimingListener;
import com.valdanor.pinduoduo.net_base.hera.LazyHolder;
import com.valdanor.pinduoduo.net_base.hera.model.Options;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DefaultQuickCallBizDelegate extends AbstractQuickCallBizDelegate {
    private static final String TAG = "DefaultQuickCallBizDelegate";

    /**
     * The webfast client is the lightest of the three. Its timing events go to
     * ModelTimingListener, and its builder gets only CommonInterceptor, AssembleInfoInterceptor
     * and MultiActiveInterceptor, with none of the wrapper, long or short link, Pnet, retry or
     * gzip interceptors. Its cookies come from the WEB module jar.
     */
    static final LazyHolder<OkHttpClient> defaultWebfastClient = new LazyHolder<OkHttpClient>() {
        @Override
        protected OkHttpClient create() {
            return buildClient();
        }

        protected OkHttpClient buildClient() {
            // start is used only to log how long the client took to build.
            long start = SystemClock.elapsedRealtime();
            // The collector may return no WEB jar, in which case the builder call below
            // substitutes a CookieJar constant; the log records whether a jar was found.
            CookieJar cookieJar = CookieManagerCollector.getCookieJar(ModuleType.WEB);
            // A whole call is limited to 10 seconds and each read to 10 seconds, while setting up
            // a connection may take up to 30 seconds.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .eventListener(new ModelTimingListener())
                    .callTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .ae(new CommonInterceptor())
                    .ae(new AssembleInfoInterceptor(MultiActiveAdapterHolder.getAdapter()))
                    .ae(new MultiActiveInterceptor(MultiActiveAdapterHolder.getAdapter()))
                    .X(new HttpDnsResolver())
                    .cookieJar(cookieJar != null ? cookieJar : CookieJar.a);
            Logger.i(TAG, "use default webfastClient:%d cookirJar:%s", SystemClock.elapsedRealtime() - start, cookieJar != null);
            return builder.build();
        }
    };

    /**
     * The web client has the same timeouts but the full chain. WrapperInterceptor is added through
     * addInterceptor, and the builder then receives the common, assemble-info, long-link,
     * multi-active, Pnet, retry, gzip and short-link interceptors, plus RequestTimingListener and
     * ContainerNetworkInterceptor. LongLinkInterceptor and PnetInterceptor get the WEB cookie jar
     * as returned, even when it is null and the client itself uses the fallback.
     */
    static final LazyHolder<OkHttpClient> defaultWebClient = new LazyHolder<OkHttpClient>() {
        @Override
        protected OkHttpClient create() {
            return buildClient();
        }

        protected OkHttpClient buildClient() {
            long start = SystemClock.elapsedRealtime();
            CookieJar cookieJar = CookieManagerCollector.getCookieJar(ModuleType.WEB);
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .callTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .addInterceptor(new WrapperInterceptor())
                    .ae(new CommonInterceptor())
                    .ae(new AssembleInfoInterceptor(MultiActiveAdapterHolder.getAdapter()))
                    .ae(new LongLinkInterceptor(cookieJar))
                    .ae(new MultiActiveInterceptor(MultiActiveAdapterHolder.getAdapter()))
                    .ae(new PnetInterceptor(cookieJar, MultiActiveAdapterHolder.getAdapter(), null))
                    .ae(new RetryInterceptor())
                    .ae(new GzipInterceptor())
                    .ae(new ShortLinkInterceptor())
                    .ah(new RequestTimingListener())
                    .af(new ContainerNetworkInterceptor())
                    .X(new HttpDnsResolver())
                    .cookieJar(cookieJar != null ? cookieJar : CookieJar.a);
            Logger.i(TAG, "use default webClient:%d cookirJar:%s", SystemClock.elapsedRealtime() - start, cookieJar != null);
            return builder.build();
        }
    };

    /**
     * The API client repeats the web chain and also receives OkHttpRetryCountInterceptor. It never
     * uses the WEB cookies: cookieJar starts as the CookieJar constant, so the long-link and Pnet
     * interceptors and the client all share that one jar.
     */
    static final LazyHolder<OkHttpClient> defaultApiClient = new LazyHolder<OkHttpClient>() {
        @Override
        protected OkHttpClient create() {
            return buildClient();
        }

        protected OkHttpClient buildClient() {
            long start = SystemClock.elapsedRealtime();
            CookieJar cookieJar = CookieJar.a;
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .callTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .addInterceptor(new WrapperInterceptor())
                    .ae(new CommonInterceptor())
                    .ae(new AssembleInfoInterceptor(MultiActiveAdapterHolder.getAdapter()))
                    .ae(new LongLinkInterceptor(cookieJar))
                    .ae(new MultiActiveInterceptor(MultiActiveAdapterHolder.getAdapter()))
                    .ae(new PnetInterceptor(cookieJar, MultiActiveAdapterHolder.getAdapter(), null))
                    .ae(new RetryInterceptor())
                    .ae(new GzipInterceptor())
                    .ae(new ShortLinkInterceptor())
                    .ah(new RequestTimingListener())
                    .af(new ContainerNetworkInterceptor())
                    .X(new HttpDnsResolver())
                    .cookieJar(cookieJar != null ? cookieJar : CookieJar.a)
                    .ag(new OkHttpRetryCountInterceptor());
            Logger.i(TAG, "use default apiClient:%d cookirJar:%s", SystemClock.elapsedRealtime() - start, cookieJar != null);
            return builder.build();
        }
    };

    /**
     * A request counts as web only when its options carry an "extension_module_type" extension
     * equal to ModuleType.WEB's string. Null options, or a missing extension, send it to the API
     * client.
     */
    private static boolean isWebRequest(Options options) {
        if (options == null) {
            return false;
        } else {
            return TextUtils.equals(ModuleType.WEB.toString(), options.getExtension("extension_module_type"));
        }
    }

    /**
     * Every call made here comes from one of two shared clients, so per-request timeouts or
     * interceptors cannot be set through this method.
     */
    @Override
    public Call getApiCall(Request request, Options options) {
        OkHttpClient okHttpClient;
        if (isWebRequest(options)) {
            okHttpClient = defaultWebClient.get();
        } else {
            okHttpClient = defaultApiClient.get();
        }
        return okHttpClient.newCall(request);
    }

    /**
     * The options are not consulted, so every webfast call runs on the same client.
     */
    @Override
    public Call getWebfastCall(Request request, Options options) {
        OkHttpClient okHttpClient = defaultWebfastClient.get();
        return okHttpClient.newCall(request);
    }

    /**
     * Exposes the same shared instance that getWebfastCall uses, so callers can build their own
     * calls on it.
     */
    public OkHttpClient getWebfastClient() {
        return defaultWebfastClient.get();
    }
}
