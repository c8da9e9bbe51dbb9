/*
 * Holds one transfer of a network request: its endpoint (method, url, cname, ip, port), foreground
 * state and network type at start and end, connection reuse and proxy details, per-phase costs and
 * sizes for sending and receiving, connection totals, and free-form string and numeric maps. The
 * class only stores values that other code sets; it derives nothing from them and holds no logic
 * beyond building a text dump.
 */
package com.valdanor.pinduoduo.net_base.hera.model.pnet;

import java.util.HashMap;

public class PnetDetailModelItem {

    /**
     * method, url, cname and ip start as null, while localIp starts as an empty string.
     */
    public String method = null;
    public String url = null;
    public String cname = null;
    public String ip = null;
    public String localIp = "";
    /**
     * port, dnsType and err default to 0, so a 0 here cannot be told apart from a field that was
     * never set.
     */
    public int port = 0;
    public int dnsType = 0;
    public int err = 0;
    /**
     * Start and end variants are kept as separate fields; the class never compares them or derives
     * one from the other.
     */
    public boolean startForeground = false;
    public boolean endForeground = false;
    public int startNettype;
    public int endNettype;

    /**
     * Fields without initializers take Java defaults: false, 0 or null.
     */
    public boolean isChunked;
    public String httpVersion;

    /**
     * Reuse and proxy fields are independent values; proxyHost and proxyPort can be set whatever
     * isUseProxy holds, as nothing here checks them together.
     */
    public boolean isReuseConn;
    public boolean isReuseTls;
    public boolean isUseProxy;
    public String proxyType;
    public String proxyHost;
    public int proxyPort;

    /**
     * Phase costs are raw longs with no unit fixed in this class; connCost is not computed here
     * from dnsCost, tcpCost and tlsCost, so each must be set on its own.
     */
    public long dnsCost;
    public long tcpCost;
    public long tlsCost;
    public long connCost;
    public long packCost;

    /**
     * 发送总耗时
     */
    public long sendCost;
    /**
     * 发送 header 耗时
     */
    public long sendHeaderCost = 0;
    /**
     * 发送 body 耗时
     */
    public long sendBodyCost = 0;

    /**
     * 发送总大小
     */
    public long sendSize;

    /**
     * Header and body sizes default to 0 and are independent of sendSize; the class never sums
     * them.
     */
    public long sendHeaderSize = 0;

    public long sendBodySize = 0;

    public long transferCost;

    /**
     * 接收总耗时
     */
    public long recvCost;
    /**
     * 接收 header 耗时
     */
    public long recvHeaderCost = 0;
    /**
     * 接收 body 耗时
     */
    public long recvBodyCost = 0;
    /**
     * 接收总大小
     */
    public long recvSize;

    public long recvHeaderSize = 0;

    public long recvBodySize = 0;
    public long unpackCost;

    /**
     * connTotal, client2conn and conn2client are stored and printed exactly as given, with no
     * relation enforced between them.
     */
    public long connTotal;
    public long client2conn;
    public long conn2client;

    /**
     * 是否实际使用了 DualNetworkEnhance 特性
     */
    public boolean realUseDualNetworkEnhance;

    /**
     * Per-transfer extras, separate from the maps with the same names on the enclosing model; both
     * are printed through HashMap.toString.
     */
    public HashMap<String, String> extra = new HashMap<>();
    public HashMap<String, Long> values = new HashMap<>();

    /**
     * Builds a single-line dump in which strings are wrapped in single quotes, so an unset one
     * prints as 'null'; realUseDualNetworkEnhance is not included.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("PnetDetailModelItem{");
        sb.append("method='").append(method).append('\'');
        sb.append(", url='").append(url).append('\'');
        sb.append(", cname='").append(cname).append('\'');
        sb.append(", ip='").append(ip).append('\'');
        sb.append(", localIp='").append(localIp).append('\'');
        sb.append(", port=").append(port);
        sb.append(", dnsType=").append(dnsType);
        sb.append(", err=").append(err);
        sb.append(", startForeground=").append(startForeground);
        sb.append(", endForeground=").append(endForeground);
        sb.append(", startNettype=").append(startNettype);
        sb.append(", endNettype=").append(endNettype);
        sb.append(", isChunked=").append(isChunked);
        sb.append(", httpVersion='").append(httpVersion).append('\'');
        sb.append(", isReuseConn=").append(isReuseConn);
        sb.append(", isReuseTls=").append(isReuseTls);
        sb.append(", isUseProxy=").append(isUseProxy);
        sb.append(", proxyType='").append(proxyType).append('\'');
        sb.append(", proxyHost='").append(proxyHost).append('\'');
        sb.append(", proxyPort=").append(proxyPort);
        sb.append(", dnsCost=").append(dnsCost);
        sb.append(", tcpCost=").append(tcpCost);
        sb.append(", tlsCost=").append(tlsCost);
        sb.append(", connCost=").append(connCost);
        sb.append(", packCost=").append(packCost);
        sb.append(", sendCost=").append(sendCost);
        sb.append(", sendHeaderCost=").append(sendHeaderCost);
        sb.append(", sendBodyCost=").append(sendBodyCost);
        sb.append(", sendSize=").append(sendSize);
        sb.append(", sendHeaderSize=").append(sendHeaderSize);
        sb.append(", sendBodySize=").append(sendBodySize);
        sb.append(", transferCost=").append(transferCost);
        sb.append(", recvCost=").append(recvCost);
        sb.append(", recvHeaderCost=").append(recvHeaderCost);
        sb.append(", recvBodyCost=").append(recvBodyCost);
        sb.append(", recvSize=").append(recvSize);
        sb.append(", recvHeaderSize=").append(recvHeaderSize);
        sb.append(", recvBodySize=").append(recvBodySize);
        sb.append(", unpackCost=").append(unpackCost);
        sb.append(", connTotal=").append(connTotal);
        sb.append(", client2conn=").append(client2conn);
        sb.append(", conn2client=").append(conn2client);
        sb.append(", extra=").append(extra);
        sb.append(", values=").append(values);
        sb.append('}');
        return sb.toString();
    }
}
