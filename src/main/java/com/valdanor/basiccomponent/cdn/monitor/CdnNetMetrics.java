/*
 * Holds the measurements of one network call: resolved and remote IPs, port, proxy, protocol, TLS
 * version, response code, size, CDN response headers and per-phase durations. Each phase uses a
 * pair of calls, a setter that stores a start timestamp and a record method that turns an end
 * timestamp into elapsed time, so the start must be set first. Connect and TLS handshake times add
 * up over repeated attempts, while the other phases keep only the latest measurement. toString
 * condenses the fields into one brace-wrapped line, leaving out unset optional ones.
 */
package com.valdanor.basiccomponent.cdn.monitor;

import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.util.TimeUtil;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.List;

public class CdnNetMetrics {

    /**
     * Fixed at construction from NetLibraryType; CdnEventListener passes okhttp.
     */
    private final String netLibrary;
    private List<String> dnsIps;
    private int responseCode;
    private long size;
    /**
     * Distinct remote addresses in first-seen order, created on the first non-empty addRemoteIp.
     */
    private List<String> remoteIps;
    /**
     * Address of the latest connect attempt or acquired connection, unlike remoteIps, which keeps
     * every one.
     */
    private String lastRemoteIp;
    private int port;
    private String proxy;

    private long dnsStart;
    private long dnsCost;

    private long connectStart;
    private long connectCost;
    /**
     * Exception text of the latest failed connect; cleared by a later successful connect or at
     * call end.
     */
    private String connectError;

    private long secureConnectStart;
    private long secureConnectCost;

    private long callStart;
    private long callCost;
    /**
     * Time from callStart to whenever recordEndCost runs, kept apart from callCost.
     */
    private long endCost;
    private String callError;

    // receive cost
    private long receiveStart;
    private long receiveCost;
    // response header cost
    private long latencyStart;
    private long latency;

    private String protocol;
    private String tlsVersion;
    private boolean reuseConn;
    /**
     * True once a fresh connect begins; reuseConn is set to its negation when a connection is
     * acquired.
     */
    private boolean newConnection;
    /**
     * Set when a connect failed yet the call still completed.
     */
    private boolean firstFailedSecondReuse = false;

    /**
     * Filled with the response status message by CdnEventListener.
     */
    private String cdnRegion;
    private String cdnIp;
    private String cdnUserIp;
    private String cacheStatus;
    /**
     * True after a completed call and false after a failed one, as CdnEventListener sets it.
     */
    private boolean cacheHit;
    /**
     * Holds the full request URL, while requestPath holds the domain name passed to DNS lookup.
     */
    private String hostName;
    private String requestPath;

    public CdnNetMetrics(@NetLibraryType String netLibrary) {
        this.netLibrary = netLibrary;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setCdnIp(String cdnIp) {
        this.cdnIp = cdnIp;
    }

    public void setCdnUserIp(String cdnUserIp) {
        this.cdnUserIp = cdnUserIp;
    }

    public String getCacheStatus() {
        return cacheStatus;
    }

    public void setCacheStatus(String cacheStatus) {
        this.cacheStatus = cacheStatus;
    }

    public boolean isCacheHit() {
        return cacheHit;
    }

    public void setCacheHit(boolean cacheHit) {
        this.cacheHit = cacheHit;
    }

    public void setDnsStart(long time) {
        dnsStart = time;
    }

    public void recordDnsEnd(long time) {
        dnsCost = TimeUtil.elapsedBetween(time, dnsStart);
    }

    public long getDnsCost() {
        return dnsCost;
    }

    public void setConnectStart(long time) {
        connectStart = time;
    }

    public void recordConnectEnd(long time) {
        // Adds rather than replaces, so attempts of 120 ms and 80 ms leave connectCost at 200 ms;
        // each setConnectStart resets only the start.
        connectCost += TimeUtil.elapsedBetween(time, connectStart);
    }

    public long getConnectCost() {
        return connectCost;
    }

    public void setSecureConnectStart(long time) {
        secureConnectStart = time;
    }


    public void recordSecureConnectEnd(long time) {
        // Accumulates across handshakes in the same way as connectCost.
        secureConnectCost += TimeUtil.elapsedBetween(time, secureConnectStart);
    }

    public long getSecureConnectCost() {
        return secureConnectCost;
    }

    public void setLatencyStart(long time) {
        latencyStart = time;
    }

    public void recordLatencyEnd(long time) {
        latency = TimeUtil.elapsedBetween(time, latencyStart);
    }

    public long getLatency() {
        return latency;
    }

    public void setReceiveStart(long time) {
        receiveStart = time;
    }

    public void recordReceiveEnd(long time) {
        receiveCost = TimeUtil.elapsedBetween(time, receiveStart);
    }

    public long getReceiveCost() {
        return receiveCost;
    }

    public String getCallError() {
        return callError;
    }

    public void setCallError(String callError) {
        this.callError = callError;
    }

    public void setCallStart(long time) {
        callStart = time;
    }

    public void recordCallEnd(long time) {
        callCost = TimeUtil.elapsedBetween(time, callStart);
    }

    public String getNetLibrary() {
        return netLibrary;
    }

    public long getCallCost() {
        return callCost;
    }

    public void recordEndCost(long time) {
        // Measured from callStart like callCost, but kept in its own field.
        endCost = TimeUtil.elapsedBetween(time, callStart);
    }

    public long getEndCost() {
        return endCost;
    }

    public String getTlsVersion() {
        return tlsVersion;
    }

    public void setTlsVersion(String tlsVersion) {
        this.tlsVersion = tlsVersion;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getDnsIpsText() {
        // Returns an empty string rather than [] when no DNS address was recorded.
        if (dnsIps == null || NullSafeOps.safeListSize(dnsIps) == 0) {
            return "";
        }
        return dnsIps.toString();
    }

    public void setDnsIps(List<String> dnsIps) {
        this.dnsIps = dnsIps;
    }

    public void addRemoteIp(String remoteIp) {
        if (TextUtils.isEmpty(remoteIp)) {
            return;
        }
        if (remoteIps == null) {
            remoteIps = new ArrayList<>();
        }

        if (remoteIps.contains(remoteIp)) {
            return;
        }

        remoteIps.add(remoteIp);
    }

    public String getLastRemoteIp() {
        return lastRemoteIp;
    }

    public void setLastRemoteIp(String lastRemoteIp) {
        this.lastRemoteIp = lastRemoteIp;
    }

    public void setFirstFailedSecondReuse(boolean firstFailedSecondReuse) {
        this.firstFailedSecondReuse = firstFailedSecondReuse;
    }

    public boolean isReuseConn() {
        return reuseConn;
    }

    public void setReuseConn(boolean reuseConn) {
        this.reuseConn = reuseConn;
    }

    public boolean isNewConnection() {
        return newConnection;
    }

    public void setNewConnection(boolean newConnection) {
        this.newConnection = newConnection;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getConnectError() {
        return connectError;
    }

    public void setConnectError(String connectError) {
        this.connectError = connectError;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setCdnRegion(String cdnRegion) {
        this.cdnRegion = cdnRegion;
    }

    public long getSize() {
        return size;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        String div = ", ";
        builder.append("{");
        builder.append("netLibrary:");
        builder.append(netLibrary);
        // Optional fields appear only when set; the code, size, port, reuse flag and durations are
        // always printed, zero if never recorded.
        if (dnsIps != null && NullSafeOps.safeListSize(dnsIps) > 0) {
            builder.append(div).append("dnsIp:").append(dnsIps.toString());
        }

        builder.append(div).append("code:").append(responseCode);
        builder.append(div).append("size:").append(size);

        // With two or more distinct remote IPs the whole list is printed; otherwise only
        // lastRemoteIp, so one address is not shown twice.
        if (remoteIps != null && NullSafeOps.safeListSize(remoteIps) > 1) {
            builder.append(div).append("remoteIpList:").append(remoteIps.toString());
        } else if (!TextUtils.isEmpty(lastRemoteIp)) {
            builder.append(div).append("lastRemoteIp:").append(lastRemoteIp);
        }
        builder.append(div).append("port:").append(port);
        if (cdnIp != null) {
            builder.append(div).append("cdnIp:").append(cdnIp);
        }

        if (cdnIp != null) {
            builder.append(div).append("cdnUserIp:").append(cdnUserIp);
        }

        if (cacheStatus != null) {
            builder.append(div).append("cacheStatus:").append(cacheStatus);
        }

        if (!TextUtils.isEmpty(protocol)) {
            builder.append(div).append("protocol:").append(protocol);
        }

        if (!TextUtils.isEmpty(proxy)) {
            builder.append(div).append("proxy:").append(proxy);
        }

        if (!TextUtils.isEmpty(tlsVersion)) {
            builder.append(div).append("tlsVersion:").append(tlsVersion);
        }

        builder.append(div).append("isReuseConn:").append(reuseConn);
        builder.append(div).append("dns:").append(dnsCost);
        builder.append(div).append("connect:").append(connectCost);
        builder.append(div).append("secureConnect:").append(secureConnectCost);
        builder.append(div).append("latency:").append(latency);
        builder.append(div).append("receive:").append(receiveCost);
        builder.append(div).append("call:").append(callCost);

        if (!TextUtils.isEmpty(connectError)) {
            builder.append(div).append("connectE:").append(connectError);
        }
        if (firstFailedSecondReuse) {
            builder.append(div).append("firstFailedSecondReuse");
        }

        if (!TextUtils.isEmpty(callError)) {
            builder.append(div).append("callE:").append(callError);
        }

        builder.append("}");
        return builder.toString();
    }
}
