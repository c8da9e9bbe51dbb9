/*
 * Carries an IPv4 and an IPv6 address list, each paired with a Boolean flag, set and read through
 * plain accessors; either pair stays null until its setter is called.
 */
package com.valdanor.pinduoduo.basekit.http.dns.model;

import android.util.Pair;

import java.util.List;

public class IPListPackage {

    private Pair<List<String>, Boolean> ipv4;
    private Pair<List<String>, Boolean> ipv6;

    public Pair<List<String>, Boolean> getIpv4() {
        return ipv4;
    }

    public Pair<List<String>, Boolean> getIpv6() {
        return ipv6;
    }

    public void setIpv4(Pair<List<String>, Boolean> ipv4) {
        this.ipv4 = ipv4;
    }

    public void setIpv6(Pair<List<String>, Boolean> ipv6) {
        this.ipv6 = ipv6;
    }

    @Override
    public String toString() {
        // Each pair prints through Pair's own toString.
        final StringBuffer sb = new StringBuffer("DomainIPInfo{");
        sb.append(", ipv4=").append(ipv4);
        sb.append(", ipv6=").append(ipv6);
        sb.append('}');
        return sb.toString();
    }

}
