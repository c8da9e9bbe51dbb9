/*
 * Plain mutable record of one network request's details: method, URL, resolved address and port,
 * proxy use, connection and TLS reuse, and network type and foreground state at start and end. It
 * also carries per-stage costs and send and receive sizes, split into header and body. Every field
 * is public and there are no setters, so whoever holds an item fills and reads it directly.
 * toString is the only behaviour, writing out every field in declaration order.
 */
package com.valdanor.pinduoduo.pent;

import java.util.HashMap;

public class PnetDetailModelItem {
  public String method = null;
  public String url = null;
  public String cname = null;
  public String ip = null;
  public int port = 0;
  public int dnsType = 0;
  public int err = 0;
  public boolean startForeground = false;
  public boolean endForeground = false;
  /**
   * Fields without initializers still start at Java defaults of 0, false or null, exactly like the
   * explicitly zeroed ones, so a zero cannot tell an unfilled stage from one measured as zero.
   */
  public int startNettype;
  public int endNettype;
  public boolean isChunked;
  public String httpVersion;
  public boolean isReuseConn;
  public boolean isReuseTls;
  public boolean isUseProxy;
  public String proxyType;
  public String proxyHost;
  public int proxyPort;
  public long dnsCost;
  public long tcpCost;
  public long tlsCost;
  public long connCost;
  public long packCost;
  public long sendCost;
  public long sendHeaderCost = 0;
  public long sendBodyCost = 0;
  public long sendSize;
  public long sendHeaderSize = 0;
  public long sendBodySize = 0;
  public long transferCost;
  public long recvCost;
  public long recvHeaderCost = 0;
  public long recvBodyCost = 0;
  public long recvSize;
  public long recvHeaderSize = 0;
  public long recvBodySize = 0;
  public long unpackCost;
  public long connTotal;
  public long client2conn;
  public long conn2client;
  /**
   * Each item gets its own empty maps, so entries can be put without a null check; extra holds
   * string pairs and values holds long numbers.
   */
  public HashMap<String, String> extra = new HashMap<>();
  public HashMap<String, Long> values = new HashMap<>();

  @Override
  public String toString() {
    // String fields are wrapped in single quotes, so an unset one prints as url='null'; the maps
    // print through HashMap.toString, e.g. extra={a=b}, with entries in hash order rather than
    // insertion order.
    return "PnetDetailModelItem{" +
        "method='" + method + '\'' +
        ", url='" + url + '\'' +
        ", cname='" + cname + '\'' +
        ", ip='" + ip + '\'' +
        ", port=" + port +
        ", dnsType=" + dnsType +
        ", err=" + err +
        ", startForeground=" + startForeground +
        ", endForeground=" + endForeground +
        ", startNettype=" + startNettype +
        ", endNettype=" + endNettype +
        ", isChunked=" + isChunked +
        ", httpVersion='" + httpVersion + '\'' +
        ", isReuseConn=" + isReuseConn +
        ", isReuseTls=" + isReuseTls +
        ", isUseProxy=" + isUseProxy +
        ", proxyType='" + proxyType + '\'' +
        ", proxyHost='" + proxyHost + '\'' +
        ", proxyPort=" + proxyPort +
        ", dnsCost=" + dnsCost +
        ", tcpCost=" + tcpCost +
        ", tlsCost=" + tlsCost +
        ", connCost=" + connCost +
        ", packCost=" + packCost +
        ", sendCost=" + sendCost +
        ", sendHeaderCost=" + sendHeaderCost +
        ", sendBodyCost=" + sendBodyCost +
        ", sendSize=" + sendSize +
        ", sendHeaderSize=" + sendHeaderSize +
        ", sendBodySize=" + sendBodySize +
        ", transferCost=" + transferCost +
        ", recvCost=" + recvCost +
        ", recvHeaderCost=" + recvHeaderCost +
        ", recvBodyCost=" + recvBodyCost +
        ", recvSize=" + recvSize +
        ", recvHeaderSize=" + recvHeaderSize +
        ", recvBodySize=" + recvBodySize +
        ", unpackCost=" + unpackCost +
        ", connTotal=" + connTotal +
        ", client2conn=" + client2conn +
        ", conn2client=" + conn2client +
        ", extra=" + extra +
        ", values=" + values +
        '}';
  }
}
