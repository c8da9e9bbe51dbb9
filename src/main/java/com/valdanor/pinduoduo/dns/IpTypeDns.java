package com.valdanor.pinduoduo.dns;

import android.util.Pair;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Dns;

/**
 * A resolver that also tells how it found the addresses of a call's host.
 */
public interface IpTypeDns extends Dns {

    Pair<IpTypeInfo, List<InetAddress>> lookupWithIpType(String host, Call call) throws UnknownHostException;
}
