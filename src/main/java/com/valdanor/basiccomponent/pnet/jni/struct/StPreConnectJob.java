/*
 * Describes one warm-up connection and is built through the nested Builder. The caller sets host
 * and port, scheme, HTTP/3 priority and optional pre-resolved addresses, then build copies them
 * into final fields. Only host and port have public accessors; the other fields are read inside
 * the package.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

import java.util.ArrayList;
import java.util.HashMap;

public class StPreConnectJob {

    final String host;
    final int port;
    final boolean https;
    final boolean priorityHttp3;
    final HashMap<String, ArrayList<String>> preResolvedIPs;
    final int preResolvedIPsSource;

    StPreConnectJob(Builder builder) {
        host = builder.host;
        port = builder.port;
        https = builder.https;
        priorityHttp3 = builder.priorityHttp3;
        preResolvedIPs = builder.preResolvedIPs;
        // A null DNS source passed to preResolvedIPs falls back to the value of kDnsType_unknown,
        // so the stored source is always a valid int.
        preResolvedIPsSource = null != builder.preResolvedIPsSource ? builder.preResolvedIPsSource.getValue() : TDnsType.kDnsType_unknown.getValue();
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    /**
     * Defaults before any setter: empty host, port 0, https true, no HTTP/3 priority and no
     * pre-resolved addresses.
     */
    public static class Builder {
        String host = "";
        int port = 0;
        boolean https = true;
        boolean priorityHttp3;
        HashMap<String, ArrayList<String>> preResolvedIPs = null;
        TDnsType preResolvedIPsSource = TDnsType.kDnsType_unknown;

        public StPreConnectJob build() {
            return new StPreConnectJob(this);
        }

        public Builder hostPort(String host, int port) {
            this.host = host;
            this.port = port;
            return this;
        }

        public Builder https(boolean https) {
            this.https = https;
            return this;
        }

        public Builder priorityHttp3(boolean priorityHttp3) {
            this.priorityHttp3 = priorityHttp3;
            return this;
        }

        /**
         * Sets the address map and its source together. The map is kept by reference, so later
         * changes to it show in the built job.
         */
        public Builder preResolvedIPs(HashMap<String, ArrayList<String>> ips, TDnsType ipSource) {
            preResolvedIPs = ips;
            preResolvedIPsSource = ipSource;
            return this;
        }
    }
}
