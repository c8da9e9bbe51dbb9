/*
 * Abstracts host-name lookup: a host string goes in, and a list of its addresses comes out or
 * UnknownHostException is thrown.
 */
package com.valdanor.basiccomponent.iris.env;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public interface DnsResolver2 {

    List<InetAddress> resolve(String host) throws UnknownHostException;
}
