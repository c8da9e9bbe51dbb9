package com.valdanor.pinduoduo.glide.cdn;

import android.os.Build;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.config.ImageConfigManager;
import com.valdanor.pinduoduo.glide.config.ImageFlowControl;
import com.valdanor.pinduoduo.http.TrafficTaggingSocketFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * Process-wide holder for the single OkHttpClient used to load images.
 */
public class OkHttpProvider {

    private static OkHttpProvider instance;
    private OkHttpClient client;

    private OkHttpProvider() {

    }

    /**
     * The holder class makes the instance itself thread-safe; the unsynchronized assignment here
     * can only ever store that same object.
     */
    public static OkHttpProvider getInstance() {
        if (instance == null) {
            instance = SingletonHolder.INSTANCE;
        }
        return instance;
    }

    /**
     * The timeout in milliseconds is applied to all three timeouts set on the builder below.
     */
    private OkHttpClient createClient(int timeout) {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.dns(new Ipv6PreferentialDns());
        builder.addNetworkInterceptor(new CdnMonitorInterceptor());
        // OkHttp 3.12 has no logger hook (modified client's L(OkHttpLogger)), no retry policy (ab(CanNotRetry)) and no T(true).
        // When configured, HTTP/2 is removed so only HTTP/1.1 is negotiated.
        if (ImageFlowControl.getInstance().isCloseOkHttpH2()) {
            List<Protocol> protocols = new ArrayList<>();
            protocols.add(Protocol.HTTP_1_1);
            builder.protocols(protocols);
        }
        // Each extra address reorderLocalDns puts in the list gets one attempt: OkHttp 3.12 retries
        // each further route once (the modified client's route retry count, R, has no counterpart).
        builder.retryOnConnectionFailure(true);
        builder.connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            builder.socketFactory(new TrafficTaggingSocketFactory());
        }
        // OkHttp 3.12 has no fast fallback (modified client's U(true), V(getOkHttpFastFallbackTimeout())).
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(
            ImageConfigManager.getInstance().getDefaultRecommendFrameInterval());
        dispatcher.setMaxRequestsPerHost(
            ImageConfigManager.getInstance().getDefaultMinFrameInterval());
        builder.dispatcher(dispatcher);
        OkHttpClient client = builder.build();
        Logger.i("Image.OkHttpProvider", "produce okHttpClient, timeout:%d, hash:%d", timeout,
            NullSafeOps.safeObjectHashCode(client));
        return client;
    }

    /**
     * Double-checked lazy creation. The field is not volatile, so the fast path relies on the
     * client being fully built before it is assigned.
     */
    public OkHttpClient getClient() {
        if (client != null) {
            return client;
        }
        synchronized (this) {
            if (client == null) {
                int timeout = ImageConfigManager.getInstance().getOkHttpTimeout();
                // The timeout is read only once, so later config changes do not affect an existing
                // client.
                client = createClient(timeout);
            }
            return client;
        }
    }

    private static class SingletonHolder {

        static OkHttpProvider INSTANCE = new OkHttpProvider();
    }
}
