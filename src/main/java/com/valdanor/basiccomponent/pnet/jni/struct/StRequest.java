/*
 * Describes one request for the network layer as a set of final fields, filled in through the
 * nested Builder. Callers chain Builder setters, then build() passes the builder to the
 * package-private constructor. The constructor copies each field, merges the content type into the
 * headers map, and turns the method and DNS-source enums into their int values. Extra data is an
 * open map from which getRequestDetailModel() pulls one typed entry by the key named in
 * ExtraDataEnum. A second, no-argument constructor fills in defaults and empty maps without going
 * through the Builder.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;

import java.util.ArrayList;
import java.util.HashMap;

public class StRequest {
    final String url;//必须
    /**
     * This is the map object the Builder made, and the constructor may rewrite its content-type
     * entry, so several requests built from one Builder share this map.
     */
    final HashMap<String, ArrayList<String>> headers;//可选
    final byte[] body;//可选
    final String contentType;//必须
    /**
     * Held as the int from TMethodType.value() rather than the enum; GET's value is used when the
     * builder's method was null.
     */
    final int method;//必须
    final int timeout;// 超时，包括decode到server IP/connect/write/read
    final int readTimeToFirstByteTimeout;
    final int readIntervalTimeout;
    final boolean certificatePinning;// 证书校验，默认false
    final HashMap<String, ArrayList<String>> preResolvedIPs;
    /**
     * Int from TDnsType.getValue(); the unknown type's value when no source was given.
     */
    final int preResolvedIPsSource;
    final HashMap<String, ArrayList<String>> backupIPs;
    final boolean disableConnReuse;
    final boolean http3;
    /**
     * Keyed by ExtraDataEnum values; getRequestDetailModel() reads from it.
     */
    final HashMap<String, Object> extraDatas;
    final HashMap<String, String> novaExtraData;

    /**
     * Reached through Builder.build(), reading the Builder's package-private fields directly.
     * Apart from headers, which the Builder already copied, the maps and the body array are kept
     * as the same objects the caller passed. Later changes made through the caller's references
     * therefore show up in this request.
     */
    StRequest(Builder builder) {
        url = builder.url;
        body = builder.body;
        contentType = builder.contentType;
        //already copied in builder
        headers = builder.headers;
        if (headers != null && !TextUtils.isEmpty(contentType)) {
            headers.remove("content-type");
            headers.remove("Content-Type");
            ArrayList<String> list = new ArrayList(1);
            list.add(contentType);
            NullSafeOps.safeHashMapPut(headers, "content-type", list);
        }

        // The Builder already defaults to GET, but method(null) can clear that default, so the
        // fallback is repeated here.
        if (builder.method != null) {
            method = builder.method.value();
        } else {
            method = TMethodType.GET.value();
        }

        timeout = builder.timeout;

        readTimeToFirstByteTimeout = builder.readTimeToFirstByteTimeout;
        readIntervalTimeout = builder.readIntervalTimeout;

        certificatePinning = builder.certificatePinning;
        preResolvedIPs = builder.preResolvedIPs;

        // Same fallback for the DNS source: preResolvedIPsSource(null) yields the unknown type's
        // value.
        if (builder.preResolvedIPsSource != null) {
            preResolvedIPsSource = builder.preResolvedIPsSource.getValue();
        } else {
            preResolvedIPsSource = TDnsType.kDnsType_unknown.getValue();
        }

        backupIPs = builder.backupIPs;
        disableConnReuse = builder.disableConnReuse;
        http3 = builder.http3;
        extraDatas = builder.extraDatas;
        extChannelHost = builder.extChannelHost;
        novaExtraData = builder.novaExtraData;
        extAssumesHttp3Capable = builder.extAssumesHttp3Capable;
        extQuicDisable0Rtt = builder.extQuicDisable0Rtt;
        extDelayStartTimeoutMs = builder.extDelayStartTimeoutMs;
        extNetworkHandle = builder.extNetworkHandle;
        extDefaultNetworkFallback = builder.extDefaultNetworkFallback;
        extSkipCertificateVerify = builder.extSkipCertificateVerify;
        extNovaHttpDnsAllowExpired = builder.extNovaHttpDnsAllowExpired;
    }

    // 扩展信息: quic 0-rtt 开关设置
    final boolean extQuicDisable0Rtt;
    // 扩展信息: 指定 network handle
    final long extNetworkHandle;
    // 扩展信息: 指定 network handle 失败是否回落默认网路
    final boolean extDefaultNetworkFallback;
    // 扩展信息: 指定 跳过证书校验
    final boolean extSkipCertificateVerify;
    // 扩展信息: 延迟建连
    final int extDelayStartTimeoutMs;
    // 扩展信息: 指定 channel host
    final String extChannelHost;
    // 扩展信息: ip 稳定场景使用 h3
    final boolean extAssumesHttp3Capable;
    // 扩展信息: 标记 nova httpdns 开关
    final boolean extNovaHttpDnsAllowExpired;

    /**
     * Returns the map itself rather than a copy, so callers read and change the request's own
     * extra data; it is null when the Builder was never given one.
     */
    public HashMap<String, Object> getExtraDatas() {
        return this.extraDatas;
    }

    /**
     * Names the string keys used in extraDatas; each constant's value() is the key text.
     */
    public enum ExtraDataEnum {
        RequestDetailModel("RequestDetailModel");

        private String value;

        private ExtraDataEnum(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /**
     * Looks up the RequestDetailModel key and casts the entry. It returns null when extraDatas is
     * null or the key is missing. It also returns null when the entry is of another type, because
     * the ClassCastException from the cast is caught and dropped.
     */
    public RequestDetailModel getRequestDetailModel() {
        try {
            if (extraDatas != null) {
                Object rdObj = extraDatas.get(ExtraDataEnum.RequestDetailModel.value());
                if (rdObj != null) {
                    return (RequestDetailModel) rdObj;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Default request: empty url and content type, GET, -1 for all three timeouts, a null body,
     * and extNovaHttpDnsAllowExpired true, as in the Builder. Unlike a built request, its maps and
     * extChannelHost are never null. No content-type header is added, since the content type is
     * empty.
     */
    StRequest() {
        url = "";
        headers = new HashMap<String, ArrayList<String>>();
        body = null;
        contentType = "";
        method = TMethodType.GET.value();
        timeout = -1;
        readTimeToFirstByteTimeout = -1;
        readIntervalTimeout = -1;
        certificatePinning = false;
        preResolvedIPs = new HashMap<String, ArrayList<String>>();
        preResolvedIPsSource = TDnsType.kDnsType_unknown.getValue();
        backupIPs = new HashMap<String, ArrayList<String>>();
        disableConnReuse = false;
        http3 = false;
        extraDatas = new HashMap<String, Object>();
        novaExtraData = new HashMap<String, String>();
        extChannelHost = "";
        extAssumesHttp3Capable = false;
        extQuicDisable0Rtt = false;
        extDelayStartTimeoutMs = 0;
        extNetworkHandle = 0;
        extDefaultNetworkFallback = false;
        extSkipCertificateVerify = false;
        extNovaHttpDnsAllowExpired = true;
    }


    /**
     * Mutable collector for StRequest settings. Each setter except headers() stores its argument
     * unchanged and returns this for chaining, and build() may be called more than once.
     */
    public static class Builder {
        //此处无法设为final
        String url;
        //这里提供byte[]给pnet，如果为null,则代表pnet内部需要额外的方法构造
        byte[] body;
        /**
         * Empty by default, so the constructor's TextUtils.isEmpty check skips the header rewrite
         * when body() was never called.
         */
        String contentType = "";
        HashMap<String, ArrayList<String>> headers;
        TMethodType method = TMethodType.GET;
        /**
         * The three timeouts stay -1 unless set; nothing here checks or converts the number before
         * it reaches the request.
         */
        int timeout = -1;
        int readTimeToFirstByteTimeout = -1;
        int readIntervalTimeout = -1;
        boolean certificatePinning = false;
        HashMap<String, ArrayList<String>> preResolvedIPs;
        //for get local dns result
        TDnsType preResolvedIPsSource = TDnsType.kDnsType_unknown;
        HashMap<String, ArrayList<String>> backupIPs;
        boolean disableConnReuse = false;
        boolean http3 = false;
        HashMap<String, Object> extraDatas;
        HashMap<String, String> novaExtraData;

        boolean extQuicDisable0Rtt = false;
        long extNetworkHandle = 0;
        boolean extDefaultNetworkFallback = false;
        boolean extSkipCertificateVerify = false;
        int extDelayStartTimeoutMs = 0;
        /**
         * Null by default, unlike the empty string the no-argument StRequest constructor uses.
         */
        String extChannelHost;
        boolean extAssumesHttp3Capable = false;
        boolean extNovaHttpDnsAllowExpired = true;

        public Builder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * @param contentType must not null;
         */
        public Builder body(byte[] body, String contentType) {
            // A null body is accepted. The content type is stored either way and, when non-empty,
            // drives the header rewrite in the constructor.
            this.body = body;
            this.contentType = contentType;
            return this;
        }

        public Builder method(TMethodType method) {
            this.method = method;
            return this;
        }

        /***
         * 设置 header, 此处需要注意
         * net framework 可能会修改 content-type content-length 等字段，此处不建议外部主动设置这些字段
         * 建议使用 body 时，通过 content-type 字段设置
         * 不使用 body 时，通过 extraData(StRequest.ExtraDataEnum.RequestDetailModel ,requestDetailModel) serializeBodyIfNeed 设置
         * requestDetailModel.contentType requestDetailModel.setParamMap requestDetailModel.setParamJson
         * */
        public Builder headers(final HashMap<String, ArrayList<String>> headers) {
            // A null argument leaves any earlier headers in place rather than clearing them. The
            // copy is shallow: the map is new, so the constructor's removals leave the caller's
            // map alone, but the ArrayList values are still the caller's lists.
            if (headers != null) {
                this.headers = new HashMap<String, ArrayList<String>>(headers);
            }
            return this;
        }

        /**
         * Stored as given, like the other map setters below; only headers() copies its input.
         */
        public Builder backupIPs(HashMap<String, ArrayList<String>> backupIPs) {
            this.backupIPs = backupIPs;
            return this;
        }


        public Builder readTimeToFirstByteTimeout(int readTimeToFirstByteTimeout) {
            this.readTimeToFirstByteTimeout = readTimeToFirstByteTimeout;
            return this;
        }

        public Builder readIntervalTimeout(int readIntervalTimeout) {
            this.readIntervalTimeout = readIntervalTimeout;
            return this;
        }

        public Builder certificatePinning(boolean certificatePinning) {
            this.certificatePinning = certificatePinning;
            return this;
        }

        public Builder extraData(HashMap<String, Object> extra) {
            this.extraDatas = extra;
            return this;
        }

        public Builder novaExtraData(HashMap<String, String> extra) {
            this.novaExtraData = extra;
            return this;
        }


        public Builder preResolvedIPs(HashMap<String, ArrayList<String>> preResolvedIPs) {
            this.preResolvedIPs = preResolvedIPs;
            return this;
        }

        public Builder preResolvedIPsSource(TDnsType dnsType) {
            this.preResolvedIPsSource = dnsType;
            return this;
        }

        public Builder disableConnReuse(boolean disableConnReuse) {
            this.disableConnReuse = disableConnReuse;
            return this;
        }

        public Builder http3(boolean http3) {
            this.http3 = http3;
            return this;
        }

        public Builder extChannelHost(String host) {
            this.extChannelHost = host;
            return this;
        }

        public Builder extAssumesHttp3Capable(boolean extAssumesHttp3Capable) {
            this.extAssumesHttp3Capable = extAssumesHttp3Capable;
            return this;
        }

        public Builder extQuicDisable0Rtt(boolean extQuicDisable0Rtt) {
            this.extQuicDisable0Rtt = extQuicDisable0Rtt;
            return this;
        }


        public Builder extNetworkHandle(long extNetworkHandle) {
            this.extNetworkHandle = extNetworkHandle;
            return this;
        }

        public Builder extDefaultNetworkFallback(boolean extDefaultNetworkFallback) {
            this.extDefaultNetworkFallback = extDefaultNetworkFallback;
            return this;
        }

        public Builder extSkipCertificateVerify(boolean extSkipCertificateVerify) {
            this.extSkipCertificateVerify = extSkipCertificateVerify;
            return this;
        }

        public Builder extDelayStartTimeoutMs(int extDelayStartTimeoutMs) {
            this.extDelayStartTimeoutMs = extDelayStartTimeoutMs;
            return this;
        }

        public Builder extNovaHttpDnsAllowExpired(boolean extNovaHttpDnsAllowExpired) {
            this.extNovaHttpDnsAllowExpired = extNovaHttpDnsAllowExpired;
            return this;
        }

        /**
         * Each call creates a new StRequest from the current builder state. The headers map is
         * handed over rather than copied again, so requests from the same builder share it.
         */
        public StRequest build() {
            return new StRequest(this);
        }

    }

    /**
     * Prints only url, headers, method as its int, timeout, certificatePinning and extraDatas; the
     * body and the other settings are left out.
     */
    @Override
    public String toString() {
        StringBuffer ret = new StringBuffer();
        ret.append("StRequest{");
        ret.append("url='").append(url).append('\'');
        ret.append(", headers=").append(headers);
        ret.append(", method=").append(method);
        ret.append(", timeout=").append(timeout);
        ret.append(", certificatePinning=").append(certificatePinning);
        ret.append(", extraDatas=").append(extraDatas);
        ret.append('}');
        return ret.toString();
    }
}
