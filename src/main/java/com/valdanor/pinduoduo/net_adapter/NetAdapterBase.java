/*
 * Abstract base for network adapters: subclasses must fill in a RequestConfig before a request and
 * vet URLs. By default, every method other than GET counts as non-GET, timeouts come from a fresh
 * RequestOptions, and there are no backup hosts.
 */
package com.valdanor.pinduoduo.net_adapter;

import android.util.Pair;

import com.valdanor.basiccomponent.pnet.PnetClient;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;

import okhttp3.Request;

public abstract class NetAdapterBase {

    private static final Object lock = new Object();

    private static volatile PnetClient pnetClient;

    public abstract void prepareRequest(RequestConfig requestConfig);

    public abstract Pair<Boolean, String> checkUrl(String urlStr);

    public boolean isNonGetRequest(Request request) {
        if (null == request) {
            // A null request is reported as not non-GET.
            return false;
        }
        String method = request.method();
        // The comparison ignores case, so "get" is treated as GET.
        return !NullSafeOps.safeStringEqualsIgnoreCase("GET", method);
    }

    public RequestOptions createRequestOptions() {
        return new RequestOptions();
    }

    public ArrayList<String> getBackupHosts(String primaryHost) {
        return null;
    }

    public static class RequestOptions {
        public int connectTimeout = 30000;
        public int readTimeout = -1;
        public int writeTimeout = -1;
    }

}
