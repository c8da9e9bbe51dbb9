/*
 * Records one OkHttp call's network timeline into a single CdnNetMetrics object by overriding
 * EventListener callbacks. Each start callback stores a timestamp and the matching end callback
 * turns it into a duration, so the figures depend on OkHttp calling start before end. Connect
 * success and failure also update the process-wide CdnMonitorCounter, keyed by the domain name
 * recorded in dnsStart. On failure, callFailed may evict the client's idle pooled connections,
 * depending on a switch and the classified error code. Callers read the collected figures back
 * through getMetrics.
 */
package com.valdanor.basiccomponent.cdn.monitor;

import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.config.AbControlManager;
import com.valdanor.basiccomponent.cdn.config.StrategyManager;
import com.valdanor.basiccomponent.cdn.util.CdnCacheKeys;
import com.valdanor.basiccomponent.cdn.util.TimeUtil;
import com.valdanor.pinduoduo.http.error.NetworkErrorClassifier;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.CallAccess;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class CdnEventListener extends EventListener {

    /**
     * Every callback writes into this one object, so later values overwrite earlier ones for
     * whatever calls report to this listener.
     */
    private final CdnNetMetrics metrics = new CdnNetMetrics(NetLibraryType.OK_HTTP);

    /**
     * Returns the full request URL text, or an empty string when the call is null.
     */
    private String getRequestUrl(Call call) {
        if (call == null) {
            return "";
        }
        String url = call.request().url().toString();

        return url;
    }

    @Override
    public void callStart(Call call) {
        String hostUrl = getRequestUrl(call);
        // hostName receives the whole URL, not only the host part.
        metrics.setHostName(hostUrl);
        metrics.setCallStart(TimeUtil.now());
    }

    /**
     * Stores the time since callStart as endCost, a field kept apart from callCost, which
     * recordCallEnd sets.
     */
    public void b(Call call) {
        metrics.recordEndCost(TimeUtil.now());
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        metrics.setDnsStart(TimeUtil.now());
        // requestPath is set only here, to the looked-up domain name; the counter calls and the
        // cache-status header lookup use it later, and the counter calls return early while it is
        // null.
        metrics.setRequestPath(domainName);
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        metrics.recordDnsEnd(TimeUtil.now());

        // The IP list is replaced only when at least one address yields non-empty text; otherwise
        // any earlier list stays.
        if (inetAddressList != null && NullSafeOps.safeListSize(inetAddressList) > 0) {
            List<String> dnsIps = new ArrayList<>();
            for (Iterator<InetAddress> addressIter = NullSafeOps.safeListIterator(inetAddressList); addressIter.hasNext(); ) {
                InetAddress ipAddress = addressIter.next();
                String ip = SensitiveApiGuard.getHostAddress(ipAddress);
                if (!TextUtils.isEmpty(ip)) {
                    dnsIps.add(ip);
                }
            }
            if (NullSafeOps.safeListSize(dnsIps) > 0) {
                metrics.setDnsIps(dnsIps);
            }
        }
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        int port = inetSocketAddress.getPort();
        InetAddress address = inetSocketAddress.getAddress();
        String ip = SensitiveApiGuard.getHostAddress(address);

        metrics.setConnectStart(TimeUtil.now());
        metrics.setNewConnection(true); // 默认是新建连接，后续收到连接成功时，设置为是否复用
        metrics.setPort(port);
        metrics.setLastRemoteIp(ip);
        // lastRemoteIp tracks the latest attempt while addRemoteIp keeps each distinct address, so
        // attempts across several IPs show up as a list.
        metrics.addRemoteIp(ip);
        // Stores the Proxy.Type enum name, such as DIRECT.
        metrics.setProxy(proxy.type().name());
    }

    @Override
    public void secureConnectStart(Call call) {
        metrics.setSecureConnectStart(TimeUtil.now());
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        metrics.recordSecureConnectEnd(TimeUtil.now());
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol ahVar) {
        String protocol = ahVar != null ? ahVar.toString() : "null protocol";
        metrics.recordConnectEnd(TimeUtil.now());
        metrics.setConnectError(null); // 只要不报错，就认为成功了
        metrics.setProtocol(protocol);
        // A successful connect zeroes this domain's failure counter, while connectFailed below
        // increments it.
        CdnMonitorCounter.resetCounter(metrics.getRequestPath(), metrics.getLastRemoteIp());
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol ahVar, IOException ioe) {
        String exception = ioe != null ? ioe.toString() : "null exception";
        String protocol = ahVar != null ? ahVar.toString() : "null protocol";
        metrics.recordConnectEnd(TimeUtil.now());
        metrics.setConnectError(exception);
        metrics.setProtocol(protocol);
        CdnMonitorCounter.incrementCounter(metrics.getRequestPath(), metrics.getLastRemoteIp());
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        // A connection without a route or socket address leaves the metrics unchanged.
        if (connection == null || connection.route() == null) {
            return;
        }
        InetSocketAddress inetSocketAddress = connection.route().socketAddress();
        if (inetSocketAddress == null) {
            return;
        }
        int port = inetSocketAddress.getPort();
        // The port is stored before the address check, so a null address still updates the port
        // but not the IP, reuse, protocol or TLS fields.
        metrics.setPort(port);

        InetAddress address = inetSocketAddress.getAddress();
        if (address == null) {
            return;
        }

        // Reuse is derived below as the negation of newConnection, which only connectStart sets
        // true, so acquiring a pooled connection without a connect keeps the default false and
        // counts as reused.
        String ip = SensitiveApiGuard.getHostAddress(address);
        metrics.setLastRemoteIp(ip);
        metrics.addRemoteIp(ip);

        // 是否非新连接
        metrics.setReuseConn(!metrics.isNewConnection());

        String protocol = "null protocol";
        if (connection.protocol() != null) {
            protocol = connection.protocol().toString();
        }
        metrics.setProtocol(protocol);

        // TLS version is set only when the connection has a handshake; javaName gives text such as
        // TLSv1.2.
        Handshake handshake = connection.handshake();
        if (handshake != null) {
            TlsVersion session = handshake.tlsVersion();
            String tlsVersion = null;
            if (session != null) {
                tlsVersion = session.javaName();
            }
            metrics.setTlsVersion(tlsVersion);
        }
    }

    @Override
    public void responseHeadersStart(Call call) {
        metrics.setLatencyStart(TimeUtil.now());
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        metrics.recordLatencyEnd(TimeUtil.now());
        metrics.setResponseCode(response.code());
        // cdnRegion receives the HTTP status message, and the cache status comes from the header
        // whose name CdnCacheKeys derives from the domain.
        metrics.setCdnRegion(response.message());
        metrics.setCdnIp(response.header("cdn-ip"));
        metrics.setCdnUserIp(response.header("cdn-user-ip"));
        metrics.setCacheStatus(response.header(CdnCacheKeys.getCacheKeyHeader(metrics.getRequestPath())));
    }

    @Override
    public void responseBodyStart(Call call) {
        metrics.setReceiveStart(TimeUtil.now());
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        // Size is stored before the receive duration is closed.
        metrics.setSize(byteCount);
        metrics.recordReceiveEnd(TimeUtil.now());
    }

    @Override
    public void callEnd(Call call) {
        metrics.recordCallEnd(TimeUtil.now());
        // A connect error still set at callEnd means an earlier connect attempt failed but the
        // call completed, so the error is cleared and firstFailedSecondReuse marks the recovery.
        if (metrics.getConnectError() != null) {
            metrics.setConnectError(null);
            metrics.setFirstFailedSecondReuse(true);
        }
        // cacheHit and callError mark the outcome: true and null here, false and the exception
        // text in callFailed.
        metrics.setCacheHit(true);
        metrics.setCallError(null);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        String exception = ioe != null ? ioe.toString() : "null exception";
        metrics.recordCallEnd(TimeUtil.now());
        metrics.setCallError(exception);
        metrics.setCacheHit(false);

        // Closed pooled connections are evicted only when the switch is on, the root cause maps to
        // a configured error code, and the call is OkHttp's own, since its client is needed.
        if (!AbControlManager.getInstance().isEvictClosedConnections()) {
            return;
        }

        if (ioe == null) {
            return;
        }

        OkHttpClient client = CallAccess.clientOf(call);
        if (client == null) {
            return;
        }

        Throwable cause = NetworkErrorClassifier.unwrapRootCause(ioe);
        int errorCode = NetworkErrorClassifier.getErrorCode(cause);

        if (!StrategyManager.isEvictClosedConnectionCode(errorCode)) {
            return;
        }

        // OkHttp 3.12's pool cannot drop one host's connections, so its idle ones all go.
        client.connectionPool().evictAll();
    }

    /**
     * Returns the live object, so later callbacks keep changing what the caller holds.
     */
    public CdnNetMetrics getMetrics() {
        return metrics;
    }
}
