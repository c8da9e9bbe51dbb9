package com.valdanor.pinduoduo.http;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A resolved address that keeps the detail of the lookup that produced it, so the connection's
 * listeners can report where the address came from.
 */
public class DnsSocketAddress extends InetSocketAddress {
    public final DnsDetail dnsDetail;

    public DnsSocketAddress(InetAddress address, int port, DnsDetail dnsDetail) {
        super(address, port);
        this.dnsDetail = dnsDetail;
    }
}
