/*
 * An OkHttp interceptor that first tries to send a request over the Titan long link and otherwise
 * hands it to the rest of the chain, the short link. intercept reads a policy bit mask from the
 * request's Options tag. Bit value 2 permits a long-link attempt and bit value 1 permits falling
 * back after a retryable long-link result. sendWithTitan copies the body, builds a TitanApiRequest
 * from the normalized request, starts it with a WaitableAdapter as the callback, and blocks the
 * request thread on the adapter's latch. The Titan callback thread fills the adapter's
 * LongLinkResult. Subclasses decide through abstract hooks whether to try, how to prepare and
 * normalize the request, and what to report. Timing and status marks go into the call's
 * RequestDetailModel whenever one exists.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.api.TitanApiCall;
import com.valdanor.basiccomponent.titan.api.TitanApiCallBack;
import com.valdanor.basiccomponent.titan.api.TitanApiErrorCode;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.TitanApiResponse;
import com.valdanor.basiccomponent.titan.api.exception.TitanApiException;
import com.valdanor.basiccomponent.titan.api.helper.ApiNetChannelSelector;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.pinduoduo.arch.quickcall.util.RequestDetailUtils;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.net_adapter.hera.errorcode.NetErrorCode;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;
import com.valdanor.pinduoduo.net_base.hera.IPCBuffer;
import com.valdanor.pinduoduo.net_base.hera.LazyAbHelper;
import com.valdanor.pinduoduo.net_base.hera.exception.ErrorCodeException;
import com.valdanor.pinduoduo.net_base.hera.model.NetworkOptExpModel;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;
import com.valdanor.pinduoduo.net_interface.hera.guard.RequestGuardHolder;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okhttp3.internal.http.HttpMethod;
import okio.Buffer;

/**
 * @Description: 提供长链的拦截操作
 */
public abstract class AbstractLongLinkInterceptor implements Interceptor {

    private static final String TAG = "AbstractLongLinkInterceptor";
    private static final String TITAN_TAG = "scene";
    private static final String KEY_TRACE_ID = "TraceId";
    private static final String TITAN_SCENE = "titan";
    private static final String AB_HIT_EKV_KEY = "ab_titan_api_req_ipcbuffer";

    /**
     * This switch is consulted only when OptNetUtils.isOptimizeHEnabled() is true; otherwise
     * sendWithTitan asks AbTest directly with the same key, and both paths default to false.
     */
    public static final LazyAbHelper ipcBufferAb = new LazyAbHelper(AB_HIT_EKV_KEY, false, false);

    /**
     * The result of one long-link call. The Titan callback thread writes it. The request thread
     * reads it only after the latch opens; a timeout returns a separate result. An errorCode of -1 means no
     * callback and no timeout set a code.
     */
    private static final class LongLinkResult {
        Response response;
        /**
         * onFailure always sets this to true, and onResponse copies it from call.canRetry() and
         * forces it true on a 302; intercept falls back to the short link only when it is true.
         */
        boolean retryable;
        int errorCode = -1;
    }

    /**
     * Maps a null process name to an empty string, so sourceProcess on the Titan builder always
     * receives a non-null value.
     */
    private String getProcessName() {
        String processName = ProcessUtils.currentProcessName();
        if (processName == null) {
            return "";
        }
        return processName;
    }

    /**
     * Consulted only when policy bit 2 is set; returning false sends the request straight down the
     * chain without touching Titan.
     */
    public abstract boolean shouldTryLongLink(Request request);

    /**
     * The returned request replaces origReq for the rest of intercept, so redirects and short-link
     * fallbacks are built from it rather than from the chain's request.
     */
    public abstract Request prepareTitanRequest(Request request);

    /**
     * Runs on the Titan callback thread when a response arrives without body bytes; the default
     * does nothing, and the state map passed in is always empty here.
     */
    public void onBodyMissing(Map<String, String> tags, Map<String, String> context, Map<String, Long> state) {
    }

    /**
     * Called only for 2xx long-link responses, with the wall-clock milliseconds since intercept
     * started the long-link attempt.
     */
    public abstract void reportLongLinkCost(long cost, Response response);

    /**
     * Runs on the callback thread before the latch opens, so its duration delays the waiting
     * request thread and is stored in avLLCookieWtCost.
     */
    public abstract void reportResponse(Response response);


    /**
     * Receives the normalized URL string, or an empty string when it has none, and its answer is
     * passed to the Titan builder's waitLongLink.
     */
    public abstract boolean shouldWaitLongLink(String destUrl);

    /**
     * When this returns false, a retryable long-link result falls back to the short link even if
     * policy bit 1 is clear.
     */
    public abstract boolean isLongLinkReady();

    /**
     * The headers, URL and method sent to Titan come from this result, and the adapter attaches it
     * to every response it builds; its cost is stored in avLLCookieRdCost.
     */
    public abstract Request normalizeRequest(Request request);

    /**
     * 封装Titan 请求数据发送
     */
    public class WaitableAdapter implements TitanApiCallBack {
        final Request request;
        /**
         * Used as the body type whenever the response has no parseable Content-Type header.
         */
        final MediaType jsonMediaType = MediaType.parse("application/json;charset=utf-8");
        final MediaType octetMediaType = MediaType.parse("application/octet-stream");
        // 用以计数, 阻塞时间到执行函数
        final CountDownLatch doneLatch = new CountDownLatch(1);

        /**
         * Written only by the callback thread. The request thread reads it after await succeeds,
         * and the countDown made after every write makes those writes visible to it.
         */
        LongLinkResult result = new LongLinkResult();
        //当前状态是否已经响应
        AtomicBoolean responded = new AtomicBoolean(false);
        // 本地时间更新
        final long startTimeMs = System.currentTimeMillis();
        // 请求数据结构
        RequestDetailModel stats;

        WaitableAdapter(Request request, RequestDetailModel stats) {
            this.request = request;
            this.stats = stats;
        }

        /**
         * Blocks for at most 12 seconds. If the latch opens in time, it returns the shared result
         * that the callback filled; otherwise it builds a separate timeout result.
         */
        LongLinkResult awaitResult() throws IOException {
            try {
                // 等待响应到结束
                boolean timeout = !doneLatch.await(12, TimeUnit.SECONDS);
                if (timeout) {
                    if (responded.compareAndSet(false, true)) {
                        recordCallbackTime(stats);
                    }
                    Logger.e(TAG, "WaitableAdapter await timeout, url:%s", request == null ? "null" : request.url());
                    //timeout
                    int errorCode = TitanApiErrorCode.TITAN_API_TITAN_ANR_TIMEOUT.getValue();
                    // A separate result keeps a late callback from changing what is returned here.
                    LongLinkResult timeoutResult = new LongLinkResult();
                    // errorCode holds the timeout value with its sign flipped, while the response
                    // carries the value unchanged as its status. retryable stays false, so
                    // intercept returns this non-2xx response instead of falling back.
                    timeoutResult.errorCode = errorCode * (-1);
                    Response.Builder builder = new Response.Builder()
                            .protocol(Protocol.HTTP_2)
                            .sentRequestAtMillis(startTimeMs)
                            .receivedResponseAtMillis(System.currentTimeMillis())
                            .code(errorCode)
                            .request(request);

                    setResultCode(stats, errorCode);

                    // Gives the response a non-null, zero-length body.
                    setEmptyBody(builder);
                    timeoutResult.response = builder.build();
                    return timeoutResult;
                }

            } catch (InterruptedException e) {
                if (responded.compareAndSet(false, true)) {
                    recordCallbackTime(stats);
                }
                // Converts the interrupt into the IOException that Interceptor.intercept is
                // allowed to throw.
                throw new IOException("interrupted", e);
            }
            return result;
        }

        @Override
        public void onFailure(TitanApiCall call, Exception e) {
            if (responded.compareAndSet(false, true)) {
                recordCallbackTime(stats);
            }

            String url = call.request() != null ? call.request().getUrl() : "";

            if (stats != null) {
                stats.addTempLog(TAG,  "WaitableAdapter onFailure, url:" + url + ", e:" + NullSafeOps.safeExceptionMessage(e));

            } else {
                Logger.w(TAG,
                        "WaitableAdapter onFailure, url:%s, e:%s ",
                        url, NullSafeOps.safeExceptionMessage(e)
                );
            }
            // lock-less update
            result.retryable = true;
            if (e instanceof TitanApiException) {
                // NetErrorCode maps the Titan exception to one code, which is kept both in the
                // result and in the stats status field.
                int code = NetErrorCode.titanErrorCode((TitanApiException) e);
                result.errorCode = code;
                if (stats != null) {
                    stats.andLLStatusCode = code;
                }
            } else {
                Logger.w(TAG, "invalid exception type, e:%s", Log.getStackTraceString(e));
            }
            // Counting down after every write to result lets awaitResult see a complete result.
            doneLatch.countDown();
        }

        @Override
        public void onResponse(TitanApiCall call, int errCode, TitanApiResponse response) {
            if (responded.compareAndSet(false, true)) {
                recordCallbackTime(stats);
            }

            // Captured before any building or reporting, so receivedResponseAtMillis does not
            // include the time reportResponse takes.
            long respAtMs = System.currentTimeMillis();
            String url = call.request() != null ? call.request().getUrl() : "";

            // lock-less update
            result.errorCode = errCode;
            // Titan's own verdict sets the default retry choice; a 302 further below overrides it
            // to true.
            result.retryable = call.canRetry();

            boolean isSuccess = response != null;
            if (!isSuccess) {
                if (stats != null) {
                    stats.addTempLog(TAG,
                            "WaitableAdapter onResponse, errCode:" + errCode + ", response invalid, " +
                                    "canRetry:" + result.retryable + ", url:" + url + ", respNull:" + (response == null));

                }
            }
            if (isSuccess) {
                Response.Builder builder = new Response.Builder()
                        .protocol(Protocol.HTTP_2)
                        .sentRequestAtMillis(startTimeMs)
                        .receivedResponseAtMillis(respAtMs)
                        .code(response.getCode())
                        .request(request);

                // Stores the HTTP status, overwriting any earlier code in the stats.
                setResultCode(stats, response.getCode());
                // 记录请求端信息
                HashMap<String, ArrayList<String>> reqHeaders = null;
                if (call.request() != null) {
                    reqHeaders = call.request().getHeaders();
                }
                // buildHeaders drops empty names and empty values, so a header with only blank
                // values is missing from the built Headers.
                Headers headers = buildHeaders(response.getHeaders());
                if (response.getBodyBytes() != null) {
                    // The media type comes from Content-Type when that header parses to a non-null
                    // value; a missing, empty or unparseable value keeps the JSON type.
                    MediaType mediaType = jsonMediaType;
                    if (response.getHeaders() != null) {
                        String contentType = headers.get("Content-Type");
                        if (!TextUtils.isEmpty(contentType)) {
                            try {
                                MediaType parsed = MediaType.parse(contentType);
                                if (parsed != null) {
                                    mediaType = parsed;
                                }
                            } catch (Throwable ignoredForNow) {
                                // 解析失败时沿用json类型
                            }
                        }
                    }
                    builder.body(ResponseBody.create(
                            mediaType,
                            response.getBodyBytes()
                    ));
                } else {
                    // A response without body bytes still gets an empty body. The request headers,
                    // response headers and URL are passed to onBodyMissing for reporting.
                    setEmptyBody(builder);
                    // body is null: 记录请求端header与返回的header
                    HashMap<String, String> tags = new HashMap<>();
                    NullSafeOps.safeMapPut(tags, "errorCode", "10086");
                    NullSafeOps.safeMapPut(tags, "errorMsg", "body is null");
                    HashMap<String, String> context = new HashMap<>();
                    NullSafeOps.safeMapPut(context, "url", url);
                    if (reqHeaders != null) {
                        NullSafeOps.safeMapPut(tags, "requestHeaders", reqHeaders.toString());
                    }
                    HashMap<String, ArrayList<String>> headerMap = response.getHeaders();
                    NullSafeOps.safeMapPut(context, "headers", headerMap != null ? headerMap.toString() : "");
                    Logger.e(TAG, "body is null url:" + url + "\t headers:" + (headerMap != null ? headerMap.toString() : ""));
                    onBodyMissing(tags, context, new HashMap<>());
                }
                // buildHeaders never returns null, so this branch always runs. A 302 forces
                // retryable so that intercept can follow the Location header over the chain.
                if (headers != null) {
                    builder.headers(headers);
                    if (response.getCode() == 302) {
                        String location = headers.get("Location");
                        Logger.i(TAG, "status code 302, url:%s location:%s", this.request != null ? this.request.url() : "null", location);
                        result.retryable = true;
                    }
                }

                // The response is built before reportResponse runs, so the subclass sees the exact
                // object that awaitResult will return.
                result.response = builder.build();
                long startReportMs = SystemClock.elapsedRealtime();
                reportResponse(result.response);
                if (stats != null) {
                    stats.avLLCookieWtCost = SystemClock.elapsedRealtime() - startReportMs;
                }
            } else {
                setResultCode(stats, errCode);

                // A negative errCode is negated so the builder gets a non-negative status. For
                // example, errCode -5 gives status 5, while result.errorCode keeps -5.
                int statusCode = errCode < 0 ? errCode * (-1) : errCode;
                Response.Builder builder = new Response.Builder()
                        .protocol(Protocol.HTTP_2)
                        .sentRequestAtMillis(startTimeMs)
                        .receivedResponseAtMillis(respAtMs)
                        .code(statusCode)
                        .request(request);
                setEmptyBody(builder);
                result.response = builder.build();
            }
            // Releases the waiting request thread only after the response and every field are in
            // place.
            doneLatch.countDown();
        }
    }

    public static Request redirectRequest(String method, Request argus, String Location) {
        if (argus == null || method == null || Location == null) {
            Logger.e(TAG, "RedirectRequest: argus is null");
            return null;
        }
        HttpUrl httpUrl = argus.url();
        HttpUrl url = httpUrl.resolve(Location);
        if (url == null) {
            Logger.e(TAG, "redirectRequest url is null");
            return null;
        }
        Logger.i(TAG, "oldUrl: %s, Location: %s", httpUrl.toString(), Location);
        Request.Builder requestBuilder = argus.newBuilder();
        // A redirect to another host drops the Authorization and Cookie headers, so credentials
        // are not sent there.
        if (!url.host().equals(httpUrl.host())) {
            requestBuilder.removeHeader("Authorization");
            requestBuilder.removeHeader("Cookie");
        }
        // Uses OkHttp's method rules. For example, a POST has redirectsToGet true and
        // redirectsWithBody false, so it becomes a bodiless GET and loses its three body headers.
        // GET and HEAD pass this check unchanged.
        if (HttpMethod.permitsRequestBody(method)) {
            boolean maintainBody = HttpMethod.redirectsWithBody(method);
            if (HttpMethod.redirectsToGet(method)) {
                requestBuilder.method("GET", null);
            } else {
                requestBuilder.method(method, maintainBody ? argus.body() : null);
            }
            if (!maintainBody) {
                requestBuilder.removeHeader("Transfer-Encoding");
                requestBuilder.removeHeader("Content-Length");
                requestBuilder.removeHeader("Content-Type");
            }
        }
        return requestBuilder.url(url).build();
    }

    /**
     * Copies the body's media type into an explicit Content-Type header, since Titan receives only
     * the header map. With no body or no media type, origin is returned unchanged.
     */
    public static Request withContentType(Request origin) {
        Request.Builder newReqBuilder = null;
        RequestBody body = origin.body();
        if (body != null) {
            MediaType mediaType = body.contentType();
            if (mediaType != null) {
                String contentType = mediaType.toString();
                newReqBuilder = origin.newBuilder();
                newReqBuilder.header("Content-Type", contentType);
            }
        }
        return newReqBuilder != null ? newReqBuilder.build() : origin;
    }

    /**
     * Returns the given request's own headers as a name-to-values multimap, or an empty map when
     * they are null.
     */
    public static Map<String, List<String>> getResponseHeaders(Request request) {
        Headers headers = request.headers();
        if (headers != null) {
            return headers.toMultimap();
        }
        return new HashMap<>();
    }

    /**
     * Returns null for methods other than POST and GET, which intercept treats as having no
     * long-link result and sends down the chain.
     */
    private LongLinkResult sendWithTitan(Request origin, Map<String, String> context, RequestDetailModel stats) throws IOException {
        byte[] bodyBytes = new byte[0];
        long contentLength = 0;

        // copy send body
        RequestBody requestBody = origin.body();
        // Serializes the body into a buffer to get its bytes; the buffer size is the length.
        // Without a body the array stays empty and the length stays 0.
        if (requestBody != null) {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            contentLength = buffer.size();

            bodyBytes = new byte[(int) contentLength];
            if (contentLength > 0) {
                buffer.readFully(bodyBytes);
            }
        }

        // For a body over 900000 bytes, the URL path is registered with ApiNetChannelSelector; the
        // request is still sent, and a URI parse failure is only logged.
        if (contentLength > 900000) {
            try {
                URI uri = new URI(origin.url().toString());
                String url = uri.getPath();
                if (!TextUtils.isEmpty(url)) {
                    Logger.i(TAG, "requestBody too big api:" + url);
                    ApiNetChannelSelector.getInstance().putBigBodyApi(url);

                }
            } catch (Exception exp) {
                Logger.e(TAG, NullSafeOps.safeExceptionMessage(exp));
            }
        }

        TitanApiRequest.Builder builder = TitanApiRequest.with();
        long beforeNormalizedRequest = SystemClock.elapsedRealtime();
        // Titan's URL, headers and method come from the normalized request, but the body bytes
        // were copied from origin before normalizing.
        Request normalizedRequest = normalizeRequest(origin);
        if (stats != null) {
            stats.avLLCookieRdCost = SystemClock.elapsedRealtime() - beforeNormalizedRequest;
        }
        Map<String, List<String>> requestHeaders = getResponseHeaders(normalizedRequest);

        ArrayList<String> ids = new ArrayList<>();
        String businessId = "";
        String bucketModule = "";
        String chainId = "";
        List<String> tags = ids;
        // Shard fields come from multiActiveInfo when present; otherwise they stay empty strings
        // and an empty tag list.
        if (stats != null && stats.multiActiveInfo != null) {
            businessId = stats.multiActiveInfo.shardKey;
            bucketModule = stats.multiActiveInfo.shardValue;
            chainId = stats.multiActiveInfo.bizUnit;
            tags = stats.multiActiveInfo.preLoadBizList;
        }

        String destUrl = "";
        if (normalizedRequest.url() != null) {
            destUrl = normalizedRequest.url().toString();
        }
        // 是否需要等待长链
        boolean waitLongLink = shouldWaitLongLink(destUrl);

        // 发送前对请求进行监控
        HashMap<String, String> interceptorTags = new HashMap<>();
        NullSafeOps.safeHashMapPut(interceptorTags, TITAN_TAG, TITAN_SCENE);
        // The guard sees the final headers and destination URL, with the scene tag set to titan,
        // before the Titan request is built.
        RequestGuardHolder.getInstance().monitorBeforeSendRequest(requestHeaders, destUrl, interceptorTags);

        builder.headers(requestHeaders)
                .url(destUrl)
                .waitLongLink(waitLongLink)
                .shardInfo(businessId, bucketModule, chainId != null ? chainId : "", tags != null ? (ArrayList<String>) tags : new ArrayList<>())
                .sourceProcess(getProcessName());

        if (stats != null && stats.networkOptExpModel != null) {
            String networkOptModelJson = NetworkOptExpModel.toJsonStr(stats.networkOptExpModel);
            // The experiment model is attached only when it serializes to a non-empty JSON string.
            if (!TextUtils.isEmpty(networkOptModelJson)) {
                builder.networkOptExpModelJson(networkOptModelJson);
            }
        }

        // Titan 只支持GET/POST
        if (NullSafeOps.safeStringEqualsIgnoreCase("POST", normalizedRequest.method())) {
            // POST carries the copied bytes, which may be an empty array; GET carries none.
            builder.postBodyBytesArray(bodyBytes);
        } else if (NullSafeOps.safeStringEqualsIgnoreCase("GET", normalizedRequest.method())) {
            builder.get();
        } else {
            Logger.i(TAG, "titan not support method, req:%s", destUrl);
            return null;
        }

        // Shared-memory transfer needs both the switch for this mode and
        // IPCBuffer.isSharedMemoryAllowed() to be true.
        if (OptNetUtils.isOptimizeHEnabled()) {
            if (ipcBufferAb.isEnabled() && IPCBuffer.isSharedMemoryAllowed()) {
                builder.withIPCBuffer();
            }
        } else {
            if (AbTest.instance().isFlowControl(AB_HIT_EKV_KEY, false) && IPCBuffer.isSharedMemoryAllowed()) {
                builder.withIPCBuffer();
            }
        }

        // A fresh adapter for each call keeps its latch and result private to this request;
        // startApi returns right away and awaitResult does the blocking.
        WaitableAdapter adapter = new WaitableAdapter(normalizedRequest, stats);
        Titan.startApi(builder.build(), adapter, context, stats);
        return adapter.awaitResult();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request origReq = chain.request();
        Options options = origReq.tag(Options.class);
        // With no Options tag the policy is 3, meaning both bits are set: the long link may be
        // tried and the short link may be used after a retryable result.
        int policy = 3;
        if (options != null) {
            policy = options.getPolicy();
        }
        // stats may be null, so every write to it below is guarded.
        RequestDetailModel stats = RequestDetailUtils.getRequestDetail(chain.call());

        String newUrl = "";
        String traceId = stats != null ? stats.traceId : "";

        /**
         * 记录到当前的时间戳
         */
        recordInterceptStart(stats);


        // if longlink should enable
        boolean enableTryLongLink = (policy & 2) != 0 && shouldTryLongLink(origReq);
        if (stats != null) {
            stats.addTempLog(TAG,"enabletryLongLink:" + enableTryLongLink);
        }

        // long link request
        long startTime = System.currentTimeMillis();
        // 存储请求的url
        if (stats != null) {
            stats.andLLUrl = origReq.url() != null ? origReq.url().toString() : "";
        }

        LongLinkResult longLinkResult = null;
        if (enableTryLongLink) {

            // With no Options tag apiPlatform stays an empty string. With Options but no such
            // extension it becomes "android".
            String apiPlatform = "";
            if (options != null) {
                apiPlatform = options.getExtension("apiPlatform");
            }

            HashMap<String, String> context = new HashMap<>();
            // Titan addition info
            if (apiPlatform == null) {
                apiPlatform = "android";
            }
            NullSafeOps.safeMapPut(context, "apiPlatform", apiPlatform);
            NullSafeOps.safeMapPut(context, KEY_TRACE_ID, traceId == null ? "" : traceId);
            // perpare to  make sendWithTitan request
            origReq = prepareTitanRequest(origReq);
            // send request with content
            longLinkResult = sendWithTitan(withContentType(origReq), context, stats);
            long cost = System.currentTimeMillis() - startTime;
            if (stats != null) {
                stats.addTempLog(TAG, "sendWithTitan cost:" + cost +", urlPath:" + (origReq.url() != null ? origReq.url().encodedPath() : ""));
            }
        } else {
            recordLongLinkSkipped(stats);
            recordInterceptEnd(stats);
        }

        if (longLinkResult != null) {
            Response response = longLinkResult.response;
            // ok means a 2xx status; the server time and the cost are reported only then.
            boolean ok = response != null && response.isSuccessful();
            if (ok) {
                long dur = System.currentTimeMillis() - startTime;
                parseTimeInfo(response, stats);
                reportLongLinkCost(dur, response);
            }
            if (response != null && stats != null) {
                // The header defaults to an empty string, so the stats field is set even when the
                // header is absent.
                stats.chiruOrg = response.header("chiru-org", "");
            }

            // For example, with policy 2, a ready long link and an onFailure callback, retryable
            // is true but neither condition holds, so the null response below ends in
            // ErrorCodeException.
            if (longLinkResult.retryable && ((policy & 1) != 0 || !isLongLinkReady())) {
                if (stats != null) {
                    stats.addTempLog(TAG, "longlink failed retry use short link, errorCode:"
                            + longLinkResult.errorCode + ", statusCode:"
                            + (response != null ? response.code() : -1)
                            + ", url:" + origReq.url());
                }
                if (options != null) {
                    // From here on the Options tag marks the request as short-link only.
                    options.setPolicy(1);
                }

                // A 302 from the long link is followed over the chain when Location resolves;
                // otherwise the flow continues to the checks below.
                if (response != null && response.code() == 302) {
                    String location = response.header("Location");
                    if (!TextUtils.isEmpty(location)) {
                        Request newRequest = redirectRequest(origReq.method(), origReq, location);
                        if (newRequest != null) {
                            Logger.i(TAG, "longlink redirect, url:%s location:%s", origReq.url(), location);
                            if (stats != null) {
                                stats.andOkhttpLink = true;
                                //Has redirect
                                stats.hasRedirect = true;
                            }
                            recordInterceptEnd(stats);
                            return chain.proceed(newRequest);
                        }

                    }
                }
                if (response != null && response.body() != null) {
                    // Reading the body consumes it. Its text is the candidate forwarding URL for
                    // an 802 status, and an empty-body timeout or error response yields an empty
                    // string.
                    newUrl = response.body().string();
                }

                // forward request or short link
                if (response != null && response.code() == 802 && isForwardUrlValid(origReq, newUrl)) {
                    try {
                        Logger.i(TAG, "longlink redirect origin:%s to %s", origReq.url(), newUrl);
                        origReq = origReq.newBuilder().url(newUrl).build();
                        if (stats != null) {
                            stats.andOkhttpLink = true;
                        }
                        recordInterceptEnd(stats);
                        return chain.proceed(origReq);
                    } catch (IOException e) {
                        Logger.e(TAG, "get redirect url failed!!url:%s", origReq.url());
                        throw e;
                    }
                }

                // Plain fallback: the same request, rebuilt, goes over the chain.
                Request newReq = origReq.newBuilder().build();
                if (stats != null) {
                    stats.andOkhttpLink = true;
                }

                recordInterceptEnd(stats);
                return chain.proceed(newReq);
            }

            // Reached when there is no fallback. The long-link response is returned as is, even
            // when it is not 2xx; newUrl is used only for the log.
            if (origReq.url() != null) {
                newUrl = origReq.url().toString();
            }

            if (!ok) {
                Logger.i(TAG, "longlink failed cannot retry use short link, errorCode:%d, statusCode:%d, url:%s",
                        longLinkResult.errorCode, response == null ? -1 : response.code(), newUrl);
            }
            if (stats != null) {
                stats.andTitanLink = true;
                stats.llStatusCode = response != null ? response.code() : -1;
            }

            // A null response here comes only from onFailure; the exception carries its code, for
            // example -1 for an exception that is not a TitanApiException.
            if (response == null) {
                recordInterceptEnd(stats);
                throw new ErrorCodeException("titan error code:" + longLinkResult.errorCode, longLinkResult.errorCode);
            }

            recordInterceptEnd(stats);
            return response;
        }

        // Reached when the long link was not tried or sendWithTitan refused the method. The policy
        // is set to 1 and the request goes over the chain.
        if (options != null) {
            // fallback short link
            options.setPolicy(1);
        }

        if (stats != null) {
            stats.andOkhttpLink = true;
        }

        recordInterceptEnd(stats);
        return chain.proceed(origReq);
    }

    /**
     * Flattens Titan's name-to-list map into OkHttp Headers, keeping every non-empty value of a
     * name as a separate entry; a null map gives empty Headers.
     */
    private static Headers buildHeaders(HashMap<String, ArrayList<String>> srcHeaders) {
        Headers.Builder headersBuilder = new Headers.Builder();
        if (srcHeaders != null) {
            for (String key : srcHeaders.keySet()) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                ArrayList<String> valueList = (ArrayList<String>) NullSafeOps.safeHashMapGet(srcHeaders, key);
                if (valueList == null) {
                    continue;
                }
                Iterator iterator = NullSafeOps.safeIterator(valueList);
                while (iterator.hasNext()) {
                    String value = (String) iterator.next();
                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }
                    headersBuilder.add(key, value);
                }
            }
        }
        return headersBuilder.build();
    }

    private static void setEmptyBody(Response.Builder builder) {
        builder.body(Util.EMPTY_RESPONSE);
    }

    /**
     * Request.Builder.url throws IllegalArgumentException for text it cannot parse, so an empty or
     * malformed body string gives false.
     */
    private static boolean isForwardUrlValid(Request request, String url) {
        try {
            request.newBuilder().url(url);
            return true;
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "get redirect url failed!!url:%s", request.url());
            return false;
        }
    }


    /**
     * These markers use elapsedRealtime, so their differences are not affected by wall-clock
     * changes.
     */
    private static void recordInterceptStart(RequestDetailModel stats) {
        if (stats != null) {
            stats.llStartTs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Marks when intercept chose not to try the long link.
     */
    private static void recordLongLinkSkipped(RequestDetailModel stats) {
        if (stats != null) {
            stats.longLinkSkipTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Marks the first of callback, timeout or interrupt, guarded by the adapter's responded flag.
     */
    private static void recordCallbackTime(RequestDetailModel stats) {
        if (stats != null) {
            stats.llCallbackTs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * A later call overwrites the earlier value, so the last end mark is the one kept.
     */
    private static void recordInterceptEnd(RequestDetailModel stats) {
        if (stats != null) {
            stats.llEndTs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Overwrites the stats status code with the latest code from the long-link path.
     */
    private static void setResultCode(RequestDetailModel stats, int resCode) {
        if (stats != null) {
            stats.andLLStatusCode = resCode;
        }
    }

    /**
     * Splits yak-timeinfo on a literal pipe and parses the second field as the server cost. For
     * example "a|37|b" stores 37, and a header with fewer than two fields stores the parse of "0".
     * Any failure is only logged.
     */
    private void parseTimeInfo(Response response, RequestDetailModel stats) {
        if (response.header("yak-timeinfo") != null) {
            try {
                final String[] timeInfo = TextUtils.split(response.header("yak-timeinfo"), "\\|");
                String nativeConsumeStr = "0";
                if (timeInfo != null && timeInfo.length >= 2) {
                    nativeConsumeStr = timeInfo[1];
                }
                if (stats != null) {
                    stats.vLLSvrcost = NumberUtils2.parseLong(nativeConsumeStr);
                }
            } catch (Throwable e) {
                Logger.e(TAG, "yak-timeinfo:%s", NullSafeOps.safeThrowableMessage(e));
            }
        }
    }
}
