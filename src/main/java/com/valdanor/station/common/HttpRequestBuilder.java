/*
 * Builds QuickCall HTTP requests through the nested CallBuilder and runs them, turning string
 * responses into JsonCallback results and reporting timing metrics for the call. create seeds a
 * RequestDetailModel record and the retry and redirect settings, CallBuilder methods fill in the
 * query and body, and build wraps the finished QuickCall. call wraps the caller's JsonCallback so
 * responses pass through parseEntity, which may log the user out or broadcast a risk message
 * instead of returning an entity, and both callback paths then call reportTrack. The timings map
 * is shared by the callback, recordServerCost and reportTrack, so a second call on the same
 * instance would add to the same map.
 */
package com.valdanor.station.common;

import android.app.PddActivityThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.connectivity.util.ConnectivityUtils;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;
import com.valdanor.station.R;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.functional.UrlParser;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.report.ReportManager;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.util.PageStatsUtil;
import com.valdanor.station.util.StartupUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequestBuilder {
    /**
     * Experiment key; when it is on and the login delay has not passed, create marks the request's
     * record with e_f_limit set to 1.
     */
    private static final String AB_NO_LONGLINK_2220 = "ab_station_no_longlink_22200";
    /**
     * Long-valued metrics for one call, written from the callback, recordServerCost and
     * reportTrack, and sent as the report's long fields.
     */
    final Map<String, Long> timings = new HashMap<>();
    private QuickCall quickCall;
    /**
     * Copied from CallBuilder.startTime and subtracted from System.currentTimeMillis to give
     * request_http_time.
     */
    private long requestStartTime = 0;//HttpRequestBuilder call 请求的开始时间
    /**
     * Elapsed-realtime at construction; reportTrack measures v_start_to_qc_start from it and drops
     * the value when the difference is negative.
     */
    private long createTime = SystemClock.elapsedRealtime();

    /**
     * Builds the QuickCall used by call and enqueue and keeps the builder's start time.
     */
    private HttpRequestBuilder(CallBuilder callBuilder) {
        quickCall = callBuilder.builder.build();
        requestStartTime = callBuilder.startTime;
    }

    /**
     * Entry point: returns a CallBuilder whose QuickCall builder carries a fresh
     * RequestDetailModel as its record, with host checking off, legacy redirect following on and a
     * retry count of 3.
     */
    public static CallBuilder create(String url) {
        RequestDetailModel requestDetailModel = new RequestDetailModel();

        // The flag travels with the request as e_f_limit and is read back from the record in
        // reportTrack.
        boolean NoLongLinkAb = AbTest.isTrue(AB_NO_LONGLINK_2220, true) && !LoginStatusTracker.isLoginDelayPassed();

        NullSafeOps.safeMapPut(requestDetailModel.passThroughFieldsMap, "e_f_limit", NoLongLinkAb ? "1" : "0");
        // With network cost tracking on, the pre-handle start time is stamped, and the OkHttp link
        // flag is set unless the long-link path is active.
        if (StartupUtils.isNetworkCostEnabled()) {
            requestDetailModel.prehandleApiStartTs = SystemClock.elapsedRealtime();
            if (!StartupUtils.isLongLinkRequest()) {
                requestDetailModel.andOkhttpLink = true;
            }
        }

        return new CallBuilder(new QuickCall.Builder().setRecord(requestDetailModel)
                .setUrl(url)
                .setCheckHostEnabled(false)
                .setFollowRedirectsLegacy(true)
                .setRetryCount(3));
    }

    /**
     * Adapts a JsonCallback to QuickCall's string callback; jsonCallback may be null, in which
     * case the request still runs and is reported but no one is notified.
     */
    private <T> QuickCall.Callback<String> wrapCallback(final JsonCallback<T> jsonCallback) {
        return new QuickCall.Callback<String>() {

            @Override
            public void onFailure(IOException e) {
                // Transport failure: the caller gets code -1 with a fixed message, then
                // request_http_time is stored and the exception text is reported with isOnFailure
                // set.
                PLog.e("PDD.StationCall", "onFailure: " + e.getMessage());
                if (jsonCallback != null) {
                    jsonCallback.onFailure(-1, "网络异常，请重试");
                }
                final long timeNano = SystemClock.elapsedRealtime();
                final long timeMill = System.currentTimeMillis();

                // Wall-clock duration since the builder was made; e.g. start 1000 and now 1350
                // give 350.
                NullSafeOps.safeMapPut(timings, "request_http_time", timeMill - requestStartTime);
                reportTrack(timeNano, true, null, e.toString());
            }

            @Override
            public void onResponse(HttpErrorResponse<String> errorResponse) {
                final long timeNano = SystemClock.elapsedRealtime();
                final long timeMill = System.currentTimeMillis();
                // Stays null unless parsing yields an entity; a null entity makes reportTrack tag
                // the call with is_error 1.
                StationBaseHttpEntity httpEntity = null;
                NullSafeOps.safeMapPut(timings, "request_http_time", timeMill - requestStartTime);

                try {
                    // A null response is answered with the -2 network error message.
                    if (errorResponse == null) {
                        PLog.e("PDD.StationCall", "response == null");
                        ConsumerUtil.acceptIfNonNull(jsonCallback,
                                callback -> failWithNetError(callback));
                        return;
                    }
                    // An error body is parsed like a normal body and a parsed entity's own code
                    // and message go to the caller; when parseEntity returns null, the caller
                    // hears only what parseEntity itself sent.
                    if (errorResponse.errorBody() != null) {
                        PLog.e("PDD.StationCall", "response.errorBody:" + errorResponse.errorBody());
                        httpEntity = parseEntity(errorResponse, errorResponse.errorBody(), jsonCallback);
                        if (httpEntity != null) {
                            final int errorCode = httpEntity.errorCode;
                            final String errorMsg = httpEntity.errorMsg;
                            ConsumerUtil.acceptIfNonNull(jsonCallback, callback -> failWithCode(errorCode, errorMsg, callback));
                        }
                        return;
                    }

                    //server响应
                    final Request request = quickCall.getRawRequest();
                    // Logs URL and body of the sent request; writeTo copies the body into a buffer
                    // so it can be read back as UTF-8 text.
                    if (request != null) {
                        PLog.i("PDD.StationCall", "url: " + request.url());
                        RequestBody requestBody = request.body();
                        if (requestBody != null) {
                            okio.Buffer requestBuffer = new okio.Buffer();
                            requestBody.writeTo(requestBuffer);
                            PLog.i("PDD.StationCall", "request param: " + requestBuffer.readString(StandardCharsets.UTF_8));
                        }
                    }

                    // Server-side timing passed to onResult; it stays empty when the header is
                    // missing or its cost is not above zero.
                    final HashMap<String, String> serverTextMap = new HashMap<>();
                    recordServerCost(errorResponse, serverTextMap);

                    String responseBody = errorResponse.body();
                    PLog.i("PDD.StationCall", "response.body: " + responseBody);
                    // A null entity means parseEntity already dealt with the response (unreadable
                    // body, logout or risk challenge), so no result is delivered.
                    httpEntity = parseEntity(errorResponse, responseBody, jsonCallback);
                    if (httpEntity == null) return;
                    T data = null;
                    // The body is parsed a second time into the caller's type T; the base entity
                    // above only drives error handling.
                    if (jsonCallback != null) data = jsonCallback.parse(responseBody);

                    // deserialize_time runs from the response moment to the end of parsing;
                    // process_time covers the caller's onResult.
                    final long deserializeTime = System.currentTimeMillis();
                    HttpRequestBuilder.this.timings.put("deserialize_time", deserializeTime - timeMill);

                    if (jsonCallback != null) jsonCallback.onResult(errorResponse.code(), data, serverTextMap);

                    HttpRequestBuilder.this.timings.put("process_time", System.currentTimeMillis() - deserializeTime);


                } catch (Throwable throwable) {
                    // Any exception lands here, including one thrown by the caller's parse or
                    // onResult; in silent or debug mode the raw message goes to the caller with no
                    // crash report, otherwise it is reported as handled and a generic retry
                    // message is sent.
                    PLog.e("PDD.StationCall", NullSafeOps.safeThrowableMessage(throwable));
                    if (AppInfo.isSilent() || AppInfo.isDebugEnabled()) {
                        if (jsonCallback != null) {
                            jsonCallback.onFailure(-1, NullSafeOps.safeThrowableMessage(throwable));
                        }
                        return;
                    }
                    CrashPlugin.getInstance().reportHandled(throwable);
                    if (jsonCallback != null) {
                        jsonCallback.onFailure(-1, "网络不稳定，请稍后重试");
                    }
                } finally {
                    // Runs on every exit path, the early returns included, so the response is
                    // reported once with whatever entity was parsed.
                    reportTrack(timeNano, false, httpEntity, "");
                }

            }
        };
    }

    /**
     * Reads the server-side cost from the "yak-timeinfo" response header.
     */
    private void recordServerCost(HttpErrorResponse<String> errorResponse, Map<String, String> serverTextMap) {
        // Without a raw response or the header, nothing is recorded.
        final Response response = errorResponse.raw();
        if (response != null) {
            String timeInfo = response.header("yak-timeinfo");
            if (!TextUtils.isEmpty(timeInfo)) {
                // The header is split on a literal pipe and the second field is the cost; e.g.
                // "a|42|b" gives 42, which goes into both maps, while a value not above zero is
                // dropped.
                String[] split = TextUtils.split(timeInfo, "\\|");
                if (split != null && split.length >= 2) {
                    String serverCost = split[1];
                    if (!TextUtils.isEmpty(serverCost)) {
                        long cost = NumberUtils2.parseLong(serverCost);
                        if (cost > 0) {
                            NullSafeOps.safeMapPut(serverTextMap, "server_cost", String.valueOf(cost));
                            NullSafeOps.safeMapPut(timings, "server_cost", cost);
                        }
                    }
                }
            }
        }
    }

    /**
     * Assembles one custom report from tags, extras and the shared timings, then hands it to
     * ReportManager; each duration is written only when end minus start is not negative, so unset
     * or out-of-order stamps are skipped.
     */
    private void reportTrack(long timeNano, boolean isOnFailure, StationBaseHttpEntity httpEntity, String exceptionStr) {
        final Map<String, String> tags = new HashMap<>();
        // The request path is tagged only when the switch is on; a URL parse error is logged and
        // the tag left out.
        if (AbUtils.isCallTag()) {
            try {
                tags.put("request_url", UrlParser.parseUrl(quickCall.getUrl()).path);
            } catch (Exception e) {
                Logger.e("PDD.StationCall", e);
            }
        }
        Map<String, String> extras = new HashMap<>();
        try {
            extras.put("longLinkIntercept", StartupUtils.isLongLinkRequest() ? "1" : "0");
            if (isOnFailure) {
                extras.put("onFailureException", exceptionStr != null ? exceptionStr : "");
            }
        } catch (Exception e) {
            Logger.e("PDD.StationCall", "longLinkIntercept error" + NullSafeOps.safeExceptionMessage(e));
        }
        // Without an entity the call counts as an error; with one, is_error follows whether
        // errorCode is nonzero, and error_code is added only in that case.
        if (httpEntity != null) {
            if (httpEntity.errorCode != 0) {
                NullSafeOps.safeMapPut(tags, "error_code", String.valueOf(httpEntity.errorCode));
            }
            NullSafeOps.safeMapPut(tags, "is_error", httpEntity.errorCode != 0 ? "1" : "0");
            NullSafeOps.safeMapPut(extras, "error_msg", httpEntity.errorMsg);
        } else {
            NullSafeOps.safeMapPut(tags, "is_error", "1");
        }
        NullSafeOps.safeMapPut(timings, "onfailure", isOnFailure ? 1L : 0L);

        // Metrics come from the RequestDetailModel tagged on the raw request; without it only
        // page, login, network and business-type fields are added.
        final Request rawRequest = quickCall.getRawRequest();
        RequestDetailModel metricsModel = getNetMetrics(rawRequest);
        if (metricsModel != null) {
            //qc
            NullSafeOps.safeMapPut(timings, "v_resp_code", (long) metricsModel.qcRespCode);
            // Example: QC start 100 and end 160 give v_totalcost 60; if the end is still 0 the
            // difference is negative and nothing is written.
            if (metricsModel.handleRespQcApiEndTs - metricsModel.prehandleQcApiStartTs >= 0) {
                NullSafeOps.safeMapPut(timings, "v_totalcost", metricsModel.handleRespQcApiEndTs - metricsModel.prehandleQcApiStartTs);
            }
            if (metricsModel.prehandleQcApiStartTs - createTime >= 0) {
                NullSafeOps.safeMapPut(timings, "v_start_to_qc_start", metricsModel.prehandleQcApiStartTs - createTime);
            }
            if (timeNano - metricsModel.handleRespQcApiEndTs >= 0) {
                NullSafeOps.safeMapPut(timings, "v_qc_end_to_callback", timeNano - metricsModel.handleRespQcApiEndTs);
            }
            NullSafeOps.safeMapPut(extras, "e_trace_id", getTraceId(rawRequest));
            NullSafeOps.safeMapPut(extras, "e_f_limit", NullSafeOps.safeMapGet(metricsModel.passThroughFieldsMap, "e_f_limit"));
            //ll
            boolean isTitan = metricsModel.llStartTs != 0;
            NullSafeOps.safeMapPut(tags, "request_type", isTitan ? "titan" : "http");
            NullSafeOps.safeMapPut(extras, "ab_LL", StartupUtils.isLongLinkRequest() ? "1" : "0");
            if (isTitan) {
                NullSafeOps.safeMapPut(tags, "f_LL_error", metricsModel.andLLStatusCode + "");

                if (metricsModel.llEndTs - metricsModel.llStartTs >= 0) {
                    NullSafeOps.safeMapPut(timings, "v_LL_totalcost", metricsModel.llEndTs - metricsModel.llStartTs);
                }
                if (metricsModel.llStartTs - metricsModel.prehandleQcApiStartTs >= 0) {
                    NullSafeOps.safeMapPut(timings, "v_qc_start_to_LL_start", metricsModel.llStartTs - metricsModel.prehandleQcApiStartTs);
                }
                if (metricsModel.handleRespQcApiEndTs - metricsModel.llEndTs >= 0) {
                    NullSafeOps.safeMapPut(timings, "v_LL_end_to_qc_end", metricsModel.handleRespQcApiEndTs - metricsModel.llEndTs);
                }
            }
            //sl
            final RequestDetailModel.RetryDetailModel retryDetailModel = (metricsModel.retryDetailModels != null) ? metricsModel.getCurrentRetryDetail() : null;

            boolean hasSL = retryDetailModel != null && retryDetailModel.slSendTs != 0;
            NullSafeOps.safeMapPut(tags, "e_SL_has", hasSL ? "1" : "0");
            if (hasSL) {
                NullSafeOps.safeMapPut(tags, "f_SL_error", retryDetailModel.andSLStatusCode + "");

                if (retryDetailModel.slRespTs - retryDetailModel.slSendTs >= 0) {
                    NullSafeOps.safeMapPut(timings, "v_SL_totalcost", retryDetailModel.slRespTs - retryDetailModel.slSendTs);
                }
                if (retryDetailModel.dnsEndTime - retryDetailModel.dnsStartTime >= 0) {
                    NullSafeOps.safeMapPut(timings, "v_SL_dns", retryDetailModel.dnsEndTime - retryDetailModel.dnsStartTime);
                }
                if (retryDetailModel.secureConnectEndTs - retryDetailModel.secureConnectStartTs >= 0) {
                    NullSafeOps.safeMapPut(timings, "v_SL_secureconnect", retryDetailModel.secureConnectEndTs - retryDetailModel.secureConnectStartTs);
                }
                if (retryDetailModel.requestHeadersEndTs - retryDetailModel.requestHeadersStartTs >= 0) {
                    NullSafeOps.safeMapPut(timings, "v_SL_requestheaders", retryDetailModel.requestHeadersEndTs - retryDetailModel.requestHeadersStartTs);
                }
                if (retryDetailModel.requestBodyEndTs - retryDetailModel.requestBodyStartTs >= 0) {
                    NullSafeOps.safeMapPut(timings, "v_SL_requestbody", retryDetailModel.requestBodyEndTs - retryDetailModel.requestBodyStartTs);
                }
                if (retryDetailModel.responseHeadersEndTs - retryDetailModel.responseHeadersStartTs >= 0) {
                    NullSafeOps.safeMapPut(timings, "v_SL_responseheaders", retryDetailModel.responseHeadersEndTs - retryDetailModel.responseHeadersStartTs);
                }
                if (retryDetailModel.responseBodyEndTs - retryDetailModel.responseBodyStartTs >= 0) {
                    NullSafeOps.safeMapPut(timings, "v_SL_responsebody", retryDetailModel.responseBodyEndTs - retryDetailModel.responseBodyStartTs);
                }
                if (retryDetailModel.connectEndTs - retryDetailModel.connectStartTs >= 0) {
                    NullSafeOps.safeMapPut(timings, "v_SL_connect", retryDetailModel.connectEndTs - retryDetailModel.connectStartTs);
                }

                if (retryDetailModel.slSendTs - metricsModel.prehandleQcApiStartTs >= 0) {
                    NullSafeOps.safeMapPut(timings, "v_qc_start_to_SL_start", retryDetailModel.slSendTs - metricsModel.prehandleQcApiStartTs);
                }
                if (metricsModel.handleRespQcApiEndTs - retryDetailModel.slRespTs >= 0) {
                    NullSafeOps.safeMapPut(timings, "v_SL_end_to_qc_end", metricsModel.handleRespQcApiEndTs - retryDetailModel.slRespTs);
                }
            }
            // Gap from long-link end to short-link send, present only when both paths ran.
            if (hasSL && isTitan) {
                if (retryDetailModel.slSendTs - metricsModel.llEndTs >= 0) {
                    NullSafeOps.safeMapPut(timings, "v_LL_to_SL", retryDetailModel.slSendTs - metricsModel.llEndTs);
                }
            }
            // is_business is 1 only for a 200 response code.
            NullSafeOps.safeMapPut(tags, "is_business", metricsModel.qcRespCode == 200 ? "1" : "0");
        }
        NullSafeOps.safeMapPut(tags, "page_name", PageStatsUtil.getCurrentPagePath());
        NullSafeOps.safeMapPut(tags, "login_status", AppSession.getInstance().getUserInfo().isLogin() ? "1" : "0");
        NullSafeOps.safeMapPut(tags, "reachability_status", ConnectivityUtils.getNetworkType(AppContextProvider.getContext()) + "");

        NullSafeOps.safeMapPut(extras, "biz_type", AppSession.getInstance().getUserInfo().getBizType() + "");
        // Everything stored in timings during the call goes out as long fields under the fixed
        // report id.
        CustomReport customReport = new CustomReport.CustomReportBuilder().setLongFields(timings)
                .setTags(tags).setExtras(extras).setReportId(70231L).build();
        ReportManager.getInstance().report(customReport);
    }

    /**
     * Returns the trace id from the request's tagged record, or an empty string when the request
     * or record is missing.
     */
    private String getTraceId(Request rawRequest) {
        if (rawRequest != null) {
            RequestDetailModel metricsModel = rawRequest.tag(RequestDetailModel.class);
            if (metricsModel != null) {
                return metricsModel.traceId;
            }
        }
        return "";
    }

    /**
     * Null when there is no raw request or no record tagged on it.
     */
    private RequestDetailModel getNetMetrics(Request rawRequest) {
        if (rawRequest != null) {
            return rawRequest.tag(RequestDetailModel.class);
        }
        return null;
    }

    /**
     * Broadcasts a RISK_CHALLENGE_MESSAGE with the error code, verify token and request URL; the
     * URL stays empty if reading it throws.
     */
    private void sendRiskMessage(HttpErrorResponse<String> errorResponse, StationBaseHttpEntity httpEntity) {
        String url = "";
        try {
            url = errorResponse.raw().request().url().toString();
        } catch (Exception e) {
            Logger.e("PDD.StationCall", NullSafeOps.safeExceptionMessage(e));
        }
        try {
            JsonMessage jsonMessage = new JsonMessage("RISK_CHALLENGE_MESSAGE");
            // The token is read from the error body when present, else from the body, through an
            // Optional chain with an empty-string fallback.
            String riskBody = errorResponse.errorBody() != null ? errorResponse.errorBody() : errorResponse.body();
            String verifyAuthToken = ConsumerUtil.Optional.of(JsonUtil.fromJson(riskBody, RiskEnitiy.class))
                    .map(riskEntity -> getRiskResult(riskEntity))
                    .map(result -> getVerifyToken(result))
                    .orElse("");
            // Any exception while building or sending is logged and swallowed, so the callback
            // flow goes on.
            jsonMessage.data.put("errorCode", httpEntity.errorCode);
            jsonMessage.data.put("verifyAuthToken", verifyAuthToken);
            jsonMessage.data.put("requestUrl", url);
            MessageCenter2.getInstance().sendMessage(jsonMessage);
        } catch (Exception e) {
            Logger.e("PDD.StationCall", NullSafeOps.safeExceptionMessage(e));
        }
    }

    private static RiskEnitiy.RiskResult getRiskResult(RiskEnitiy e) {
        return e.result;
    }

    private static String getVerifyToken(RiskEnitiy.RiskResult result) {
        return result.verifyAuthToken;
    }


    /**
     * Returns the parsed entity, or null after handling the case itself: an unreadable body sends
     * -2 to the caller, logout codes log the user out, and risk codes broadcast a risk message;
     * other codes, zero or not, are returned for the caller to handle.
     */
    private <T> StationBaseHttpEntity parseEntity(HttpErrorResponse<String> errorResponse, String body, JsonCallback<T> jsonCallback) {
        StationBaseHttpEntity baseEntity = parseBaseEntity(body);
        if (baseEntity == null) {
            Logger.i("PDD.StationCall", "entity == null");

            ConsumerUtil.acceptIfNonNull(jsonCallback, callback -> notifyNetError(callback));
            return null;
        }

        // Example: 40001 always logs out, while 40032 does so only when ab_error_code_ignore_40032
        // is off.
        if (baseEntity.errorCode == 40001 ||
                (baseEntity.errorCode == 40032 && !AbTest.isTrue("ab_error_code_ignore_40032", true))) {
            Logger.i("PDD.StationCall", "logout errorCode:" + baseEntity.errorCode);
            String url = "";
            try {
                url = errorResponse.raw().request().url().toString();
            } catch (Exception e) {
                Logger.e("PDD.StationCall", "handleBody: " + NullSafeOps.safeExceptionMessage(e));
            }
            // No failure callback is sent on this path, so the caller's JsonCallback gets no reply
            // for a logout code.
            LogoutHelper.logout(PddActivityThread.currentApplication(), "StationCall", "url: " + url + ", errorCode: " + baseEntity.errorCode);

            return null;
        }

        /*
         * 风控相关的Error Code
         */
        boolean isRiskError = baseEntity.errorCode == 40002003
                || baseEntity.errorCode == 54001;
        // Codes 40002003 and 54001 are answered with a risk message only; the caller gets no
        // callback.
        if (isRiskError) {
            Logger.i("PDD.StationCall", "risk errorCode)");
            sendRiskMessage(errorResponse, baseEntity);
            return null;
        }

        return baseEntity;
    }

    /**
     * A null result here is treated by parseEntity as an unreadable body.
     */
    private StationBaseHttpEntity parseBaseEntity(String json) {
        return JsonUtil.fromJson(json, StationBaseHttpEntity.class);
    }

    /**
     * Used by parseEntity for an unreadable body; sends -2 with the network error string from
     * resources.
     */
    private static void notifyNetError(JsonCallback jsonCallback) {
        jsonCallback.onFailure(-2, AppContextProvider
                .getContext()
                .getResources()
                .getString(R.string.station_net_error_toast));
    }

    /**
     * Passes the server's own code and message straight to the caller.
     */
    private static void failWithCode(int errorCode, String errorMsg, JsonCallback jsonCallback) {
        jsonCallback.onFailure(errorCode, errorMsg);
    }

    /**
     * Used for a null response; sends the same -2 network error string as notifyNetError.
     */
    private static void failWithNetError(JsonCallback jsonCallback) {
        jsonCallback.onFailure(-2, AppContextProvider.getContext()
                .getResources()
                .getString(R.string.station_net_error_toast));
    }

    /**
     * Runs the request asynchronously through the wrapping callback, so parsing, logout and risk
     * handling, and reporting all apply.
     */
    public <T> void call(JsonCallback<T> callback) {
        quickCall.enqueue(wrapCallback(callback));
    }

    /**
     * Enqueues the caller's callback directly, bypassing the wrapper: no entity parsing, error
     * mapping or metrics report take place.
     */
    public <T> void enqueue(QuickCall.Callback<T> callback) {
        quickCall.enqueue(callback);
    }

    /**
     * Fluent setup handed out by create; each method changes the wrapped QuickCall builder and
     * returns this, and build turns it into a runnable HttpRequestBuilder.
     */
    public static class CallBuilder {
        private QuickCall.Builder builder;
        public long startTime;

        public CallBuilder(QuickCall.Builder builder) {
            this.builder = builder;
            // The start time for request_http_time is taken when the builder is made, not when the
            // call is enqueued, so setup time counts too.
            this.startTime = TimeStamp.getRealLocalTimeV2();
        }

        /**
         * Sends the request as a GET, without a body.
         */
        public CallBuilder get() {
            this.builder.clearBody();
            return this;
        }

        public CallBuilder headers(Map<String, String> headerMap) {
            try {
                // The map is applied as query parameters, not headers; an IllegalArgumentException
                // is logged and reported as handled and chaining goes on.
                builder.setQueryParams(headerMap);
            } catch (IllegalArgumentException e) {
                Logger.e("PDD.StationCall", "headers" + e.getMessage());
                CrashPlugin.getInstance().reportHandled(e);
            }
            return this;
        }

        public CallBuilder tag(Object tag) {
            builder.setTag(tag);
            return this;
        }

        public CallBuilder params(Map<String, String> paramMap) {
            // The map is sent as a JSON body.
            builder.setJsonMap(paramMap);
            return this;
        }

        public CallBuilder post(String json) {
            builder.setJsonString(json);
            return this;
        }

        public CallBuilder body(String formBody) {
            builder.setFormBody(formBody);
            return this;
        }

        public CallBuilder method(String method, RequestBody requestBody) {
            // The first argument is used as the form part name, not as an HTTP method.
            builder.addFormPart(method, requestBody);
            return this;
        }

        public HttpRequestBuilder build() {
            // Each build makes a new instance with its own timings map.
            return new HttpRequestBuilder(this);
        }
    }
}
