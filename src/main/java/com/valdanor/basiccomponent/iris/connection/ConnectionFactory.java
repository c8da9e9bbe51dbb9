/*
 * Builds the connections OkDownload uses and the request handlers the CDN client uses. For a
 * CDN-engine request, create() returns a CdnConnection when a context exists and the host supports
 * CDN; otherwise it wraps an OkHttp client in OkDownload's OkHttp3 connection. getClient picks
 * among four lazily built, process-wide OkHttp clients by certificate pinning and speed-limit
 * support. The same instance is the CdnClient's fetcher factory, so getHandler gives each CDN
 * fetch a CdnExecutor over those same clients.
 */
package com.valdanor.basiccomponent.iris.connection;

import calnetec.core.c.c;
import com.liulishuo.okdownload.core.connection.DownloadConnection;
import com.liulishuo.okdownload.core.connection.DownloadOkHttp3Connection;
import com.liulishuo.okdownload.core.Util;

import android.content.Context;

import com.valdanor.basiccomponent.cdn.CdnClient;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestHandler;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestHandlerProvider;
import com.valdanor.basiccomponent.iris.DownloadManager;
import com.valdanor.basiccomponent.iris.IrisUtils;
import com.valdanor.basiccomponent.iris.env.DnsResolver2;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadEngine;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;

/**
 * @Description OkDownload网络请求工厂
 */
public class ConnectionFactory implements DownloadConnection.Factory, CdnRequestHandlerProvider {

    /**
     * Each client is built once under the class lock using double-checked locking; volatile makes
     * the finished object visible to threads that skip the lock.
     */
    private static volatile OkHttpClient defaultClient = null;
    private static volatile OkHttpClient certificatePinClient = null;
    private static volatile OkHttpClient defaultDispatchClient = null;
    private static volatile OkHttpClient pinDispatchClient = null;

    /**
     * A per-instance field, yet guarded by the class lock like the static clients.
     */
    private volatile CdnClient cdnClient = null;

    /**
     * Pinning applies only when the AB switch is on (it defaults to on) and the URL's host is on
     * DownloadManager's white list.
     */
    static boolean needCertificatePin(final String url) {
        if (!AbTest.isTrue("ab_iris_certifcate_pin_enable", true)) {
            Logger.i("Iris.ConnectionFactory", "url:%s ab_iris_certifcate_pin_enable not hit", url);
            return false;
        }

        String host = IrisUtils.getHost(url);
        return DownloadManager.isWhiteListed(host);
    }

    /**
     * When pinning is requested but DownloadManager returns no pinning client, this falls back to
     * the default clients. The lookup is retried on every pinned call until it yields a client.
     */
    private static OkHttpClient getClient(boolean certificatePin, final boolean supportSpeedLimit) {
        if (certificatePin) {
            if (certificatePinClient == null) {
                synchronized (ConnectionFactory.class) {
                    if (certificatePinClient == null) {
                        certificatePinClient = DownloadManager.getCertificatePinClient();
                    }
                }
            }
            if (certificatePinClient != null) {
                if (!supportSpeedLimit) {
                    return certificatePinClient;
                }
                if (pinDispatchClient == null) {
                    synchronized (ConnectionFactory.class) {
                        if (pinDispatchClient == null) {
                            Dispatcher dispatcher = new Dispatcher();
                            // 64 * 1024 - 1 = 65535, far above OkHttp's default of 5 per host. The
                            // speed-limit variant also gets its own connection pool, separate from
                            // the base client's.
                            dispatcher.setMaxRequestsPerHost(64 * 1024 - 1);
                            pinDispatchClient = certificatePinClient.newBuilder()
                                .dispatcher(dispatcher)
                                .connectionPool(new ConnectionPool())
                                .build();
                        }
                    }
                }
                return pinDispatchClient;
            } else {
                //未拿到证书指纹client，使用默认client
                Logger.i("Iris.ConnectionFactory", "certificatePinClient is null ,use client");
            }
        }
        if (defaultClient == null) {
            synchronized (ConnectionFactory.class) {
                if (defaultClient == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    // When DownloadManager supplies a resolver, IrisDnsAdapter uses it in place of
                    // OkHttp's system lookup.
                    DnsResolver2 resolver = DownloadManager.getDns();
                    if (resolver!= null) {
                        builder.dns(new IrisDnsAdapter(resolver));
                    }
                    builder.connectTimeout(ConnectionConfig.getConnectTimeout(), TimeUnit.MILLISECONDS);
                    // With HTTP/2 enabled both protocols are offered for negotiation; otherwise
                    // only HTTP/1.1 is offered.
                    if (ConnectionConfig.isHttp2Enabled()) {
                        defaultClient = builder.protocols(okhttp3.internal.Util.immutableList(new Protocol[]{Protocol.HTTP_1_1, Protocol.HTTP_2})).build();
                    } else {
                        defaultClient = builder.protocols(Collections.singletonList(Protocol.HTTP_1_1)).build();
                    }
                }
            }
        }
        if (!supportSpeedLimit) {
            return defaultClient;
        }
        if (defaultDispatchClient == null) {
            synchronized (ConnectionFactory.class) {
                if (defaultDispatchClient == null) {
                    Dispatcher dispatcher = new Dispatcher();
                    dispatcher.setMaxRequestsPerHost(64 * 1024 - 1);
                    defaultDispatchClient = defaultClient.newBuilder()
                        .dispatcher(dispatcher)
                        .connectionPool(new ConnectionPool())
                        .build();
                }
            }
        }
        return defaultDispatchClient;
    }

    @Override
    public DownloadConnection create(String url) throws IOException {
        // OkDownload asks with the url alone, so a task's engine and speed limit don't reach here.
        return create(url, DownloadEngine.OKHTTP.port, false, null);
    }

    /**
     * 创建网络请求
     *
     * @param url 请求原url
     * @param port 连接类型
     * @param isSpeedLimitEnabled 是否支持限速
     * @return 网络请求
     */
    public DownloadConnection create(String url, int port, final boolean isSpeedLimitEnabled,
                                                   c connectionInfo) throws IOException {
        // Only the CDN engine port can take the CDN path. If the context is missing or the host
        // lacks CDN support, the request drops to the same pinned or plain OkHttp connection that
        // other engines get.
        if (port == DownloadEngine.CDN.port) {
            Context context = DownloadManager.getContext();
            if (context != null && DownloadManager.isHostSupportCDN(IrisUtils.getHost(url))) {
                // Built once with this factory as the fetcher factory, so the client's fetches
                // come back through getHandler.
                if (cdnClient == null) {
                    synchronized (ConnectionFactory.class) {
                        if (cdnClient == null) {
                            cdnClient = new CdnClient.Builder()
                                    .setFetcherFactory(this)
                                    .setBusinessType("iris")
                                    .setContext(context)
                                    .build();
                        }
                    }
                }
                Util.e("Iris.ConnectionFactory", "cover with cdn, url:" + url, null);
                CdnConnection cdnConnection = new CdnConnection(cdnClient, url, connectionInfo);
                // Sent as a request param that CdnExecutor reads to choose a speed-limit client.
                cdnConnection.putRequestProperty("IRIS_SUPPORT_SPEEDLIMIT", isSpeedLimitEnabled ? "true" : "false");
                return cdnConnection;
            }

            boolean certifcatePin = needCertificatePin(url);
            Util.e("Iris.ConnectionFactory", "cover with okhttp\uff0c1 needCertifcatePin:" + certifcatePin + " supportSpeedLimit:" + isSpeedLimitEnabled + " url:" + url, null);
            // The connection gets a builder derived from the shared client, so that client's pool,
            // dispatcher, DNS and timeout carry over.
            return new DownloadOkHttp3Connection.Factory().setBuilder(getClient(certifcatePin, isSpeedLimitEnabled).newBuilder()).create(url);
        }

        boolean certifcatePin = needCertificatePin(url);
        Util.e("Iris.ConnectionFactory", "cover with okhttp\uff0c2 needCertifcatePin:" + certifcatePin + " supportSpeedLimit:" + isSpeedLimitEnabled + " url:" + url, null);
        return new DownloadOkHttp3Connection.Factory().setBuilder(getClient(certifcatePin, isSpeedLimitEnabled).newBuilder()).create(url);
    }

    @Override
    public CdnRequestHandler getHandler() {
        // Each call creates a new executor, so its call field belongs to a single fetch; the four
        // clients are the shared singletons.
        return new CdnExecutor(getClient(false, false),
                getClient(true, false),
                getClient(false, true),
                getClient(true, true));
    }

    /**
     * Lets OkHttp resolve hosts through DownloadManager's DnsResolver2, passing its results and
     * exceptions through unchanged.
     */
    static class IrisDnsAdapter implements Dns {
        private final DnsResolver2 irisDns;

        public IrisDnsAdapter(DnsResolver2 dns) {
            irisDns = dns;
        }

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            return irisDns.resolve(hostname);
        }
    }
}
