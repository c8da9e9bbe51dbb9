/*
 * Holds one process-wide record of long-link connection state: a connected flag, a numeric status,
 * and the local and remote address and port strings. Each setter stores its value as given, and
 * each getter returns it. The instance is created lazily through a holder class on the first
 * getInstance call. Session readiness is not stored here but asked of the native TitanLogic layer
 * on each call.
 */
package com.valdanor.basiccomponent.titan.internal;

import com.valdanor.basiccomponent.titan.jni.TitanLogic;
import com.valdanor.core.log.Logger;

public class TitanClientCacheInfo {
    private static final String TAG = "Titan.SharedClientInfo";
    /**
     * Until a setter runs, these default to not connected and status 0, and all four address
     * strings are null.
     */
    private boolean connected = false;
    private int connectStatus = 0;
    private String longlinkLocalIp;
    private String longlinkLocalPort;
    private String longLinkRemoteIp;
    private String longLinkRemotePort;

    private TitanClientCacheInfo() {}

    public static final TitanClientCacheInfo getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setConnected(boolean connected) {
        Logger.verbose(TAG, "setConnected %s", connected);
        this.connected = connected;
    }

    public void setConnectStatus(int connectStatus) {
        Logger.verbose(TAG, "setConnectStatus %d", connectStatus);

        this.connectStatus = connectStatus;
    }

    public boolean isConnected() {
        return connected;
    }

    public int getConnectStatus() {
        return connectStatus;
    }

    /**
     * Returns whatever TitanLogic.isSessionReady reports for host, passing false as its second
     * argument, and only logs the answer.
     */
    public boolean isSessionDone(String host) {
        boolean isAuthed = TitanLogic.isSessionReady(host, false);
        Logger.debug("session：%s host:%s", String.valueOf(isAuthed), host);
        return isAuthed;
    }

    public String getlonglinkLocalIp() {
        return longlinkLocalIp;
    }

    public void setlonglinkLocalIp(String longlinkLocalIp) {
        this.longlinkLocalIp = longlinkLocalIp;
    }

    public String getlonglinkLocalPort() {
        return longlinkLocalPort;
    }

    public void setlonglinkLocalPort(String longlinkLocalPort) {
        this.longlinkLocalPort = longlinkLocalPort;
    }

    public String getLongLinkRemoteIp() {
        return longLinkRemoteIp;
    }

    public void setLongLinkRemoteIp(String longLinkRemoteIp) {
        this.longLinkRemoteIp = longLinkRemoteIp;
    }

    public String getLongLinkRemotePort() {
        return longLinkRemotePort;
    }

    public void setLongLinkRemotePort(String longLinkRemotePort) {
        this.longLinkRemotePort = longLinkRemotePort;
    }

    private static class SingletonHolder {
        private static final TitanClientCacheInfo INSTANCE = new TitanClientCacheInfo();
    }

}
