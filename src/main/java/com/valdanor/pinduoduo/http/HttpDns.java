package com.valdanor.pinduoduo.http;

import android.util.Pair;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Dns;

/**
 * A DNS for the HTTP client that also tells where the addresses of a lookup came from
 * ({@link DnsDetail}); the call, when there is one, can carry addresses resolved beforehand.
 */
public interface HttpDns extends Dns {

    Pair<DnsDetail, List<InetAddress>> lookup(String hostname, Call call) throws UnknownHostException;
}
