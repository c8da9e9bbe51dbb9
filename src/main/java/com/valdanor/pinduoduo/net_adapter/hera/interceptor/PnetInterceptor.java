/*
 * Sends OkHttp requests through a native PnetClient when the request is allowed, and otherwise
 * passes them on down the OkHttp chain. intercept checks PnetApiManager, the listener state and
 * the adapter's host check, then has QuickCallBizLogic update a copy of the request before calling
 * sendWithPnet. sendWithPnet turns the request into an StRequest carrying the body, cookies,
 * headers, pre-resolved IPs, backup IPs and timeouts, then blocks on a PnetResponseWaiter. That
 * waiter turns the native callback or a timeout into a PnetResult. One lazily built client and two
 * static flags are shared by every instance, and timing and transfer metrics are written into the
 * call's RequestDetailModel throughout.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import android.net.Network;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.basiccomponent.nova.NovaWrapper;
import com.valdanor.basiccomponent.pnet.PnetClient;
import com.valdanor.basiccomponent.pnet.PnetIOException;
import com.valdanor.basiccomponent.pnet.PnetListenerHolder;
import com.valdanor.basiccomponent.pnet.PnetResponseCallback;
import com.valdanor.basiccomponent.pnet.PnetResponseInfo;
import com.valdanor.basiccomponent.pnet.b.NativeLibState;
import com.valdanor.basiccomponent.pnet.jni.struct.StError;
import com.valdanor.basiccomponent.pnet.jni.struct.StH3DowngradeConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StHttp2Config;
import com.valdanor.basiccomponent.pnet.jni.struct.StQuicConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StRequest;
import com.valdanor.basiccomponent.pnet.jni.struct.StTaskMetricsData;
import com.valdanor.basiccomponent.pnet.jni.struct.StTransMetricsData;
import com.valdanor.basiccomponent.pnet.jni.struct.TDnsType;
import com.valdanor.basiccomponent.pnet.jni.struct.TLogLevel;
import com.valdanor.basiccomponent.pnet.jni.struct.TMethodType;
import com.valdanor.basiccomponent.pnet.jni.struct.TProtocolVersion;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHostByNameFromNovaResult;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.quickcall.biz.QuickCallBizLogic;
import com.valdanor.pinduoduo.arch.quickcall.util.RequestDetailUtils;
import com.valdanor.pinduoduo.basekit.http.dns.IpControlLogic;
import com.valdanor.pinduoduo.net_adapter.AbstractMultiActiveAdapter;
import com.valdanor.pinduoduo.net_adapter.NetAdapterBase;
import com.valdanor.pinduoduo.net_adapter.NoOpNetAdapter;
import com.valdanor.pinduoduo.net_adapter.RequestConfig;
import com.valdanor.pinduoduo.net_adapter.hera.pnet.PnetApiManager;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;
import com.valdanor.pinduoduo.net_base.hera.exception.ErrorCodeException;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.pnet.PnetDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.pnet.PnetDetailModelItem;
import com.valdanor.pinduoduo.net_interface.hera.DualNetworkEnhanceManager;
import com.valdanor.pinduoduo.net_interface.hera.guard.RequestGuardHolder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.RealCall;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * intercept either returns a response built from the native client's callback or returns
 * chain.proceed for the same, possibly re-signed, request. getTargetHost and isCertificatePinned
 * are overridable hooks; here they return an empty host and false.
 */
public class PnetInterceptor implements Interceptor {

    /**
     * Static, so the network handler below is registered at most once per process, however many
     * interceptors exist or threads race on the first send.
     */
    private static final AtomicBoolean callbackRegistered = new AtomicBoolean(false);
    private static final Object clientLock = new Object();
    /**
     * Read without the lock in getPnetClient; volatile makes a client published inside the
     * synchronized block visible to threads that only take the fast path.
     */
    private static volatile PnetClient pnetClient = null;
    /**
     * Flipped on the first allowed request in the process, so QuickCallBizLogic.onReset runs once.
     * It is public, and nothing in this class sets it back to false.
     */
    public static final AtomicBoolean sending = new AtomicBoolean(false);
    private final AbstractMultiActiveAdapter multiActiveAdapter;
    /**
     * Never null after construction, so later calls such as checkUrl, getBackupHosts and
     * createRequestOptions need no null checks.
     */
    private final NetAdapterBase config;

    /**
     * May be null; attachCookies and saveCookies then skip cookie handling entirely.
     */
    private final CookieJar cookieJar;

    /**
     * A null adapter is replaced by a NoOpNetAdapter, so the adapter is always present; a null
     * multiActiveAdapter is kept and simply turns off the multi-active host check in sendWithPnet.
     */
    public PnetInterceptor(CookieJar cookieJar, AbstractMultiActiveAdapter multiActiveAdapter, NetAdapterBase config){
        this.cookieJar = cookieJar;
        this.multiActiveAdapter = multiActiveAdapter;
        if(config == null){
            this.config = new NoOpNetAdapter();
        }else {
            this.config = config;
        }
    }

    /**
     * Uses elapsedRealtime, which is monotonic and ignores wall-clock changes. vpnStartTs pairs
     * with vpnEndTs, which the waiter sets on whichever of callback or timeout finishes first.
     */
    private static void recordStartTime(RequestDetailModel requestDetailModel) {
        if(requestDetailModel != null)
        {
            requestDetailModel.vpnStartTs = SystemClock.elapsedRealtime();
        }
    }

    private static void recordEndTime(RequestDetailModel requestDetailModel){
        if(requestDetailModel != null)
        {
            requestDetailModel.vpnEndTs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Stores either an HTTP status from a response or one of this file's negative codes: -41801
     * for the await timeout, -41802 for an empty response and -41803 for an error callback with no
     * error object.
     */
    private static void setErrorCode(RequestDetailModel requestDetailModel, int code){
        if(requestDetailModel != null)
        {
            requestDetailModel.andpnStatusCode = code;
        }
    }

    /**
     * The model is built before the null checks, but nothing is copied unless both arguments are
     * non-null. andpnUrl becomes the URL of the last transfer, or an empty string when there are
     * no transfers. vpnNativeCost is the native task's totalCost.
     */
    private static void applyMetrics(RequestDetailModel requestDetailModel, StTaskMetricsData metricsData){
        PnetDetailModel model = buildMetricsItem(metricsData);
        if(requestDetailModel != null && metricsData != null)
        {
            requestDetailModel.vpnNativeCost = metricsData.totalCost;
            if(model != null)
            {
                PnetDetailModelItem item = model.getLastTransfer();
                String url;
                if(item != null)
                {
                    url = item.url;
                }else {
                    url = "";
                }
                requestDetailModel.andpnUrl = url;
                requestDetailModel.pnetDetailModel = model;
            }
        }
    }

    /**
     * Task-level entries are copied first and the last transfer's entries after them, so the last
     * transfer wins on a shared key. Example: task extra {k=a} and last transfer extra {k=b} leave
     * k=b in passThroughFieldsMap. The string and long maps are handled independently, each only
     * when both sides are non-null.
     */
    private static void mergeExtraMetrics(RequestDetailModel requestDetailModel){
        if(requestDetailModel != null && requestDetailModel.pnetDetailModel != null)
        {
            if(requestDetailModel.passThroughFieldsMap != null && requestDetailModel.pnetDetailModel.extra != null)
            {
                requestDetailModel.passThroughFieldsMap.putAll(requestDetailModel.pnetDetailModel.extra);
                PnetDetailModelItem item = requestDetailModel.pnetDetailModel.getLastTransfer();
                if(item != null && item.extra != null)
                {
                    requestDetailModel.passThroughFieldsMap.putAll(item.extra);
                }
            }
            if(requestDetailModel.passThroughLongMap != null && requestDetailModel.pnetDetailModel.values != null)
            {
                requestDetailModel.passThroughLongMap.putAll(requestDetailModel.pnetDetailModel.values);
                PnetDetailModelItem item = requestDetailModel.pnetDetailModel.getLastTransfer();
                if(item != null && item.values != null)
                {
                    requestDetailModel.passThroughLongMap.putAll(item.values);
                }
            }
        }
    }

    /**
     * Returns null only for null input; otherwise returns a model holding copies of the maps and
     * one item per non-null transfer. sequence counts failed transfers (err < 0) that are not at
     * the last position, and finished is set when any such transfer had hasSend. Example with
     * three transfers [err -1 unsent, err -2 sent, err 0]: sequence is 2 and finished is true.
     */
    public static PnetDetailModel buildMetricsItem(StTaskMetricsData stTaskMetricsData) {
        if (stTaskMetricsData != null) {
            PnetDetailModel pnetDetailModel = new PnetDetailModel();
            if(stTaskMetricsData.extra != null) {
                pnetDetailModel.extra.putAll(stTaskMetricsData.extra);
            }
            if(stTaskMetricsData.values != null){
                pnetDetailModel.values.putAll(stTaskMetricsData.values);
            }

            // With no transfers, sequence and finished are not assigned and keep PnetDetailModel's
            // defaults.
            if(stTaskMetricsData.transfers != null && NullSafeOps.safeArrayListSize(stTaskMetricsData.transfers) > 0){
                int size = NullSafeOps.safeArrayListSize(stTaskMetricsData.transfers);
                Iterator<StTransMetricsData> iter = NullSafeOps.safeArrayListIterator(stTaskMetricsData.transfers);
                int count = 0;
                int index = 0;
                boolean finished = false;
                while (iter.hasNext()){
                    StTransMetricsData data = iter.next();
                    if(data != null){
                        PnetDetailModelItem item = new PnetDetailModelItem();
                        item.method = data.method;
                        item.url = data.url;
                        item.cname = data.cname;
                        item.ip = data.ip;
                        item.port = data.port;
                        item.dnsType = data.dnsType;
                        item.err = data.err;
                        item.startForeground = data.startForeground;
                        item.endForeground = data.endForeground;
                        item.startNettype = data.startNettype;
                        item.endNettype = data.endNettype;
                        item.isChunked = data.isChunked;
                        item.httpVersion = data.httpVersion;
                        item.isReuseConn = data.isReuseConn;
                        item.isReuseTls = data.isReuseTls;

                        item.isUseProxy = data.isUseProxy;
                        item.proxyType = data.proxyType;
                        item.proxyHost = data.proxyHost;
                        item.proxyPort = data.proxyPort;

                        item.dnsCost = data.dnsCost;
                        item.tcpCost = data.tcpCost;
                        item.tlsCost = data.tlsCost;
                        item.connCost = data.connCost;
                        item.packCost = data.packCost;

                        item.sendCost = data.sendCost;
                        item.sendBodyCost = data.sendBodyCost;
                        item.sendHeaderCost = data.sendHeaderCost;
                        item.sendSize = data.sendSize;
                        item.sendBodySize = data.sendBodySize;
                        item.sendHeaderSize = data.sendHeaderSize;

                        item.transferCost = data.transferCost;
                        item.recvCost = data.recvCost;

                        item.recvBodyCost = data.recvBodyCost;
                        item.recvHeaderCost = data.recvHeaderCost;
                        item.recvSize = data.recvSize;
                        item.recvHeaderSize = data.recvHeaderSize;
                        item.recvBodySize = data.recvBodySize;
                        item.unpackCost = data.unpackCost;

                        item.connTotal = data.connTotal;
                        item.client2conn = data.client2conn;
                        item.conn2client = data.conn2client;
                        item.localIp = data.localIp;
                        item.realUseDualNetworkEnhance = data.boundNetworkSuccess;

                        if(data.extra != null){
                            item.extra.putAll(data.extra);
                        }

                        if(data.values != null){
                            item.values.putAll(data.values);
                        }

                        // failed transfers other than the last one
                        if(data.err < 0){
                            // Position is judged against the original list size, so a failure in
                            // the final slot never counts, even when it is the only transfer.
                            if(data.hasSend && index != size -1){
                                finished = true;
                            }
                            if(index != size -1){
                                count++;
                            }
                        }
                        pnetDetailModel.transfers.add(item);
                    }
                    // Advances for null entries too, so index stays aligned with positions in the
                    // original list. If the last entry is null, every non-null failed entry is
                    // treated as not-last.
                    index++;
                }
                pnetDetailModel.sequence = count;
                pnetDetailModel.finished = finished;
            }
            return pnetDetailModel;
        }
        return null;
    }

    /**
     * Returns null when no client is available or the native send is rejected; intercept treats
     * null as a reason to fall back to OkHttp. Otherwise it blocks the calling thread until the
     * waiter gets a callback or times out.
     */
    private PnetResult sendWithPnet(Request request, RequestDetailModel requestDetailModel, Options options, Network network) throws IOException {
        PnetClient apiPnetClient = getPnetClient();
        if (apiPnetClient == null) {
            // The send timestamp is recorded even on this early return, so slImptotalStartTs is
            // set on every path through the method.
            recordSendTime(requestDetailModel);
            Logger.e("DefaultPnetInterceptor", "sendWithPNet apiPnetClient is null");
            return null;
        }
        // The compareAndSet means only the first caller to win registers the handler, even when
        // several requests start at the same moment.
        if (callbackRegistered.compareAndSet(false, true)) {
            DualNetworkEnhanceManager.registerNetworkHandler(new DualNetworkEnhanceManager.NetworkHandler() {
                @Override
                public String getBizName() {
                    return "pnet-api";
                }
            });
        }
        //报文
        byte[] body = new byte[0];
        String contentType = "";
        // With no request body, body stays a zero-length array, contentType stays empty and
        // bufferSize stays 0 in the send log.
        long bufferSize = 0;
        RequestBody requestBody = request.body();
        HashMap<String, String> commonArgs = new HashMap<>();
        if (requestBody != null) {
            b.c buffer = new b.c();
            requestBody.writeTo(buffer);
            bufferSize = buffer.c();
            // The array length comes from bufferSize cast to int, and the read into it only runs
            // when bufferSize is positive.
            body = new byte[(int) bufferSize];
            if(bufferSize > 0){
                buffer.N(body);
            }
            MediaType mediaType = requestBody.contentType();
            // A body without a media type is labelled as UTF-8 JSON, and a warning is logged.
            if(mediaType != null)
            {
                contentType = mediaType.toString();
            }else {
                contentType = "application/json;charset=utf-8";
                Logger.w("DefaultPnetInterceptor", "use default json contentType");
            }
        }
        long cookieSeatCookiesTime = SystemClock.elapsedRealtime();
        // Cookies are attached before the headers are extracted, so the Cookie header built from
        // the jar reaches the native request. The milliseconds spent go into avpnCookieRdCost.
        request = attachCookies(request, cookieJar);
        long cookieSeatCookiesCost = SystemClock.elapsedRealtime() - cookieSeatCookiesTime;
        if(requestDetailModel != null)
        {
            requestDetailModel.avpnCookieRdCost = cookieSeatCookiesCost;
        }

        HashMap<String, ArrayList<String>> headers = extractHeaders(request);
        //extra
        HashMap<String, Object> extraData = new HashMap<>();
        if(requestDetailModel != null)
        {
            // The detail model travels with the native request under the RequestDetailModel key.
            // It is added only when present, so extraData can be empty.
            NullSafeOps.safeHashMapPut(extraData, StRequest.ExtraDataEnum.RequestDetailModel.value(), requestDetailModel);
        }
        HashMap<String, ArrayList<String>> preResolveIPs = new HashMap<>();
        // In this class getTargetHost returns an empty string, so the HTTP/3 channel branch is
        // only reached when a subclass supplies a host.
        String extChannelHost = getTargetHost();

        String requestHost = "";
        if(request.url() != null)
        {
            requestHost = request.url().host();
        }
        // All three must hold: a channel host exists, PnetApiManager lists the request host for
        // HTTP/3, and the call is not bound to a specific Network. A bound network always takes
        // the else branch, where its handle can be attached.
        boolean useHighQuicChannel = (!TextUtils.isEmpty(extChannelHost) && PnetApiManager.getInstance().isH3Host(requestHost) && network == null);
        boolean useOriginResolveIps = false;
        if(useHighQuicChannel)
        {
            boolean multiActiveHost = false;
            if(multiActiveAdapter != null)
            {
                String host = UrlUtils2.getHost(request.url().toString());
                multiActiveHost = multiActiveAdapter.isMultiActiveHost(host);
            }
            // Resolution through the multi-active route needs the adapter to accept the host and
            // the detail model to carry multiActiveInfo; null fields of that info become empty
            // strings or an empty list.
            if(multiActiveHost && requestDetailModel != null && requestDetailModel.multiActiveInfo != null){
                // use nova resolver
                String multiActiveHost2 = "";
                String path = "";
                String ipList = "";
                List<String> enableRetry = new ArrayList<>();
                if(requestDetailModel.multiActiveInfo.host != null)
                {
                    multiActiveHost2 = requestDetailModel.multiActiveInfo.host;
                }
                if(requestDetailModel.multiActiveInfo.path != null)
                {
                    path = requestDetailModel.multiActiveInfo.path;
                }
                if(requestDetailModel.multiActiveInfo.ipList != null)
                {
                    ipList = requestDetailModel.multiActiveInfo.ipList;
                }
                if(requestDetailModel.multiActiveInfo.enableRetry != null)
                {
                    enableRetry = requestDetailModel.multiActiveInfo.enableRetry;
                }
                int network2 = OptNetUtils.isOptimizeLEnabled() ? Titan.checkLocalIpStackCache():Titan.checkLocalIpStack();
                boolean forceIpv6First = IpControlLogic.getInstance().isForceIpv6First(extChannelHost);
                // dualStack is true when the stack check returns 2, or returns 3 while IPv6-first
                // is forced for the channel host. It picks the 3 or 1 argument and the boolean
                // flag passed to the resolver.
                boolean dualStack = network2 == 2 || (network2 == 3 && forceIpv6First);
                StHostByNameFromNovaResult hostByNameFromNovaResult = NovaWrapper.getHostByNameFromNova(false,
                        extChannelHost, multiActiveHost2, path, ipList, enableRetry,
                        dualStack ? 3 : 1, dualStack, true, 1,
                        0, false, 0, 0, true, true, false, 0, 4);
                // Only a non-empty redirect replaces the channel host. Resolved IPs are keyed by
                // the redirect host, so they match the extChannelHost later given to the builder;
                // without a redirect, nothing is pre-resolved.
                if(hostByNameFromNovaResult != null && hostByNameFromNovaResult.redirect != null && !hostByNameFromNovaResult.redirect.isEmpty())
                {
                    extChannelHost = hostByNameFromNovaResult.redirect;
                    Logger.d("DefaultPnetInterceptor", "pnet http3 use redirect host:%s, traceId:%s", hostByNameFromNovaResult.redirect, requestDetailModel.traceId);
                    if(hostByNameFromNovaResult.ips != null && !hostByNameFromNovaResult.ips.isEmpty())
                    {
                        Logger.d("DefaultPnetInterceptor", "pnet http3 use preResolvedIPs:%s", hostByNameFromNovaResult.ips.toString());
                        NullSafeOps.safeHashMapPut(preResolveIPs, hostByNameFromNovaResult.redirect, new ArrayList<>(hostByNameFromNovaResult.ips));
                    }
                }
            }
        }else {
            // IPs from Options take precedence. The multi-active hostInfo list is used only when
            // Options gave none, and useOriginResolveIps records which source won, for the DNS
            // type below.
            List<String> originResolveIps = null;
            if(options != null && request.url() != null)
            {
                originResolveIps = options.getPreResolveIps(request.url().host());
                if(originResolveIps != null && NullSafeOps.safeListSize(originResolveIps) > 0)
                {
                    NullSafeOps.safeHashMapPut(preResolveIPs, request.url().host(), new ArrayList<>(originResolveIps));
                    Logger.i("DefaultPnetInterceptor", "pnet use originResolveIps:%s ,traceId:%s", originResolveIps, requestDetailModel != null ? requestDetailModel.traceId : "" );
                    useOriginResolveIps = true;
                }
            }
            if(!useOriginResolveIps && requestDetailModel != null && requestDetailModel.multiActiveInfo != null && requestDetailModel.multiActiveInfo.hostInfo != null && !requestDetailModel.multiActiveInfo.hostInfo.isEmpty())
            {
                Logger.d("DefaultPnetInterceptor", "pnet use preResolvedIPs:%s, traceId:%s", requestDetailModel.multiActiveInfo.hostInfo.toString(), requestDetailModel.traceId);
                NullSafeOps.safeHashMapPut(preResolveIPs, requestHost, new ArrayList<>(requestDetailModel.multiActiveInfo.hostInfo));
            }
        }
        String url = "";
        if(request.url() != null)
        {
            url = request.url().toString();
        }
        HashMap<String, String> monitorExtra = new HashMap<>();
        NullSafeOps.safeHashMapPut(monitorExtra, "scene", "pnet");
        // The guard monitor gets the headers as a plain map, or null when there are none, plus a
        // scene tag before anything is sent.
        RequestGuardHolder.getInstance().monitorBeforeSendRequest(toHeaderMap(headers), url, monitorExtra);
        // The pinning flag is asked for with the URL's encoded path. In this class it is always
        // false.
        StRequest.Builder guard = new StRequest.Builder()
                .body(body, contentType).method(toMethodType(request.method()))
                .headers(headers).extraData(extraData).url(url).certificatePinning(isCertificatePinned(request.url().encodedPath()));

        // Pre-resolved IPs are only attached when some were found; the source is hardcode for
        // Options IPs and gslb for resolver or multi-active IPs.
        if(!preResolveIPs.isEmpty())
        {
            guard.preResolvedIPs(preResolveIPs);
            guard.preResolvedIPsSource(useOriginResolveIps ? TDnsType.kDnsType_hardcode : TDnsType.kDnsType_gslb);
        }
        if(useHighQuicChannel)
        {
            guard.extChannelHost(extChannelHost);
            guard.http3(true);
            // 0-RTT is turned off whenever the adapter classes the request as non-GET.
            guard.extQuicDisable0Rtt(config.isNonGetRequest(request));
            HashMap<String, ArrayList<String>> backupIps = new HashMap<>();
            // On the HTTP/3 path, backup hosts are looked up and keyed by the channel host, which
            // may be the redirect host, not by the request host.
            NullSafeOps.safeHashMapPut(backupIps, extChannelHost, config.getBackupHosts(extChannelHost));
            guard.backupIPs(backupIps);
        }else {
            HashMap<String, ArrayList<String>> backupIps = new HashMap<>();
            // The backup IPs are looked up and stored under the request host.
            NullSafeOps.safeHashMapPut(backupIps, requestHost, config.getBackupHosts(requestHost));
            guard.backupIPs(backupIps);
            // A handle of 0 means no binding. Network.getNetworkHandle exists from API 23, so
            // older devices and any exception during the call both leave netId at 0.
            long netId = 0;
            if(network != null)
            {
                if(Build.VERSION.SDK_INT >= 23)
                {
                    try{
                        netId = network.getNetworkHandle();
                    }catch (Throwable e){
                        Logger.i("DefaultPnetInterceptor", "getNetworkHandle:e:" + NullSafeOps.safeThrowableMessage(e));
                    }
                }
                if(netId != 0)
                {
                    guard.extNetworkHandle(netId);
                    Logger.i("DefaultPnetInterceptor", "pnet use netId:" + netId);
                }
            }
        }

        // Default of 30000 ms, replaced only by a positive adapter value. The same number is the
        // native timeout and the base of the waiter's wait, which adds 2000 ms.
        int connectTimeout = 30000;
        NetAdapterBase.RequestOptions options2 = config.createRequestOptions();
        if(options2 != null)
        {
            if(options2.connectTimeout > 0)
            {
                connectTimeout = options2.connectTimeout;
            }
            if(options2.readTimeout > 0)
            {
                // Applied only when positive, so 0 or a negative value leaves the native default.
                guard.readTimeToFirstByteTimeout(options2.readTimeout);
            }
            if(options2.writeTimeout > 0)
            {
                guard.readIntervalTimeout(options2.writeTimeout);
            }
        }

        guard.timeout(connectTimeout);

        StRequest pnetRequest = guard.build();

        // The waiter exists before send is called, so a callback that fires immediately still has
        // somewhere to report. commonArgs is still the empty map created above.
        PnetResponseWaiter pnetRespo = new PnetResponseWaiter(request, connectTimeout, commonArgs, requestDetailModel, cookieJar);
        // Both timestamps are taken just before the native send, after all request building, so
        // they exclude the cookie and header preparation time.
        recordSendTime(requestDetailModel);
        recordStartTime(requestDetailModel);

        long send = apiPnetClient.send(pnetRequest, pnetRespo);
        // A negative task id means the native side did not accept the request. The waiter is then
        // left unused, and the null result sends intercept to OkHttp.
        if(send <= -1){
            Logger.e("DefaultPnetInterceptor", "send error! return");
            return null;
        }
        Logger.i("DefaultPnetInterceptor", "sendWithPnet path:%s bodyBufferSize:%d", request.url(), bufferSize);
        return pnetRespo.await();
    }

    /**
     * Returns null rather than an empty map for null or empty input. Entries with a null key are
     * dropped, and value lists are passed on as they are.
     */
    private Map<String, List<String>> toHeaderMap(HashMap<String, ArrayList<String>> headers)
    {
        if(headers == null || headers.isEmpty())
        {
            return null;
        }
        HashMap<String, List<String>> headers2 = new HashMap<>();
        for(Map.Entry<String, ArrayList<String>> header : headers.entrySet())
        {
            if(header != null && header.getKey() != null)
            {
                NullSafeOps.safeMapPut(headers2, header.getKey(), header.getValue());
            }
        }
        return headers2;
    }

    /**
     * Matching ignores case, so "post" maps to POST. Any other method, for example HEAD or
     * OPTIONS, is logged and sent as GET.
     */
    private TMethodType toMethodType(String method)
    {
        if(NullSafeOps.safeStringEqualsIgnoreCase("POST", method))
        {
            return TMethodType.POST;
        } else if(NullSafeOps.safeStringEqualsIgnoreCase("GET", method)){
            return TMethodType.GET;
        } else if(NullSafeOps.safeStringEqualsIgnoreCase("PUT", method)){
            return TMethodType.PUT;
        } else if(NullSafeOps.safeStringEqualsIgnoreCase("PATCH", method)){
            return TMethodType.PATCH;
        } else if(NullSafeOps.safeStringEqualsIgnoreCase("DELETE", method)){
            return TMethodType.DELETE;
        }
        Logger.e("DefaultPnetInterceptor", "not support method:%s  use Get!", method);
        return TMethodType.GET;
    }


    /**
     * Empty names and empty values are dropped. Each remaining value becomes its own header line,
     * so a name with two values yields two lines in OkHttp Headers.
     */
    private static Headers buildOkHeaders(HashMap<String, ArrayList<String>> headers) {
        Headers.Builder okheaders = new Headers.Builder();
        if(headers != null)
        {
            for (String key: headers.keySet()){
                if(!TextUtils.isEmpty(key))
                {
                    ArrayList<String> values = NullSafeOps.safeHashMapGet(headers, key);
                    if(values != null)
                    {
                        Iterator<String> iter = NullSafeOps.safeArrayListIterator(values);
                        while (iter.hasNext()){
                            String v = iter.next();
                            if(!TextUtils.isEmpty(v)){
                                okheaders.add(key, v);
                            }
                        }
                    }
                }
            }
        }
        return okheaders.build();
    }

    /**
     * Each value list is copied into a new ArrayList, and names that are empty or have a null list
     * are skipped. A null request or null headers give an empty map, never null.
     */
    private static HashMap<String, ArrayList<String>> extractHeaders(final Request httpRequest) {
        if(httpRequest != null)
        {
            Headers headers = httpRequest.headers();
            if(headers != null)
            {
                Map<String, List<String>> headers2 = headers.toMultimap();
                HashMap<String, ArrayList<String>> headers3 = new HashMap<>();
                if(headers2 != null){
                    Set<String> keys = headers2.keySet();
                    for(String k : keys){
                        if(!TextUtils.isEmpty(k) && NullSafeOps.safeMapGet(headers2, k) != null){
                            NullSafeOps.safeHashMapPut(headers3, k, new ArrayList<>(NullSafeOps.safeMapGet(headers2, k)));
                        }
                    }
                }
                return headers3;
            }
        }
        return new HashMap<>();
    }

    /**
     * Builds a single Cookie header value. Example: cookies a=1 and b=2 give "a=1; b=2". An empty
     * or null list gives an empty string.
     */
    private static String joinCookies(List<Cookie> cookies) {
        final StringBuilder cookieBuilder = new StringBuilder();
        int cookieSize = NullSafeOps.safeListSize(cookies);
        for (int i = 0; i < cookieSize; i++) {
            if (i > 0) {
                cookieBuilder.append("; ");
            }
            final Cookie c = NullSafeOps.safeListGet(cookies, i);
            cookieBuilder.append(c.name()).append('=').append(c.value());
        }
        return cookieBuilder.toString();
    }

    /**
     * Returns the same request when there is no jar or the jar has no cookies for the URL.
     * Otherwise header() replaces any Cookie header already on the request.
     */
    private static Request attachCookies(final Request request, final CookieJar cookieJar) {
        Request finalR = request;
        if(cookieJar != null){
            List<Cookie> cookies = cookieJar.loadForRequest(request.url());
            if (!cookies.isEmpty()) {
                String cookie = PnetInterceptor.joinCookies(cookies);
                finalR = request.newBuilder().header("Cookie", cookie).build();
            }
        }
        return finalR;
    }


    /**
     * Set-Cookie headers are parsed against the URL of the request attached to the response, which
     * is the cookie-bearing request built in sendWithPnet. The jar is written only when at least
     * one cookie parsed.
     */
    private static void saveCookies(Response response, CookieJar cookieJar) {
        if(cookieJar != null)
        {
            HttpUrl url = response.request().url();
            if(url != null && response.headers() != null)
            {
                List<Cookie> c = Cookie.parseAll(url, response.headers());
                if (c != null && !c.isEmpty()) {
                    Logger.d("DefaultPnetInterceptor", "url:%s, set cookie:%s", url, c.toString());
                    cookieJar.saveFromResponse(url, c);
                }
            }
        }
    }


    /**
     * slImptotalStartTs is set just before the native send, or on the early return when there is
     * no client.
     */
    private static void recordSendTime(RequestDetailModel requestDetailModel) {
        if(requestDetailModel != null)
        {
            requestDetailModel.slImptotalStartTs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * The fallback returns chain.proceed and marks useOkhttpBackup. It is taken when native
     * sending is not allowed or not ready, when sendWithPnet returns null, or when the result is
     * marked safe to retry. A native error that is not safe to retry is thrown instead of retried
     * over OkHttp.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Options options = request.tag(Options.class);
        // 3 is the policy used when there are no Options; either way, the value read here is
        // written back to Options before the OkHttp fallback.
        int originPolicy = 3;
        if(options != null){
            originPolicy = options.getPolicy();
        }
        RequestDetailModel detailModel = RequestDetailUtils.getRequestDetail(chain.call());
        String  traceId = "";
        if(detailModel != null)
        {
            traceId = detailModel.traceId;
        }
        String apiPlatform = null;
        if(options != null)
        {
            apiPlatform = options.getExtension("apiPlatform");
        }
        Call call = chain.call();
        if(detailModel != null)
        {
            // Cleared first so that values left in a reused detail model do not report native use
            // for this attempt; usePnetLink is set again only when the native result is returned.
            detailModel.usePnetLink = false;
            detailModel.pnetDetailModel = null;
        }
        // first says whether native sending is allowed for this URL; second carries the reason,
        // which ends up in the pass-through fields.
        Pair<Boolean, String> pair = PnetApiManager.getInstance().checkPnetAllowed(request.url());
        PnetResult response = null;
        boolean pnetAllowed = false;
        String notAllowMsg = "";
        if(Boolean.TRUE.equals(pair.first))
        {
            if(sending.compareAndSet(false, true)){
                QuickCallBizLogic.getInstance().onReset();
            }
            if(PnetListenerHolder.isEnabled()){
                long longLinkPreTime;
                long longLinkCheckTime;
                long longLinkPreTs;
                String host = "";
                if(request.url() != null){
                    host = request.url().host();
                }
                Pair<Boolean, String> bizAllowed = config.checkUrl(host);
                if(Boolean.TRUE.equals(bizAllowed.first)){
                    // Both QuickCallBizLogic steps edit this builder, and their timings are taken
                    // with elapsedRealtime around each call.
                    Request.Builder reqBuilder = request.newBuilder();
                    longLinkCheckTime = SystemClock.elapsedRealtime();
                    // Missing Options forces the anti-token flag on; otherwise it follows the
                    // isForceAntiToken extension, parsed safely.
                    boolean forceAntiToken = options == null || SafeCalls.parseBooleanSafely(options.getExtension("isForceAntiToken"));
                    QuickCallBizLogic.getInstance().onRequestStart(reqBuilder, request, forceAntiToken);
                    longLinkPreTime = SystemClock.elapsedRealtime() - longLinkCheckTime;
                    try {
                        longLinkCheckTime = SystemClock.elapsedRealtime();
                        QuickCallBizLogic.getInstance().onRequestReady(reqBuilder, request);
                        longLinkPreTs = SystemClock.elapsedRealtime() - longLinkCheckTime;
                        if(detailModel != null)
                        {
                            detailModel.backupEndTs = longLinkPreTs;
                            detailModel.isLongLinkPrecheck = true;
                            detailModel.backupRespTs = longLinkPreTime;
                            detailModel.isCachedResponse = true;
                        }
                    }catch (Exception e){
                        Logger.w("DefaultPnetInterceptor", "add signature error:" + e.toString());
                    }
                    // Reassigned so the native path and the OkHttp fallback both use the request
                    // built from the edited builder.
                    request = reqBuilder.build();
                    long start = System.currentTimeMillis();
                    // A bound Network is passed only when the call is a RealCall. Cost is measured
                    // in wall-clock milliseconds around the blocking send and reported to
                    // recordTimeout.
                    response = sendWithPnet(request, detailModel, options, call instanceof RealCall ? ((RealCall) call).getNetwork() : null);
                    long cost = System.currentTimeMillis() - start;
                    PnetApiManager.getInstance().recordTimeout(cost);

                    Logger.i("DefaultPnetInterceptor", "sendWithPnet cost:%d",  cost);
                    // Set once the native attempt is made, even if it returned null, so the fields
                    // below record "1" rather than the not-allowed values.
                    pnetAllowed = true;
                    if(detailModel != null && detailModel.passThroughFieldsMap != null)
                    {
                        NullSafeOps.safeMapPut(detailModel.passThroughFieldsMap, "af_PN_can_use_pnet", "1");
                        NullSafeOps.safeMapPut(detailModel.passThroughFieldsMap, "af_PN_can_not_use_pnet_msg", pair.second);
                        NullSafeOps.safeMapPut(detailModel.passThroughFieldsMap, "af_PN_api_fail_limit", String.valueOf(PnetApiManager.getFailLimitCount()));
                        NullSafeOps.safeMapPut(detailModel.passThroughFieldsMap, "af_PN_cost_too_long_count_limit", String.valueOf(PnetApiManager.getCostTooLongLimitCount()));
                        // Runs after sendWithPnet has returned, when a callback has already stored
                        // pnetDetailModel through applyMetrics.
                        mergeExtraMetrics(detailModel);
                    }
                }else {
                    notAllowMsg = bizAllowed.second;
                }
            }else {
                //pnet is not init
                RequestConfig requestConfig = new RequestConfig();
                String requestHost = "";
                if(request.url() != null)
                {
                    requestHost = request.url().host();
                }
                requestConfig.host = requestHost;
                if(PnetApiManager.getInstance().isH3Host(requestHost)){
                    requestConfig.enableRetry = true;
                    requestConfig.path = getTargetHost();
                    if(detailModel != null && detailModel.multiActiveInfo != null)
                    {
                        requestConfig.hostInfo = detailModel.multiActiveInfo;
                    }
                }else {
                    if(detailModel != null && detailModel.multiActiveInfo != null && detailModel.multiActiveInfo.hostInfo != null)
                    {
                        requestConfig.ipList = detailModel.multiActiveInfo.hostInfo;
                    }
                }
                config.prepareRequest(requestConfig);
                notAllowMsg = "pnet not init";
            }
        }else {
            notAllowMsg = pair.second;
        }

        // Records why native sending was skipped: the manager's reason, the adapter's reason or
        // "pnet not init", along with the current limit counters.
        if(!pnetAllowed && detailModel != null && detailModel.passThroughFieldsMap != null)
        {
            NullSafeOps.safeMapPut(detailModel.passThroughFieldsMap, "af_PN_can_use_pnet", "0");
            NullSafeOps.safeMapPut(detailModel.passThroughFieldsMap, "af_PN_can_not_use_pnet_msg", notAllowMsg);
            NullSafeOps.safeMapPut(detailModel.passThroughFieldsMap, "af_PN_api_fail_limit", String.valueOf(PnetApiManager.getFailLimitCount()));
            NullSafeOps.safeMapPut(detailModel.passThroughFieldsMap, "af_PN_cost_too_long_count_limit", String.valueOf(PnetApiManager.getCostTooLongLimitCount()));
        }

        // safeToRetry is true for an empty native response and, under the onError rules, for a
        // failure before sending. Either way the same request goes down the chain with the policy
        // restored.
        if(response == null || response.safeToRetry)
        {
            if(detailModel != null)
            {
                detailModel.useOkhttpBackup = true;
            }
            Logger.d("DefaultPnetInterceptor", "originPolicy:%d", originPolicy);
            if(options != null) {
                options.setPolicy(originPolicy);
            }
            //请求使用okhttp
            return chain.proceed(request);
        }else {
            if(detailModel != null)
                detailModel.usePnetLink = true;

            // Errors and timeouts that are not safe to retry reach the caller as IOExceptions from
            // the native side and never fall back.
            if(response.exception != null)
                throw response.exception;

            if(null != response.response)
                try {
                    if (response.response.header("yak-timeinfo") != null) {
                        // TextUtils.split takes a regex, hence the escaped bar. The second field
                        // is parsed as a long, so "a|120" sets vpnSvrcost to 120. Any parse error
                        // is caught and logged, and the header is otherwise ignored.
                        String[] split = TextUtils.split(response.response.header("yak-timeinfo"), "\\|");
                        if (split != null && split.length >= 2 && detailModel != null) {
                            detailModel.vpnSvrcost = Long.parseLong(split[1]);
                        }
                        if(detailModel != null)
                        {
                            // The chiru-org header is read only when yak-timeinfo is present, and
                            // an empty string stands in when it is missing.
                            detailModel.chiruOrg = response.response.header("chiru-org", "");
                        }
                    }
                } catch (Throwable e) {
                    Logger.e("DefaultPnetInterceptor", "yak-timeinfo:%s", NullSafeOps.safeThrowableMessage(e));
                }
        }

        return response.response;
    }

    /**
     * Hook for subclasses; an empty result keeps every request off the HTTP/3 channel path.
     */
    public String getTargetHost(){
        return "";
    }

    /**
     * Hook for subclasses; it is given the URL's encoded path, and false means the native request
     * is built without pinning.
     */
    public boolean isCertificatePinned(String host){
        return false;
    }

    /**
     * Turns the native client's asynchronous callbacks into the blocking await used by
     * sendWithPnet. The finished flag lets exactly one of onError, onResponse or the timeout claim
     * the result; the latch of one is counted down by the claiming callback after it fills result.
     */
    static final class PnetResponseWaiter implements PnetResponseCallback {

        /**
         * Used when the response has no Content-Type, when parsing the type throws, and for
         * closing the body of a late response.
         */
        static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json;charset=utf-8");
        final Request request;
        final int timeoutMs;
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Written by the callback thread before countDown and read after await returns;
         * CountDownLatch guarantees the writes are visible to the waiting thread.
         */
        PnetResult result = new PnetResult();
        HashMap<String, String> headers;
        final RequestDetailModel metrics;
        final CookieJar cookieJar;
        AtomicBoolean finished = new AtomicBoolean(false);
        final long startTime = System.currentTimeMillis();

        public PnetResponseWaiter(Request request, int timeoutMs, HashMap<String, String> headers, RequestDetailModel metrics, CookieJar cookieJar) {
            this.request = request;
            this.timeoutMs = timeoutMs;
            this.headers = headers;
            this.metrics = metrics;
            this.cookieJar = cookieJar;
        }

        @Override
        public void onError(long taskId, StError stError, StTaskMetricsData stTaskMetricsData) {
            Logger.i("DefaultPnetInterceptor", "taskId:%d stError:%s", taskId, stError);
            // A callback that loses the race returns at once, without touching result or the
            // latch.
            if(finished.compareAndSet(false, true)){
                recordEndTime(metrics);
                applyMetrics(metrics, stTaskMetricsData);
            }else {
                return;
            }
            if(stError != null){
                result.exception = new ErrorCodeException(stError.msg, stError.code);
                setErrorCode(metrics, stError.code);
            }else {
                result.exception = new ErrorCodeException("PNetWaitableAdapter:onfail:error is null", -41803);
                setErrorCode(metrics, -41803);
            }
            boolean sendOk = false;
            // Defaults to true when there are no transfers, so an error without metrics is counted
            // as a failure and is not retried. Otherwise it comes from the last transfer.
            boolean hasSend = true;
            if(stTaskMetricsData != null && stTaskMetricsData.transfers != null)
            {
                int size = NullSafeOps.safeArrayListSize(stTaskMetricsData.transfers);
                StTransMetricsData data = NullSafeOps.safeArrayListGet(stTaskMetricsData.transfers, size - 1);
                if(data != null){
                    hasSend = data.hasSend;
                }
            }
            // Retry over OkHttp is allowed only when the optimize-H switch is off, the
            // flow-control check for the hasSend key passes and a last transfer exists; then
            // safeToRetry is !hasSend. Example: a last transfer that never sent gives safeToRetry
            // true, so intercept falls back. In every other case it is false and the error is
            // thrown.
            if(OptNetUtils.isOptimizeHEnabled())
            {
                result.safeToRetry = false;
            }else if(AbTest.instance().isFlowControl("ab_enable_use_pnet_hasSend_60700", false)){
                if(stTaskMetricsData != null && stTaskMetricsData.transfers != null)
                {
                    int size = NullSafeOps.safeArrayListSize(stTaskMetricsData.transfers);
                    StTransMetricsData data = NullSafeOps.safeArrayListGet(stTaskMetricsData.transfers, size - 1);
                    if(data != null){
                        sendOk = data.hasSend;
                        Logger.i("DefaultPnetInterceptor", "taskId:%d sendOk =%s", taskId, sendOk);
                        result.safeToRetry = !hasSend;
                    }
                }
            }else {
                result.safeToRetry = false;
            }
            // Only failures where the request may have reached the server count against the
            // manager's failure tally.
            if(hasSend){
                PnetApiManager.getInstance().recordFail(request.url());
            }

            // Released last, so the awaiting thread sees the exception, the retry decision and the
            // metrics together.
            latch.countDown();
        }

        @Override
        public void onResponse(long taskId, PnetResponseInfo pnetResponseInfo, StTaskMetricsData stTaskMetricsData) {
            Logger.i("DefaultPnetInterceptor", "taskId:%d ", taskId);
            if(finished.compareAndSet(false, true)){
                recordEndTime(metrics);
                applyMetrics(metrics, stTaskMetricsData);
            }else {
                // A response that arrives after the timeout or another callback is discarded: its
                // connection is wrapped in a body and closed, so it is not left open.
                if(pnetResponseInfo != null){
                    ResponseBody.create(JSON_MEDIA_TYPE, -1L, pnetResponseInfo.getConnection()).close();
                }
                return;
            }
            if(pnetResponseInfo != null){
                MediaType mediaType = JSON_MEDIA_TYPE;
                Response.Builder builder = new Response.Builder();
                // When the response carries a Content-Type, it replaces the JSON default; if
                // parsing throws, the default is kept.
                Headers okHeaders = buildOkHeaders(pnetResponseInfo.getHeaders());
                String type = "";
                if(okHeaders != null) {
                    builder.headers(okHeaders);
                    type = okHeaders.get("Content-Type");
                    if(!TextUtils.isEmpty(type))
                    {
                        try{
                            mediaType = MediaType.parse(type);
                        }catch (Throwable e){
                            Logger.e("DefaultPnetInterceptor", "MediaType.parse:error:%s", NullSafeOps.safeThrowableMessage(e));
                            mediaType = JSON_MEDIA_TYPE;
                        }
                    }
                }
                result.statusCode =  pnetResponseInfo.getStatusCode();
                // Any status, including 4xx and 5xx, is returned to the caller as is; only the
                // failure tally below reacts to it.
                result.safeToRetry = false;
                setErrorCode(metrics, pnetResponseInfo.getStatusCode());
                // A content length of -1 marks the length as unknown, so the body is read from the
                // connection until it ends.
                result.response = builder.body(ResponseBody.create(mediaType, -1L, pnetResponseInfo.getConnection())).code(pnetResponseInfo.getStatusCode()).A(System.currentTimeMillis()).request(request)
                        .protocol(Protocol.PRIVATE_PROTOCOL).build();
                long seatCookiesForResponseTs = SystemClock.elapsedRealtime();
                // Cookies are saved before the waiting thread is released, so the jar is up to
                // date when intercept returns; the cost goes into avpnCookieWtCost.
                PnetInterceptor.saveCookies(result.response, cookieJar);
                long seatCookiesForResponseCost = SystemClock.elapsedRealtime() - seatCookiesForResponseTs;
                if(metrics != null)
                {
                    metrics.avpnCookieWtCost = seatCookiesForResponseCost;
                }
                // Anything outside 200..299 counts as a failure. For example, 204 does not count
                // and 304 does.
                if(pnetResponseInfo.getStatusCode() < HttpURLConnection.HTTP_OK || pnetResponseInfo.getStatusCode() >= HttpURLConnection.HTTP_MULT_CHOICE){
                    PnetApiManager.getInstance().recordFail(request.url());
                }
                Logger.i("DefaultPnetInterceptor", "pnet task end:taskId:%d code:%s,url:%s", taskId, pnetResponseInfo.getStatusCode(), request.url());
            }else {
                // An empty response info is the one callback outcome marked safe to retry, so
                // intercept resends the request through OkHttp with code -41802 recorded.
                PnetApiManager.getInstance().recordFail(request.url());
                result.safeToRetry = true;
                result.statusCode = -41802;
                setErrorCode(metrics, (int) result.statusCode);
                Logger.e("DefaultPnetInterceptor", "pne task end:taskId:%d empty resp,url:%s", taskId, request.url());
            }
            latch.countDown();
        }

        public PnetResult await() throws IOException {
            try {
                // Waits 2000 ms longer than the native timeout, for example 32000 ms for the
                // default 30000, so the native side normally reports its own timeout first.
                boolean await = latch.await(timeoutMs + 2000, TimeUnit.MILLISECONDS);
                if (!await) {
                    // Only the first of timeout, onError and onResponse stamps the end time, so a
                    // callback that arrives after the wait gave up does not overwrite it; a
                    // callback that claimed first is waited for and its result returned.
                    if(finished.compareAndSet(false, true)){
                        recordEndTime(metrics);
                    }else {
                        latch.await();
                        return result;
                    }
                    Logger.e("DefaultPnetInterceptor", "WaitableAdapter await timeout, url:%s", request.url());
                    // A wait that gives up is not safe to retry, so intercept throws this
                    // PnetIOException with code -41801 instead of falling back.
                    result.statusCode = -41801;
                    setErrorCode(metrics, (int) result.statusCode);
                    result.safeToRetry = false;
                    result.timedOut = true;
                    result.exception = new PnetIOException((int) result.statusCode, "pnet await timeout");
                    PnetApiManager.getInstance().recordFail(request.url());
                }
            } catch (InterruptedException e) {
                // The interruption surfaces as an IOException to the OkHttp caller, with the
                // InterruptedException kept as the cause.
                throw new IOException("interrupted in PnetApiRespo", e);
            }
            return result;
        }

    }

    /**
     * Returns null when the native library is not loaded, which makes sendWithPnet return null and
     * the request fall back to OkHttp. Otherwise, double-checked locking builds one client shared
     * by every instance.
     */
    public PnetClient getPnetClient(){
        if(!NativeLibState.isLoaded()){
            Logger.e("DefaultPnetInterceptor", "getPnetClient:pnet so not load");
            return null;
        }
        if(pnetClient == null)
        {
            synchronized (clientLock)
            {
                if (pnetClient == null) {
                    HashSet<TProtocolVersion> versions = new HashSet<>();
                    versions.add(TProtocolVersion.kProtocolHttp1_1);
                    versions.add(TProtocolVersion.kProtocolHttp2_0);
                    versions.add(TProtocolVersion.kProtocolHttp3);
                    StHttp2Config http2Config = new StHttp2Config();
                    http2Config.enableProtoDebug = false;
                    // 10 << 20 is 10485760 bytes (10 MiB) for the connection window, and 2 << 20
                    // is 2097152 bytes (2 MiB) for each stream window.
                    http2Config.connWindowSize = 10 << 20;
                    http2Config.streamWindowSize = 2 << 20;
                    
                    StQuicConfig quicConfig = new StQuicConfig();
                    StH3DowngradeConfig downgradeConfig = new StH3DowngradeConfig();
                    // Built once, with HTTP/1.1, HTTP/2 and HTTP/3 enabled and null passed for
                    // pinning and the DNS resolver; per-request pinning and pre-resolved IPs are
                    // set on each StRequest.
                    pnetClient = new PnetClient.Builder()
                            .setLogLevel(TLogLevel.INFO)
                            .setName("default")
                            .setProtocols(versions)
                            .setCertificatePinning(null)
                            .setDnsResolver(null)
                            .setHttp2Config(http2Config)
                            .setQuicConfig(quicConfig)
                            .setH3DowngradeConfig(downgradeConfig)
                            .build();
                }
            }
        }
        return pnetClient;
    }

    /**
     * Filled by exactly one of the waiter's callbacks or its timeout. statusCode stays -1 on the
     * error path, where exception is set; response is set only by onResponse.
     */
    private static final class PnetResult {
        Response response;
        IOException exception;
        boolean safeToRetry;
        long statusCode = -1;
        boolean timedOut = false;
        HashMap<String, String> extraInfo = new HashMap<>();
    }
}
