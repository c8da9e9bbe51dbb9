/*
 * OkHttp event listener that stamps each phase of a call onto the RetryDetailModel that
 * RequestDetailUtils attaches to the Call. Timestamps come from SystemClock.elapsedRealtime, which
 * is monotonic and keeps counting through deep sleep, so differences between fields are safe
 * durations. Every override calls super first and then looks up the retry detail. When there is no
 * detail, the timestamps are skipped but any logging still happens. Only callStart, dnsStart,
 * dnsEnd, connectStart, connectEnd and callEnd are logged, each with its trace id; the other
 * events only stamp.
 */
package com.valdanor.station.appinit.startup;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.quickcall.util.RequestDetailUtils;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel.RetryDetailModel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Handshake;

public class StationEventListener extends EventListener {

    /**
     * parseTime measures how long the retry-detail lookup took in wall-clock milliseconds, and
     * that duration is what the log reports; the trace id is logged as an empty string when the
     * call has no detail.
     */
    private void logCallEvent(String event, Call call) {
        long parseTime = System.currentTimeMillis();
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        Logger.i("StationEventListener", "TraceId:" + (retryDetail == null ? "" : retryDetail.traceId) +
                ", name:" + event +
                ", parse time:" + (System.currentTimeMillis() - parseTime));
    }
    @Override
    public void callStart(Call call) {
        super.callStart(call);
        logCallEvent("callStart", call);
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);

        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            // DNS timestamps use fields named with "Time", while the connection and transfer
            // phases use fields ending in "Ts".
            retryDetail.dnsStartTime = SystemClock.elapsedRealtime();
        }
        logCallEvent("dnsStart", call);
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);

        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.dnsEndTime = SystemClock.elapsedRealtime();
        }
        logCallEvent("dnsEnd", call);
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        // OkHttp can attempt several routes for one call, firing connectStart for each, so the
        // field ends up holding the last attempt's start time.
        super.connectStart(call, inetSocketAddress, proxy);

        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.connectStartTs = SystemClock.elapsedRealtime();
        }
        logCallEvent("connectStart", call);
    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.secureConnectStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.secureConnectEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);

        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.connectEndTs = SystemClock.elapsedRealtime();
        }
        logCallEvent("connectEnd", call);

    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);

        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.connectFailTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.responseHeadersStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.responseHeadersEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.responseBodyStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.responseBodyEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        logCallEvent("callEnd", call);
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.requestHeadersStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.requestHeadersEndTs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Request-body events fire only when the request has a body, so for a bodiless GET the body
     * fields remain unset.
     */
    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.requestBodyStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        RetryDetailModel retryDetail = RequestDetailUtils.getRetryDetail(call);
        if (retryDetail != null) {
            retryDetail.requestBodyEndTs = SystemClock.elapsedRealtime();
        }
    }
}
