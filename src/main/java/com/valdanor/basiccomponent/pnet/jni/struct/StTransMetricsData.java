/*
 * Holds the measurements for one transfer attempt: endpoints, outcome, connection reuse and proxy
 * facts, per-phase costs and sizes, and two open maps. All fields are public with plain defaults,
 * and nothing in the class sets or derives them, so every value comes from whoever fills the
 * object. toString is its only method.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

import java.util.HashMap;

/**
 * StTransMetricsData - 传输度量数据结构
 * 封装单个网络传输的详细性能度量数据，包括网络、协议、耗时等信息
 */
public class StTransMetricsData {
    // 请求
    public String method = null;                    // 请求方法（如GET、POST等）
    public String url = null;                       // 请求URL地址
    public String cname = null;                     // 请求域名或IP
    public String ip = null;                        // 请求IP
    public int port = 0;                            // 请求端口
    public String localIp = null;                      // 请求中本地IP
    public int localPort = 0;                      // 请求中本地端口
    public int dnsType = 0;                         // dns类型

    // 结果
    public int err = 0;                             // 错误码
    public boolean hasSend = false;                 // 数据是否完全发送
    public boolean startForeground =  false;        // 开始时是否前台
    public boolean endForeground = false;           // 结束时是否前台
    /**
     * Network types are held as ints rather than TNetType, so the default is kNetTypeUnknown's
     * value -1. A 0 here would be TNetType's no-network value instead.
     */
    public int startNettype = TNetType.kNetTypeUnknown.value(); // 开始时网络类型
    public int endNettype = TNetType.kNetTypeUnknown.value();   // 结束时网络类型
    public boolean isChunked = false;               // 是否分片传输
    public String httpVersion = null;               // http版本

    // 连接
    public boolean isReuseConn = false;             // 是否复用conn
    public boolean isReuseTls = false;              // 是否复用tls
    public boolean isUseProxy = false;              // 是否使用代理
    /**
     * The proxy fields stay null or 0 unless a proxy is recorded. proxyType is a String, not a
     * TProxyType value.
     */
    public String proxyType = null;                 // 代理类型
    public String proxyHost = null;                 // 代理Host
    public int proxyPort = 0;                       // 代理Port

    // 耗时
    public long dnsCost = 0;                        // Dns耗时 ms
    public long tcpCost = 0;                        // Tcp耗时 ms
    public long tlsCost = 0;                        // Tls耗时 ms
    /**
     * Nothing in this class derives connCost from tcpCost and tlsCost; each is stored separately.
     * A record with tcpCost 30 and tlsCost 45 shows connCost 75 only if the filler sets it.
     */
    public long connCost = 0;                       // 连接耗时(tcp + tls) ms
    public long packCost = 0;                       // 封包耗时 ms

    /**
     * The send and receive groups each split into a total, a header part and a body part. The
     * totals include buffering and are stored independently, so header plus body is not forced to
     * equal the total.
     */
    public long sendCost = 0;         // 请求发送(包括buffer)耗时 ms;
    public long sendHeaderCost = 0;   // 头部发送耗时 ms
    public long sendBodyCost = 0;     // 包体发送耗时 ms

    public long sendSize = 0;         // 请求发送(包括buffer)大小 bytes;
    public long sendHeaderSize = 0;   // 头部发送大小 bytes
    public long sendBodySize = 0;     // 包体发送大小 bytes

    public long transferCost = 0;                   // 传输(从发出第一个字节到收到第一个字节，包括buffer)耗时 ms

    public long recvCost = 0;         // 请求接收(包括buffer)耗时 ms;
    public long recvHeaderCost = 0;   // 响应头部接收耗时 ms
    public long recvBodyCost = 0;     // 响应包体接收耗时 ms

    public long recvSize = 0;         // 请求接收(包括buffer)大小 bytes;
    public long recvHeaderSize = 0;   // 响应头部接收大小 bytes
    public long recvBodySize = 0;     // 响应包体接收大小 bytes

    public long unpackCost = 0;                     // 解包耗时 ms
    public long connTotal = 0;                      // 当host进行复用时, 某个conn被复用的总数
    public long client2conn = 0;                    // client通知conn
    public long conn2client = 0;                    // conn通知client

    // 其他
    public String tryH3Result = "";            // h3探测结果
    public boolean boundNetworkSuccess = false;     // 网络绑定成功还是失败

    // 扩展
    public HashMap<String, String> extra = null;              // 额外的度量数据，字符串类型，单个传输
    public HashMap<String, Long> values = null;               // 数值类型的度量数据，做一些数值统计，比如累加、平均、最大、最小等

    /**
     * 转换为字符串
     * @return 字符串
     */
    @Override
    public String toString() {
        // Appends every field in declaration order. String fields are quoted except localIp and
        // tryH3Result, and a null string appears as the text null.
        StringBuffer buffer = new StringBuffer();
        buffer.append("StTransMetricsData{");
        buffer.append("method='").append(method).append('\'');
        buffer.append(", url='").append(url).append('\'');
        buffer.append(", cname='").append(cname).append('\'');
        buffer.append(", ip='").append(ip).append('\'');
        buffer.append(", port=").append(port);
        buffer.append(", localIp=").append(localIp);
        buffer.append(", localPort=").append(localPort);
        buffer.append(", dnsType=").append(dnsType);
        buffer.append(", err=").append(err);
        buffer.append(", hasSend=").append(hasSend);
        buffer.append(", startForeground=").append(startForeground);
        buffer.append(", endForeground=").append(endForeground);
        buffer.append(", startNettype=").append(startNettype);
        buffer.append(", endNettype=").append(endNettype);
        buffer.append(", isChunked=").append(isChunked);
        buffer.append(", httpVersion='").append(httpVersion).append('\'');
        buffer.append(", isReuseConn=").append(isReuseConn);
        buffer.append(", isReuseTls=").append(isReuseTls);
        buffer.append(", isUseProxy=").append(isUseProxy);
        buffer.append(", proxyType='").append(proxyType).append('\'');
        buffer.append(", proxyHost='").append(proxyHost).append('\'');
        buffer.append(", proxyPort=").append(proxyPort);
        buffer.append(", dnsCost=").append(dnsCost);
        buffer.append(", tcpCost=").append(tcpCost);
        buffer.append(", tlsCost=").append(tlsCost);
        buffer.append(", connCost=").append(connCost);
        buffer.append(", packCost=").append(packCost);
        buffer.append(", sendCost=").append(sendCost);
        buffer.append(", sendHeaderCost=").append(sendHeaderCost);
        buffer.append(", sendBodyCost=").append(sendBodyCost);
        buffer.append(", sendSize=").append(sendSize);
        buffer.append(", sendHeaderSize=").append(sendHeaderSize);
        buffer.append(", sendBodySize=").append(sendBodySize);
        buffer.append(", transferCost=").append(transferCost);
        buffer.append(", recvCost=").append(recvCost);
        buffer.append(", recvHeaderCost=").append(recvHeaderCost);
        buffer.append(", recvBodyCost=").append(recvBodyCost);
        buffer.append(", recvSize=").append(recvSize);
        buffer.append(", recvHeaderSize=").append(recvHeaderSize);
        buffer.append(", recvBodySize=").append(recvBodySize);
        buffer.append(", unpackCost=").append(unpackCost);
        buffer.append(", connTotal=").append(connTotal);
        buffer.append(", client2conn=").append(client2conn);
        buffer.append(", conn2client=").append(conn2client);
        buffer.append(", tryH3Result=").append(tryH3Result);
        buffer.append(", boundNetworkSuccess=").append(boundNetworkSuccess);
        buffer.append(", extra=").append(extra);
        buffer.append(", values=").append(values);
        buffer.append('}');
        return buffer.toString();
    }
}
