package com.valdanor.pinduoduo.http.error;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Turns a failed request's exception into the code the network layer records and matches against
 * its configured code lists: the HTTP status for an unexpected response, else a negative code by
 * the kind of failure (-1001 host lookup, -1002 TLS, -1003 connect, -1004 timeout, -1005 socket,
 * -1006 protocol / stream cut short, -1007 interrupted, -1008 other IO, -1009 anything else).
 */
public class NetworkErrorClassifier {

    public static final int UNKNOWN_HOST = -1001;
    public static final int SSL = -1002;
    public static final int SSL_HANDSHAKE = -100201;
    public static final int SSL_PEER_UNVERIFIED = -100202;
    public static final int CONNECT = -1003;
    public static final int NO_ROUTE = -100301;
    public static final int TIMEOUT = -1004;
    public static final int SOCKET = -1005;
    public static final int PROTOCOL = -1006;
    public static final int INTERRUPTED = -1007;
    public static final int IO = -1008;
    public static final int OTHER = -1009;

    /**
     * The innermost Exception in the cause chain (wrappers such as RuntimeException or
     * ExecutionException are dropped); null for null.
     */
    public static Exception unwrapRootCause(Throwable t) {
        Exception root = t instanceof Exception ? (Exception) t : (t == null ? null : new Exception(t));
        Throwable cur = t;
        int depth = 0;
        while (cur != null && cur.getCause() != null && cur.getCause() != cur && depth++ < 16) {
            cur = cur.getCause();
            if (cur instanceof Exception) {
                root = (Exception) cur;
            }
        }
        return root;
    }

    public static int getErrorCode(Throwable t) {
        if (t == null) {
            return OTHER;
        }
        if (t instanceof UnexpectedCodeException) {
            return ((UnexpectedCodeException) t).getResponseCode();
        }
        if (t instanceof UnknownHostException) {
            return UNKNOWN_HOST;
        }
        if (t instanceof SSLHandshakeException) {
            return SSL_HANDSHAKE;
        }
        if (t instanceof SSLPeerUnverifiedException) {
            return SSL_PEER_UNVERIFIED;
        }
        if (t instanceof SSLException) {
            return SSL;
        }
        if (t instanceof NoRouteToHostException) {
            return NO_ROUTE;
        }
        if (t instanceof ConnectException) {
            return CONNECT;
        }
        if (t instanceof SocketTimeoutException) {
            return TIMEOUT;
        }
        if (t instanceof SocketException) {
            return SOCKET;
        }
        if (t instanceof ProtocolException || t instanceof EOFException) {
            return PROTOCOL;
        }
        if (t instanceof InterruptedIOException) {
            return INTERRUPTED;
        }
        if (t instanceof IOException) {
            return IO;
        }
        return OTHER;
    }

    /**
     * True when one of the codes is a failure worth only another try of the same URL (a timeout,
     * a dropped socket or an interrupted read), not a switch to another host.
     */
    public static boolean containsRetryableCode(List<Integer> codes) {
        if (codes == null) {
            return false;
        }
        for (Integer code : codes) {
            if (code != null && (code == TIMEOUT || code == SOCKET || code == INTERRUPTED)) {
                return true;
            }
        }
        return false;
    }
}
