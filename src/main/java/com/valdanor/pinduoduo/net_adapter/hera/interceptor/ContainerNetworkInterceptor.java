/*
 * Runs around the network leg of a call. Before sending, it applies the biz-logic ready and start
 * hooks to the request, records their cost and the connected IP in the retry detail, and adds a
 * vip header. After the response, it times the round trip and hands it to processYakTimeInfo().
 * That method reads the server time and processing time from the yak-timeinfo header and estimates
 * the current server time. The estimate can correct the TimeStamp clock, the NtpService clock, or
 * both, each behind its own net-cost threshold and switch. The static time methods are also reused
 * by other interceptors with their own measured costs.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.quickcall.biz.QuickCallBizLogic;
import com.valdanor.pinduoduo.arch.quickcall.util.RequestDetailUtils;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.http.DnsDetail;
import com.valdanor.pinduoduo.http.DnsSocketAddress;
import com.valdanor.pinduoduo.net_base.hera.AggregatedConfigManager;
import com.valdanor.pinduoduo.net_base.hera.AggregatedConfigManager.AggregatedConfigKey;
import com.valdanor.pinduoduo.net_base.hera.LazyAbHelper;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel.RetryDetailModel;
import com.valdanor.pinduoduo.net_base.hera.util.IpUtils;
import com.valdanor.pinduoduo.net_interface.hera.NtpService;
import com.valdanor.pinduoduo.net_adapter.hera.SyncDateHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

/**
 * 在请求发出前补充签名与连接信息，并根据响应中的 yak-timeinfo 头校准本地时间。
 */
public class ContainerNetworkInterceptor implements Interceptor {

    /**
     * Lazy switches read on the optimized path; the non-optimized path queries AbTest directly
     * with the same keys and defaults.
     */
    private static final LazyAbHelper timeInfoSyncConfig = new LazyAbHelper("ab_yak_timeinfo_sync_timestamp_enable_5150", true, false);
    private static final LazyAbHelper ntpSyncConfig = new LazyAbHelper("ab_correct_time_with_ntp_service_5430", true, false);

    /**
     * Both paths also require the host to be allowed by SyncDateHelper. processYakTimeInfo passes
     * a host here, not a full URL.
     */
    public static boolean isYakTimeInfoSyncEnabled(String url) {
        boolean optimize = OptNetUtils.isOptimizeHEnabled();
        if (optimize) {
            return timeInfoSyncConfig.isEnabled() && SyncDateHelper.getInstance().isHostAllowed(url);
        } else {
            return AbTest.instance().isFlowControl("ab_yak_timeinfo_sync_timestamp_enable_5150", true) &&
                    SyncDateHelper.getInstance().isHostAllowed(url);
        }
    }


    /**
     * apiNetCost is the measured round trip in milliseconds; zero or negative values are ignored.
     * Any exception is caught and logged, so time calibration never fails the call it observes.
     */
    public static void processYakTimeInfo(long apiNetCost, Response response) {
        if (apiNetCost <= 0L) {
            return;
        }
        try {
            boolean optimize = OptNetUtils.isOptimizeHEnabled();
            if (response != null && response.request() != null) {
                if (!isYakTimeInfoSyncEnabled(response.request().url().host())) {
                    return;
                }
                long validNetCostThreshold;
                if (optimize) {
                    validNetCostThreshold = AggregatedConfigManager.getInstance().getLong(AggregatedConfigKey.yak_timeinfo_sync_net_threshold, 1000);
                } else {
                    String threshold = Configuration.getInstance().getConfiguration("Network.yak_timeinfo_sync_net_threshold", "1000");
                    validNetCostThreshold = NumberUtils2.parseLong(threshold, 1000);
                }
                // Two independent gates: the TimeStamp path is allowed when the cost is at most
                // the first threshold (default 1000 ms), and the NTP path when it is at most the
                // second. The method returns only if both are exceeded.
                boolean isMaxTimeErrorRangeValid = apiNetCost > validNetCostThreshold ? false : true;

                long validNetCostThresholdV2;
                if (optimize) {
                    validNetCostThresholdV2 = AggregatedConfigManager.getInstance().getLong(AggregatedConfigKey.yak_timeinfo_sync_net_threshold_v2, 1000);
                } else {
                    validNetCostThresholdV2 = NtpService.getInstance().getSyncThreshold();
                }
                boolean isMaxTimeErrorRangeValid_v2 = apiNetCost > validNetCostThresholdV2 ? false : true;

                if (!(isMaxTimeErrorRangeValid || isMaxTimeErrorRangeValid_v2)) {
                    Logger.i("ContainerNetworkInterceptor", "processYakTimeInfo but apiNetCost:%d exceed validNetCostThreshold:%d v2:%d, url:%s",
                            apiNetCost, validNetCostThreshold, validNetCostThresholdV2, response.request().url());
                    return;
                }

                String yakTimeInfoStr = response.header("yak-timeinfo");
                if (TextUtils.isEmpty(yakTimeInfoStr)) {
                    return;
                }
                // The header must have exactly two parts split on a bar: server timestamp and
                // server processing time, both in milliseconds.
                String[] yakTimeInfoParts = yakTimeInfoStr.split("\\|");

                if (yakTimeInfoParts != null && yakTimeInfoParts.length == 2) {
                    long serverTimeStamp = NumberUtils2.parseLong(yakTimeInfoParts[0], -1);
                    long serverProcessTime = NumberUtils2.parseLong(yakTimeInfoParts[1], -1);
                    // The transit time outside server processing is assumed to split evenly
                    // between the two directions. Example: cost 300, header "5000|100" gives
                    // netDelta (300-100)/2 = 100 and an estimate of 5000+100+100 = 5200. So the
                    // stamp is taken as the server's receive time.
                    long netDelta = (apiNetCost - serverProcessTime) / 2;
                    long estimateCurTimeStamp = serverTimeStamp + netDelta + serverProcessTime;

                    // Unparsable parts become -1 and fail this check. A processing time larger
                    // than the net cost makes netDelta negative but can still pass.
                    if (serverTimeStamp > 0 && serverProcessTime >= 0 && estimateCurTimeStamp > 0) {
                        if (isMaxTimeErrorRangeValid) {
                            long trySyncDelta;
                            if (optimize) {
                                trySyncDelta = AggregatedConfigManager.getInstance().getLong(AggregatedConfigKey.yak_timeinfo_try_sync_delta, 500);
                            } else {
                                String trySyncDelta_str = Configuration.getInstance().getConfiguration("Network.yak_timeinfo_try_sync_delta", "500");
                                trySyncDelta = NumberUtils2.parseLong(trySyncDelta_str, 500);
                            }
                            trySyncTimeStamp(estimateCurTimeStamp, trySyncDelta, response.request().url().toString(), response.protocol());
                        }
                        // This runs independently of the block above, so one response can update
                        // both clocks.
                        if (isMaxTimeErrorRangeValid_v2) {
                            boolean ab_correct_time_with_ntp = optimize ? ntpSyncConfig.isEnabled() : AbTest.instance().isFlowControl("ab_correct_time_with_ntp_service_5430", true);
                            if (ab_correct_time_with_ntp) {
                                long trySyncDeltaV2;
                                if (optimize) {
                                    trySyncDeltaV2 = AggregatedConfigManager.getInstance().getLong(AggregatedConfigKey.yak_timeinfo_try_sync_delta_v2, 500);
                                } else {
                                    trySyncDeltaV2 = NtpService.getInstance().getTrySyncDelta();
                                }
                                trySyncTimeStampV2(netDelta, estimateCurTimeStamp, trySyncDeltaV2, response.request().url().toString(), response.protocol());
                            }
                        }
                    } else {
                        Logger.w("ContainerNetworkInterceptor",
                                "invalid serverTimeStamp:%d, serverProcessTime:%d, estimateCurTimeStamp:%d, url:%s, header:%s",
                                serverTimeStamp, serverProcessTime, estimateCurTimeStamp, response.request().url(), response.headers());
                    }
                } else {
                    Logger.w("ContainerNetworkInterceptor", "invalid yakTimeInfoStr:%s, url:%s, headers:%s",
                            yakTimeInfoStr, response.request().url(), response.headers());
                }
            }
        } catch (Exception e) {
            Logger.e("ContainerNetworkInterceptor", "processYakTimeInfo Exception:%s", Log.getStackTraceString(e));
        }
    }

    /**
     * Synchronized so that concurrent responses compare and update the shared timestamp one at a
     * time. Example: local 5800 against estimate 5200 is a miss of 600, which exceeds a delta of
     * 500 and triggers a sync. A miss of 400 would not.
     */
    private static synchronized void trySyncTimeStamp(long estimateCurTimeStamp, long trySyncDelta, String url, Protocol protocol) {
        long nowTime = TimeStamp.getRealLocalTimeV2();
        long miss = nowTime - estimateCurTimeStamp;
        if (Math.abs(miss) > trySyncDelta) {
            TimeStamp.syncSvrTimeStamp(estimateCurTimeStamp);
            Logger.i("ContainerNetworkInterceptor", "trySyncTimeStamp clientTime:%d, nowTime:%d, estimateCurTimeStamp:%d, trySyncDelta:%d, miss:%d, url:%s, protocol:%s",
                    System.currentTimeMillis(), nowTime, estimateCurTimeStamp, trySyncDelta, miss, url, protocol);
        } else {
            Logger.i("ContainerNetworkInterceptor", "no need trySyncTimeStamp clientTime:%d, nowTime:%d, estimateCurTimeStamp:%d, trySyncDelta:%d, miss:%d, url:%s, protocol:%s",
                    System.currentTimeMillis(), nowTime, estimateCurTimeStamp, trySyncDelta, miss, url, protocol);
        }
    }

    private static synchronized void trySyncTimeStampV2(long netDelta, long estimateCurTimeStamp, long trySyncDelta, String url, Protocol protocol) {
        NtpService.TimeInfo timeInfo = NtpService.getInstance().getTimeInfo();
        // Sync is triggered by any one of three conditions. The NTP-adjusted time may be off by
        // more than the delta. This sample's error bound netDelta may be tighter than the stored
        // delta. Or the stored delta may be negative. netDelta is handed over as the new error
        // bound.
        if (Math.abs(timeInfo.adjustedTime - estimateCurTimeStamp) > trySyncDelta ||
                netDelta < timeInfo.delta || timeInfo.delta < 0) {
            NtpService.getInstance().syncTime(estimateCurTimeStamp, netDelta);
            Logger.i("ContainerNetworkInterceptor", "trySyncTimeStampV2 clientTime:%d, nowTime:%d, estimateCurTimeStamp:%d, trySyncDelta:%d, miss:%d, url:%s, protocol:%s, maxTimeErrorRange:%s",
                    System.currentTimeMillis(), timeInfo.adjustedTime, estimateCurTimeStamp, trySyncDelta, timeInfo.adjustedTime - estimateCurTimeStamp, url, protocol, netDelta);
        } else {
            Logger.i("ContainerNetworkInterceptor", "no need trySyncTimeStampV2 clientTime:%d, nowTime:%d, estimateCurTimeStamp:%d, trySyncDelta:%d, miss:%d, url:%s, protocol:%s, maxTimeErrorRange:%s",
                    System.currentTimeMillis(), timeInfo.adjustedTime, estimateCurTimeStamp, trySyncDelta, timeInfo.adjustedTime - estimateCurTimeStamp, url, protocol, netDelta);
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Wall-clock start used to split time spent before sending from time spent on the network.
        long apiStartTime = System.currentTimeMillis();
        Request request = chain.request();
        Call call = chain.call();
        // OkHttp 3.12 binds no call to an Android Network (that was a modified OkHttp's
        // RealCall.getNetwork()), so no connection network info is recorded here.
        RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetail(chain.call());

        long startReq = 0;
        long endReq = 0;

        try {
            Request.Builder builder = request.newBuilder();

            long startReady = SystemClock.elapsedRealtime();
            // The ready hook runs for every request and may edit the builder; its cost is recorded
            // even for Titan requests.
            QuickCallBizLogic.getInstance().onRequestReady(builder, request);
            long readyCost = SystemClock.elapsedRealtime() - startReady;

            Options options = request.tag(Options.class);
            boolean isTitan = options != null && options.isTitan();

            // Titan requests skip the start hook, so startReq and endReq stay 0 and startCost is
            // recorded as 0.
            if (!isTitan) {
                // Missing options force the token. Otherwise, only an extension string that parses
                // as "true" (case-insensitive) forces it, so a missing extension does not.
                boolean isForceAntiToken = options == null || Boolean.parseBoolean(options.getExtension("isForceAntiToken"));

                startReq = SystemClock.elapsedRealtime();

                QuickCallBizLogic.getInstance().onRequestStart(builder, request, isForceAntiToken);
                endReq = SystemClock.elapsedRealtime();
            }

            if (retryDetailModel != null) {
                retryDetailModel.readyCost = readyCost;
                retryDetailModel.startCost = endReq - startReq;
                retryDetailModel.hasReadyCost = true;
                retryDetailModel.hasStartCost = true;
            }

            request = builder.build();

            // OkHttp provides a connection only to network interceptors, so in an
            // application-interceptor position this is null and only the else branch logs.
            Connection connection = chain.connection();

            String connIp = "";
            String inetInfo = "";
            int ipRank = 0;
            String uniqueMark = "";
            InetSocketAddress inetSocketAddress = null;
            if (connection != null && connection.route() != null && connection.route().socketAddress() != null) {
                inetSocketAddress = connection.route().socketAddress();
                if (inetSocketAddress != null) {
                    Logger.i("ContainerNetworkInterceptor", "ConnectionInfo：%s", connection.toString());
                    // IP type and unique mark come only from DnsSocketAddress; any other address
                    // type leaves rank 0 and an empty mark.
                    if (inetSocketAddress instanceof DnsSocketAddress) {
                        DnsDetail pddInetSocketAddress = ((DnsSocketAddress) inetSocketAddress).dnsDetail;
                        if (pddInetSocketAddress != null) {
                            ipRank = pddInetSocketAddress.ipType;
                            uniqueMark = pddInetSocketAddress.ipTypeUniqueMark;
                        }

                    } else {
                        Logger.w("ContainerNetworkInterceptor", "miss PddInetSocketAddress,url:%s", request.url());
                    }
                    InetAddress inetAddress = inetSocketAddress.getAddress();
                    if (inetAddress != null) {
                        connIp = SensitiveApiGuard.getHostAddress(inetAddress);
                    }
                }

                inetInfo = connIp;//添加上inetInfo
            } else {
                Logger.e("ContainerNetworkInterceptor", "connection is null, requestUrl:%s", request.url());
            }

            // These fields are written even without a connection, as rank "0", empty IP and "0"
            // for IPv6.
            if (retryDetailModel != null) {
                retryDetailModel.tfSLIptype = String.valueOf(ipRank);
                retryDetailModel.tfSLVip = inetInfo;
                retryDetailModel.tfSLIpv6 = IpUtils.isIpv6(connIp) ? "1" : "0";
                retryDetailModel.afSLIptypeUniqueId = uniqueMark;
            }

            // Taken after all header work, so the measured network cost covers only
            // chain.proceed().
            long preCost = System.currentTimeMillis();
            if (!TextUtils.isEmpty(connIp)) {
                request = request.newBuilder().header("vip", connIp).build();
                Logger.i("ContainerNetworkInterceptor", "addvip:%s", connIp);
            }
            Response response = chain.proceed(request);
            long netCost = System.currentTimeMillis();

            // Logged only when setup took over 500 ms or the network leg over 1000 ms.
            if (preCost - apiStartTime > 500 || netCost - preCost > 1000) {
                Logger.i("ContainerNetworkInterceptor", "preCost:%d ,networkCost:%d", preCost - apiStartTime, netCost - preCost);
            }

            long apiNetCost = netCost - preCost;
            processYakTimeInfo(apiNetCost, response);

            long processCost = System.currentTimeMillis() - netCost;
            Logger.v("ContainerNetworkInterceptor", "url:%s apiNetCost:%d, processYakTimeInfo cost:%d", request.url(), apiNetCost, processCost);


            if (options == null) {
                Logger.e("ContainerNetworkInterceptor", "callOption is null, request:%s", request.toString());
            }

            return response;
        } catch (Exception e) {
            HttpUrl httpUrl = request.url();
            String url = httpUrl == null ? "null" : request.url().toString();
            try {
                Logger.e("ContainerNetworkInterceptor", "url:%s, connStr:%s, e:%s", url, chain.connection() != null ? chain.connection().toString() : "null", e.toString());
            } catch (Throwable th) {
                Logger.e("ContainerNetworkInterceptor", "url:%s, exception again:%s", url, th.toString());
            }
            throw e;
        }
    }


}
