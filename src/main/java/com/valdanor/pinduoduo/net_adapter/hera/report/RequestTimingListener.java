/*
 * Feeds OkHttp call events into two optional per-call records fetched through RequestDetailUtils:
 * a RetryDetailModel and an ExpDetailModel.OkhttpItemModel. Each handler calls the superclass,
 * then fetches and null-checks each record separately, so one record, both or neither may be
 * filled for a given call. Most handlers only stamp SystemClock.elapsedRealtime() into a phase
 * field. The connect handlers also capture the peer IP, whether it is IPv6 and, for
 * DnsSocketAddress peers, the DNS detail, and the body-end handlers store byte counts.
 * connectionAcquired fills only the OkhttpItemModel's address fields.
 */
package com.valdanor.pinduoduo.net_adapter.hera.report;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.quickcall.util.RequestDetailUtils;
import com.valdanor.pinduoduo.http.DnsDetail;
import com.valdanor.pinduoduo.http.DnsSocketAddress;
import com.valdanor.pinduoduo.net_base.hera.util.IpUtils;
import com.valdanor.pinduoduo.net_base.hera.model.ExpDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel.RetryDetailModel;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class RequestTimingListener extends EventListener {
    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        // Neither DNS handler fires for a call that reuses a pooled connection, so both DNS stamps
        // then keep whatever the record already held.
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.dnsStartTime = SystemClock.elapsedRealtime();
        }
        ExpDetailModel.OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.dnsStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.dnsEndTime = SystemClock.elapsedRealtime();
        }
        ExpDetailModel.OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.dnsEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        // Fires once per route attempt, so after a failed route this holds the latest attempt's
        // start in both records.
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.connectStartTs = SystemClock.elapsedRealtime();
        }
        ExpDetailModel.OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.connectStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        // Secure-connect events occur only for TLS connections, so a plain HTTP call leaves these
        // stamps at their prior values.
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.secureConnectStartTs = SystemClock.elapsedRealtime();
        }
        ExpDetailModel.OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.secureConnectStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.secureConnectEndTs = SystemClock.elapsedRealtime();
        }
        ExpDetailModel.OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.secureConnectEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        // ip stays "" and isIpv6 false when the address is unresolved, since getAddress then
        // returns null, and the records then get vip "" and ipv6 "0". A null inetSocketAddress
        // skips the address fields entirely.
        String ip = "";
        boolean isIpv6 = false;
        if (inetSocketAddress != null) {
            InetAddress address = inetSocketAddress.getAddress();
            if (address != null) {
                // The host address is read once through SensitiveApiGuard, so both records receive
                // the same text and the same IPv6 verdict.
                ip = SensitiveApiGuard.getHostAddress(address);
                isIpv6 = IpUtils.isIpv6(ip);
            }
        }
        if (retryDetail != null) {
            retryDetail.connectEndTs = SystemClock.elapsedRealtime();
            if(inetSocketAddress != null){
                // Only a DnsSocketAddress carries DnsDetail; String.valueOf stores ipType as text,
                // and the unique mark is copied as is. Other address types are logged and leave
                // any earlier ip-type fields unchanged, while vip and ipv6 are still written.
                if(inetSocketAddress instanceof DnsSocketAddress){
                    DnsDetail dnsDetail = ((DnsSocketAddress) inetSocketAddress).dnsDetail;
                    if(dnsDetail != null){
                        retryDetail.tfSLIptype = String.valueOf(dnsDetail.ipType);
                        retryDetail.afSLIptypeUniqueId = dnsDetail.ipTypeUniqueMark;
                    }
                }else {
                    // The warning is issued once per record, so a single event with both records
                    // present and a plain address logs it twice.
                    Logger.w("BaseEventListener","miss PddInetSocketAddress");
                }
                retryDetail.tfSLVip = ip;
                // IPv6 is kept as the string "1" or "0", not as a boolean.
                retryDetail.tfSLIpv6 = isIpv6 ? "1" : "0";
            }
        }
        ExpDetailModel.OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        // Same rules as for the retry record, written into the OkhttpItemModel's own field names.
        if (okhttpItemModel != null) {
            okhttpItemModel.connectEndTs = SystemClock.elapsedRealtime();
            if(inetSocketAddress != null){
                if(inetSocketAddress instanceof DnsSocketAddress){
                    DnsDetail dnsDetail = ((DnsSocketAddress) inetSocketAddress).dnsDetail;
                    if(dnsDetail != null){
                        okhttpItemModel.ipType = String.valueOf(dnsDetail.ipType);
                        okhttpItemModel.ipTypeUniqueId = dnsDetail.ipTypeUniqueMark;
                    }
                }else {
                    Logger.w("BaseEventListener","miss PddInetSocketAddress");
                }
                okhttpItemModel.vip = ip;
                okhttpItemModel.ipv6 = isIpv6 ? "1" : "0";
            }
        }
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException iOException) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, iOException);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        String ip = "";
        boolean isIpv6 = false;
        if (inetSocketAddress != null) {
            InetAddress address = inetSocketAddress.getAddress();
            if (address != null) {
                ip = SensitiveApiGuard.getHostAddress(address);
                isIpv6 = IpUtils.isIpv6(ip);
            }
        }

        if (retryDetail != null) {
            // Mirrors connectEnd but stamps the failure time. The address recorded is the one
            // whose connect failed, so a later successful route's connectEnd overwrites these
            // fields.
            retryDetail.connectFailTs = SystemClock.elapsedRealtime();
            if(inetSocketAddress != null){
                if(inetSocketAddress instanceof DnsSocketAddress){
                    DnsDetail dnsDetail = ((DnsSocketAddress) inetSocketAddress).dnsDetail;
                    if(dnsDetail != null){
                        retryDetail.tfSLIptype = String.valueOf(dnsDetail.ipType);
                        retryDetail.afSLIptypeUniqueId = dnsDetail.ipTypeUniqueMark;
                    }
                }else {
                    Logger.w("BaseEventListener","miss PddInetSocketAddress");
                }
                retryDetail.tfSLVip = ip;
                retryDetail.tfSLIpv6 = isIpv6 ? "1" : "0";
            }
        }
        ExpDetailModel.OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.connectFailTs = SystemClock.elapsedRealtime();
            if(inetSocketAddress != null){
                if(inetSocketAddress instanceof DnsSocketAddress){
                    DnsDetail dnsDetail = ((DnsSocketAddress) inetSocketAddress).dnsDetail;
                    if(dnsDetail != null){
                        okhttpItemModel.ipType = String.valueOf(dnsDetail.ipType);
                        okhttpItemModel.ipTypeUniqueId = dnsDetail.ipTypeUniqueMark;
                    }
                }else {
                    Logger.w("BaseEventListener","miss PddInetSocketAddress");
                }
                okhttpItemModel.vip = ip;
                okhttpItemModel.ipv6 = isIpv6 ? "1" : "0";
            }
        }
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);
        // Any Throwable raised while inspecting the connection is caught and logged, so it does
        // not escape into the call.
        try {
            ExpDetailModel.OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
            // Covers calls that reuse a pooled connection, where OkHttp fires no connect events,
            // by taking the peer from the connection's route. Only the OkhttpItemModel is updated,
            // and unlike connectEnd a plain address is not logged as a warning.
            if (okhttpItemModel != null && connection != null && connection.route()!= null && connection.route().socketAddress() !=null) {
                InetSocketAddress inetSocketAddress = connection.route().socketAddress();
                if (inetSocketAddress != null) {
                    Logger.i("BaseEventListener","ConnectionInfo：%s", connection.toString());
                    if(inetSocketAddress instanceof DnsSocketAddress){
                        DnsDetail dnsDetail = ((DnsSocketAddress) inetSocketAddress).dnsDetail;
                        if(dnsDetail != null){
                            okhttpItemModel.ipType = String.valueOf(dnsDetail.ipType);
                            okhttpItemModel.ipTypeUniqueId = dnsDetail.ipTypeUniqueMark;
                        }
                    }
                    // vip and ipv6 are set only when the address is resolved; otherwise values
                    // from an earlier connectEnd stay.
                    InetAddress address = inetSocketAddress.getAddress();
                    if (address != null) {
                        okhttpItemModel.vip = SensitiveApiGuard.getHostAddress(address);
                        okhttpItemModel.ipv6 = IpUtils.isIpv6(okhttpItemModel.vip) ? "1" : "0";
                    }
                }
            }
        } catch (Throwable t) {
            Logger.e("BaseEventListener", "connectionAcquired:" + NullSafeOps.safeThrowableMessage(t));
        }
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        // Each event overwrites the previous stamp, so when a call produces several responses the
        // fields hold the times of the last one.
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.responseHeadersStartTs = SystemClock.elapsedRealtime();
        }
        ExpDetailModel.OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.responseHeadersStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.responseHeadersEndTs = SystemClock.elapsedRealtime();
            // The flag is set on every headers event, so the last response decides it: a 302 sets
            // isRetryFromMain true, and a following 200 on the same record resets it to false.
            if (response != null) {
                // a 3xx status code
                retryDetail.isRetryFromMain = response.code() >= 300 && response.code() < 400;
            }
        }
        ExpDetailModel.OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        // The OkhttpItemModel records no status information here; only the retry record gets the
        // 3xx flag.
        if (okhttpItemModel != null) {
            okhttpItemModel.responseHeadersEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.responseBodyStartTs = SystemClock.elapsedRealtime();
        }
        ExpDetailModel.OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.responseBodyStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.responseBodyEndTs = SystemClock.elapsedRealtime();
            // byteCount is the body size OkHttp reports as read; both records store it next to the
            // end stamp under different names.
            retryDetail.vSLRecvsize = byteCount;
        }
        ExpDetailModel.OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.responseBodyEndTs = SystemClock.elapsedRealtime();
            okhttpItemModel.receivedBytes = byteCount;
        }
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.requestHeadersStartTs = SystemClock.elapsedRealtime();
        }
        ExpDetailModel.OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.requestHeadersStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.requestHeadersEndTs = SystemClock.elapsedRealtime();
        }
        ExpDetailModel.OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.requestHeadersEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.requestBodyStartTs = SystemClock.elapsedRealtime();
        }
        ExpDetailModel.OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.requestBodyStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.requestBodyEndTs = SystemClock.elapsedRealtime();
            // The sent body size goes into vSLSendsize and sentBytes; a request without a body
            // fires no body events and leaves both untouched.
            retryDetail.vSLSendsize = byteCount;
        }
        ExpDetailModel.OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.requestBodyEndTs = SystemClock.elapsedRealtime();
            okhttpItemModel.sentBytes = byteCount;
        }
    }
}
