/*
 * Wraps every request: for non-SDK requests it may add a verify-auth-token header, then records
 * request metadata on the call's RequestDetailModel, proceeds, and records response metadata.
 * Response handling reads the client IP, content type, titan-version, x-b3-trace and gw-ext
 * headers. When the request's Options ask for it and the content type is textual, it peeks the
 * full body and extracts a non-zero error code with Gson. When network capture is enabled, request
 * and response bodies and headers are copied onto the model as strings.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.http.entity.HttpError;
import com.valdanor.pinduoduo.net_adapter.hera.report.RequestTimeCostMonitor;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.riskcontrol.SpecialCode54001ServiceHolder;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.riskcontrol.VerifyAuthTokenHeaders;
import com.valdanor.pinduoduo.net_base.hera.LazyAbHelper;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;
import com.valdanor.pinduoduo.net_interface.hera.ClientInfoManager;
import com.valdanor.pinduoduo.arch.quickcall.util.RequestDetailUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;
import okio.Buffer;

public class WrapperInterceptor implements Interceptor {
    /**
     * A single static Gson shared by parseHttpError across all instances and threads.
     */
    private final static Gson gson = new Gson();
    /**
     * parseHttpError treats error codes in this list as no error.
     */
    private final static List<Integer> ignoredErrorCodes = new ArrayList<Integer>() {
        {
            add(1000000);
        }
    };
    /**
     * Copied into requestDetailModel.compat on every intercept. The no-arg constructor passes
     * false.
     */
    private boolean compat = false;
    /**
     * Controls how strict the body pre-check in parseHttpError is.
     */
    private final static LazyAbHelper parseErrorCodeCompatFlag = new LazyAbHelper("ab_use_compat_logci_parse_errorcode_70700", true,true);
    public WrapperInterceptor() {
        this(false);
    }

    public WrapperInterceptor(boolean compat) {
        this.compat = compat;
    }

    /**
     * The header name and value come from VerifyAuthTokenHeaders for this URL. Nothing is added
     * when the pair is null, the name is empty or the value is null. header() replaces any
     * existing header with that name.
     */
    private static void applyVerifyAuthToken(Request.Builder built, Request sourceRequest) {
        String url = sourceRequest.url().toString();
        Pair<String, String> headerKv = VerifyAuthTokenHeaders.buildVerifyAuthTokenHeader(url);
        if (headerKv != null && !TextUtils.isEmpty(headerKv.first) && headerKv.second != null) {
            built.header(headerKv.first, headerKv.second);
        }
    }

    /**
     * Runs before proceed, so the start timestamps exclude time spent downstream. Does nothing
     * when there is no detail model.
     */
    private void collectRequestInfo(Request request, RequestDetailModel requestDetailModel, Options options) {
        if (null != requestDetailModel) {
            try {
                // A failure in Process.myTid is swallowed, leaving threadId at its previous value.
                int mTid = Process.myTid();
                requestDetailModel.threadId = mTid;
            } catch (Throwable ignored) {
            }
            // elapsedRealtime is used for measuring durations, and currentTimeMillis gives a
            // wall-clock timestamp.
            requestDetailModel.requestStartTime = SystemClock.elapsedRealtime();
            requestDetailModel.requestStartTimestamp = System.currentTimeMillis();
            requestDetailModel.monitorState = RequestTimeCostMonitor.getMonitorState();
            requestDetailModel.monitoringFlag = RequestTimeCostMonitor.isMonitoring() ? "1" : "0";
            requestDetailModel.monitorInfo = RequestTimeCostMonitor.getMonitorInfo();

            requestDetailModel.method = request.method();
            if (null != request.url()) {
                requestDetailModel.url = request.url().toString();
            }

            // Options extensions overwrite the platform and page id. Without Options both keep
            // their existing values.
            if (null != options) {
                requestDetailModel.apiPlatform = options.getExtension("apiPlatform");
                requestDetailModel.srcPageId = options.getExtension("srcPageId");
            }

            // An empty platform, whatever its source, falls back to "android".
            if (android.text.TextUtils.isEmpty(requestDetailModel.apiPlatform)) {
                // 默认安卓平台
                Logger.i("WrapperInterceptor", "platform is null ,use android platform default");
                requestDetailModel.apiPlatform = "android";
            }

            try {
                // Bodies and headers are captured only while network capture is enabled.
                if (com.valdanor.pinduoduo.net_adapter.hera.netcapture.NetModelDispatcher.isCaptureEnabled()) {
                    String body = "";
                    RequestBody requestBody = request.body();
                    if (null != requestBody) {
                        Buffer buffer = new Buffer();
                        // The body is serialized into a separate in-memory Buffer and decoded as
                        // UTF-8. An empty body is stored as an empty string.
                        requestBody.writeTo(buffer);
                        long contentLength = buffer.size();
                        byte[] bytes = new byte[(int) contentLength];
                        if (contentLength > 0) {
                            buffer.readFully(bytes);
                            body = new String(bytes, Util.UTF_8);
                        }
                        requestDetailModel.requestBody = body;
                    }
                    // Headers are captured even when the request has no body.
                    requestDetailModel.requestHeaders = com.valdanor.pinduoduo.net_adapter.hera.netcapture.NetModelDispatcher.formatHeaders(
                    		request.headers());
                }
            } catch (Throwable t) {
                // Capture failures are logged and never stop the request.
                Logger.e("WrapperInterceptor", "debug mode collect requestBody:%s", NullSafeOps.getThrowableMessage(t));
            }
        }
    }

    /**
     * Runs after proceed and reads only headers and a peeked copy of the body, so the response
     * returned to callers keeps its unread body.
     */
    private void collectResponseInfo(Response response, RequestDetailModel requestDetailModel, Options options) {
        if (null != requestDetailModel) {
            // The shard client IP is stored whenever a detail model exists, even when there is no
            // response.
            requestDetailModel.shardClientIp = ClientInfoManager.getInstance().getShardValue("client_ip");
            String clientIp = "";
            String contentType = "";
            if (null != response && null != response.headers()) {
                response.code();
                // An absent cip header yields "-" and an absent Content-Type yields "", so
                // contentType is never null here.
                clientIp = response.header("cip", "-");
                contentType = response.header("Content-Type", "");

                requestDetailModel.cip = clientIp;
                String titanVersion = response.header("titan-version");
                String chiru_org = response.header("chiru-org", "");
                requestDetailModel.chiruOrg = chiru_org;
                // Only the exact value "1" sets the flag to "1". An absent header or any other
                // value gives "0".
                if (TextUtils.equals("1", titanVersion)) {
                    requestDetailModel.titanVersionFlag = "1";
                } else {
                    requestDetailModel.titanVersionFlag = "0";
                }
                try {
                    // With OptNet enabled the trace header is always parsed. Otherwise it is
                    // parsed only when the AB flag, which defaults to true, is on. Both paths
                    // store the result the same way.
                    if(OptNetUtils.isOptNetEnabled()){
                        if (response.header("x-b3-trace") != null) {
                            String traceHeader = response.header("x-b3-trace");
                            // The first "|"-separated field decides the hit. Boolean.parseBoolean
                            // returns true only for "true", ignoring case, so "true|abc" gives
                            // true and "1|abc" gives false.
                            String[] traces = TextUtils.split(traceHeader, "\\|");
                            if (traces != null && traces.length > 0) {
                                boolean hit = Boolean.parseBoolean(traces[0]);
                                requestDetailModel.b3TraceHit = hit;
                            }
                        }
                    }else  {
                        boolean useXb3Trace = AbTest.isTrue("ab_enable_use_x_b3_trace_headers_67900", true);
                        if(useXb3Trace) {
                            if (response.header("x-b3-trace") != null) {
                                String traceHeader = response.header("x-b3-trace");
                                String[] traces = TextUtils.split(traceHeader, "\\|");
                                if (traces != null && traces.length > 0) {
                                    boolean hit = Boolean.parseBoolean(traces[0]);
                                    requestDetailModel.b3TraceHit = hit;
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger.e("WrapperInterceptor", "handle b3 trace occur error:%s", NullSafeOps.getThrowableMessage(t));
                }
                try {
                    // 解析返回的gw-ext
                    String gwExt = response.header("gw-ext");
                    // The header holds semicolon-separated key=value pairs; for example, "a=1;b=2"
                    // gives {a=1, b=2}. Entries without exactly two parts are dropped, such as
                    // "a=b=c" or "a=" (split removes the trailing empty part). Empty keys are
                    // skipped, and a later duplicate key overwrites an earlier one.
                    HashMap<String, String> outGw = new HashMap<>(1);
                    if (!TextUtils.isEmpty(gwExt)) {
                        String[] extList = gwExt.split(";");
                        if (null != extList && extList.length > 0) {
                            for (String ext : extList) {
                                if (!TextUtils.isEmpty(ext)) {
                                    String[] pair = ext.split("=");
                                    if (null != pair && pair.length == 2) {
                                        if (!TextUtils.isEmpty(pair[0])) {
                                            outGw.put(pair[0], pair[1]);
                                        }
                                    }
                                }
                            }
                            // The model's gwExt is replaced only when at least one pair was
                            // parsed.
                            if (!outGw.isEmpty()) {
                                requestDetailModel.gwExt = outGw;
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger.i("WrapperInterceptor", "handle gw-ext occur error:" + NullSafeOps.getThrowableMessage(t));
                }

                // Octet-stream, video and image content is never read as text.
                boolean needBody = null != contentType && !contentType.contains("application/octet-stream") && !contentType.contains("video/") && !contentType.contains("image/");
                String body = null;
                // The body is read only when the request's Options ask for it through isNeedCmt.
                // Without Options nothing is read.
                if (options != null && options.isNeedCmt() && needBody) {
                    try {
                        // peekBody with Long.MAX_VALUE buffers the whole body without consuming
                        // it, so callers can still read the response. If it fails, body stays null
                        // and no error code is parsed.
                        byte[] bytes = response.peekBody(Long.MAX_VALUE).bytes();
                        body = new String(bytes, Util.UTF_8);
                    } catch (Throwable t) {
                        Logger.i("WrapperInterceptor", "assembleResponse:%s", NullSafeOps.getThrowableMessage(t));
                    }
                    if (null != body) {
                        // Only a non-zero code that is not in the ignore list reaches the model.
                        // Otherwise errorCode is left as it was.
                        HttpError parseBody = parseHttpError(body);
                        if (null != requestDetailModel && null != parseBody) {
                            requestDetailModel.errorCode = parseBody.getError_code();
                        }
                    }
                    try {

                        if (com.valdanor.pinduoduo.net_adapter.hera.netcapture.NetModelDispatcher.isCaptureEnabled()) {
                            // Response capture happens only inside this branch, so the isNeedCmt
                            // and content-type checks must also pass.
                            requestDetailModel.responseBody = null != body ? body : "";
                            requestDetailModel.responseHeaders = com.valdanor.pinduoduo.net_adapter.hera.netcapture.NetModelDispatcher.formatHeaders(response.headers());
                            Request sourceRequest = response.request();
                            //不一定有source request
                            if (null != sourceRequest) {
                                // Taken from the response's request, replacing the request headers
                                // captured in collectRequestInfo.
                                requestDetailModel.requestHeaders = com.valdanor.pinduoduo.net_adapter.hera.netcapture.NetModelDispatcher.formatHeaders(sourceRequest.headers());
                            }
                        }
                    } catch (Throwable t) {
                        Logger.e("WrapperInterceptor", "debug mode collect respBody:%s", NullSafeOps.getThrowableMessage(t));
                    }
                }


            }
            // These two fields are written whenever a model exists. Without a response both hold
            // empty strings.
            NullSafeOps.put(requestDetailModel.extraFields, "real_cip", clientIp);
            NullSafeOps.put(requestDetailModel.extraFields, "f_content_type", contentType);
        }
    }


    /**
     * A substring pre-check avoids running Gson on bodies that cannot contain an error code. With
     * the compat flag true only "error_code" must appear; with it false "error_msg" must appear as
     * well. For example, {"error_code":5} passes only in compat mode.
     */
    private final HttpError parseHttpError(String body) {

        long start = SystemClock.elapsedRealtime();
        boolean canParse = false;
        if(parseErrorCodeCompatFlag.isTrue()){
            canParse = !TextUtils.isEmpty(body) && body.contains("error_code");
        }else {
            canParse = !TextUtils.isEmpty(body) && body.contains("error_code") && body.contains("error_msg");
        }

        if (canParse) {
            try {
                HttpError httpError = gson.fromJson(body, HttpError.class);

                // A parsed code of 0, or one in ignoredErrorCodes, yields null. Parse exceptions
                // are swallowed and fall through to return null as well.
                if (httpError != null && httpError.getError_code() != 0 && !ignoredErrorCodes.contains(httpError.getError_code())) {
                    Logger.d("WrapperInterceptor", "tryParse2realHttpError:httpError:%s", httpError.toString());
                    return httpError;
                }
                // This return skips the cost log below, which is written only when the pre-check
                // fails or parsing throws.
                return null;
            } catch (Throwable t) {
            }
        }
        Logger.d("WrapperInterceptor", "tryParse2realHttpError:cost:%d", SystemClock.elapsedRealtime() - start);
        return null;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Call call = chain.call();
        RequestDetailModel requestDetailModel = RequestDetailUtils.getRequestDetail(call);
        if (null != requestDetailModel) {
            // The constructor's compat flag is recorded on each call's model.
            requestDetailModel.compat = compat;
        }
        Options options = request.tag(Options.class);
        boolean isSdk = (null != options) && options.isSdk();

        Request.Builder built = request.newBuilder();

        // add verify_auth_token
        if (!isSdk && SpecialCode54001ServiceHolder.getService().useVerifyAuthTokenFeature()) {
            // SDK requests never get the token header. Other requests get it only when the
            // risk-control service enables the feature.
            applyVerifyAuthToken(built, request);
        }

        // Request info is collected from the rebuilt request, so it includes any token header that
        // was added.
        Request sourceRequest = built.build();
        collectRequestInfo(sourceRequest, requestDetailModel, options);
        Response response = chain.proceed(sourceRequest);
        // If proceed throws, this line is never reached and no response info is recorded.
        collectResponseInfo(response, requestDetailModel, options);
        return response;
    }
}
