/*
 * Runs OkHttp calls for QuickCall, turns each raw Response into an HttpErrorResponse and delivers
 * it to a QuickCall.Callback, while stamping timing and result fields on a RequestDetailModel or
 * FastWebDetailModel for monitoring. The RequestDetailModel paths (enqueueWithTimeout, execute)
 * call markStart first and give QuickCallBizLogic.processResponse the first try at the response.
 * They fall back to parseResponse, then call markResponse and markRequestEnd. The FastWeb paths
 * (enqueue, executeSync) skip the biz logic and report through FastWebRequestMonitor instead. In
 * both enqueue methods an AtomicBoolean lets only the first of several competing outcomes reach
 * the callback, and async deliveries are wrapped in QuickCall.MainCallback.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.quickcall.biz.QuickCallBizLogic;
import com.valdanor.pinduoduo.arch.quickcall.util.RequestDetailUtils;
import com.valdanor.pinduoduo.net_base.hera.util.ThrowableUtils2;
import com.valdanor.pinduoduo.net_base.hera.model.FastWebDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only a Gson instance. The constructor is package-private, so instances are created from
 * within this package.
 */
public final class QuickCallClient {

    private static final String TAG = "QuickClient";
    /**
     * Used only by parseResponse, for payload types other than String, JSONObject, JSONArray, byte
     * arrays and the raw OkHttp types.
     */
    private final Gson gson;

    QuickCallClient(Gson gson) {
        this.gson = gson;
    }

    /**
     * Records the QuickCall start on elapsedRealtime, a clock that keeps counting through deep
     * sleep and ignores wall-clock changes. For QC requests the same instant also becomes the
     * general API start, so both start fields are equal. A null model is ignored.
     */
    public static void markStart(RequestDetailModel requestDetailModel){
        if(requestDetailModel != null){
            requestDetailModel.prehandleQcApiStartTs = SystemClock.elapsedRealtime();

            // qc请求时，优先采用qc请求接口处理时机作为接口处理耗时的起点
            if(requestDetailModel.isQcRequest){
                requestDetailModel.prehandleApiStartTs = requestDetailModel.prehandleQcApiStartTs;
            }
        }
    }

    /**
     * Finds the payload type T by scanning only the interfaces the callback's runtime class
     * declares directly. For an anonymous new QuickCall.Callback<User>() the result is User. A raw
     * implementation, a class that inherits the interface from a superclass, or a null callback
     * all fall back to Object.class.
     */
    public static Type getResponseType(QuickCall.Callback async) {
        if (async != null) {
            for (Type pt : async.getClass().getGenericInterfaces()) {
                if (pt instanceof ParameterizedType) {
                    ParameterizedType parameterizedType = (ParameterizedType) pt;
                    if (parameterizedType.getRawType() == QuickCall.Callback.class) {
                        return parameterizedType.getActualTypeArguments()[0];
                    }
                }
            }
        }
        return Object.class;
    }

    /**
     * Always stamps the QC end time, code and message, but mirrors them into the general end time,
     * respCode and exceptionMsg only for QC requests. The callback start is stamped just before
     * the caller invokes the callback, and only when this code owns the request end (QC or
     * httpcallNoCallback). That condition pairs with markRequestEnd.
     */
    public static void markResponse(RequestDetailModel requestDetailModel, int qcRespCode, String qcExceptionMsg, HttpErrorResponse quickResponse) {
        if (requestDetailModel != null) {
            requestDetailModel.handleRespQcApiEndTs = SystemClock.elapsedRealtime();
            requestDetailModel.qcRespCode = qcRespCode;
            requestDetailModel.qcExceptionMsg = qcExceptionMsg;

            if (requestDetailModel.isQcRequest) {
                requestDetailModel.handleRespApiEndTs = requestDetailModel.handleRespQcApiEndTs;
                requestDetailModel.respCode = requestDetailModel.qcRespCode;
                requestDetailModel.exceptionMsg = requestDetailModel.qcExceptionMsg;
            }
            if (requestDetailModel.isQcRequest || requestDetailModel.httpcallNoCallback) {
                requestDetailModel.callbackStartTs = SystemClock.elapsedRealtime();
            }
        }
    }

    /**
     * Closes the callback window and hands the model, keyed by traceId, to QuickCallBizLogic. It
     * uses the same QC-or-httpcallNoCallback condition as markResponse, so other requests are
     * neither timed nor reported here.
     */
    public static void markRequestEnd(RequestDetailModel requestDetailModel) {
        if (requestDetailModel != null && (requestDetailModel.isQcRequest || requestDetailModel.httpcallNoCallback)) {
            requestDetailModel.callbackEndTs = SystemClock.elapsedRealtime();
            QuickCallBizLogic.getInstance().qcRequestEnd(requestDetailModel.traceId, requestDetailModel);
        }
    }

    /**
     * Closes the body of a response that will not be delivered and logs its URL. Any exception
     * thrown while closing is logged and swallowed, so this discard step cannot throw.
     */
    private void safeClose(Response buildRequest) {
        try {
            if(buildRequest != null && buildRequest.body() != null){
                buildRequest.body().close();
                if(buildRequest.request() != null) {
                    Logger.w(TAG, "safeClose:%s", buildRequest.request().url());
                }
            }
        } catch (Throwable ex) {
            Logger.e(TAG, "safeClose:%s", ex.getMessage());
        }
    }

    /**
     * Only in async mode, reads a peeked copy of the whole body on the OkHttp callback thread
     * (Long.MAX_VALUE sets no size limit), so the bytes are buffered before the response is handed
     * on. Failures are only logged.
     */
    private static void protectReadOnMain(Response buildRequest, boolean async) {
        if (async && buildRequest != null) {
            try {
                buildRequest.peekBody(Long.MAX_VALUE).string();//防止在主线程进行IO操作
            } catch (Throwable ex) {
                Logger.e(TAG, "protectReadOnMain:%s", ex.getMessage());
            }
        }
    }

    /**
     * Records a result that bypasses the normal callback: both end timestamps, the general code
     * and message, and the same code and message in either the QC or the HC slot, chosen by
     * isQcRequest. callbackStartTs and callbackEndTs are set back to back, so the measured
     * callback time is near zero, and the model is reported at once.
     */
    private static void markFailed(RequestDetailModel requestDetailModel, int respExceptionCode, String exceptionMsg) {
        if (requestDetailModel != null) {

            requestDetailModel.handleRespQcApiEndTs = SystemClock.elapsedRealtime();
            requestDetailModel.handleRespApiEndTs = SystemClock.elapsedRealtime();
            // The general message is set from the message passed in.
            requestDetailModel.exceptionMsg = exceptionMsg;

            requestDetailModel.respCode = respExceptionCode;
            if (requestDetailModel.isQcRequest) {
                requestDetailModel.qcRespCode = respExceptionCode;
                requestDetailModel.qcExceptionMsg = exceptionMsg;
            } else {
                requestDetailModel.hcRespCode = respExceptionCode;
                requestDetailModel.hcExceptionMsg = exceptionMsg;
            }
            requestDetailModel.callbackStartTs = SystemClock.elapsedRealtime();
            requestDetailModel.callbackEndTs = SystemClock.elapsedRealtime();
            QuickCallBizLogic.getInstance().qcRequestEnd(requestDetailModel.traceId, requestDetailModel);
        }
    }

    /**
     * Runs the call asynchronously with an optional client-side timeout. The timeout task,
     * OkHttp's onFailure and OkHttp's onResponse race for the single responsed flag; the winner
     * drives the callback, and a loser only records -41601 and, if it holds a response, closes the
     * body. Example: with timeoutMs 3000 and a response at 3500 ms, the task fires at 3000, marks
     * quickCall timed out and fails with an IOException, and the later onResponse is discarded.
     */
    public <T> void enqueueWithTimeout(final Call httpCallRequest, final QuickCall quickCall, boolean async,
                             final QuickCall.Callback<T> callback, final PddHandler handler, final long timeoutMs, final RequestDetailModel requestDetailModel) {

        markStart(requestDetailModel);

        // In async mode the callback is wrapped in MainCallback together with the model, and the
        // async branches below skip markRequestEnd. In sync mode the callback is used as is and
        // this method ends the request itself.
        final QuickCall.Callback responseCallback = async ? new QuickCall.MainCallback<>(callback, requestDetailModel) : callback;
        //加入timeout超时

        final AtomicBoolean responsed = new AtomicBoolean(false);
        // A one-slot array lets the OkHttp callbacks read the task. It stays null when timeoutMs
        // is zero or negative, so no timeout is scheduled and only OkHttp's own result counts.
        final Runnable[] timeoutTasks = {null};

        if (timeoutMs > 0) {
            timeoutTasks[0] = new Runnable() {
                @Override
                public void run() {
                    // Winning the flag here means neither OkHttp callback has run yet. Marking
                    // quickCall as timed out lets later response handling skip processResponse for
                    // this call.
                    if (responsed.compareAndSet(false, true)) {
                        quickCall.setTimedOut(true);  //超时标记，用于后续不处理该请求
                        Logger.w(QuickCallClient.TAG, "timeout in quickcall timeout:" + timeoutMs + "ms");
                        responseCallback.onFailure(new IOException("timeout in quickcall timeout:" + timeoutMs + "ms"));
                    }
                }
            };
            // Posted with a tag on the supplied handler. Whichever OkHttp callback wins removes
            // it, so it cannot fire after a result has been delivered.
            handler.postDelayed("requestTimeout", timeoutTasks[0], timeoutMs);
        }

        httpCallRequest.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                if (responsed.compareAndSet(false, true)) {
                    // http client 主动回调onFailure, 且任务没有正在执行
                    if (timeoutTasks[0] != null) {
                        handler.removeCallbacks(timeoutTasks[0]);
                    }

                    // The failure is recorded with code -1 and a text description of the exception
                    // before the callback runs.
                    markResponse(requestDetailModel, -1, ThrowableUtils2.describeThrowable(e), null);
                    responseCallback.onFailure(e);
                    if(!async){
                        markRequestEnd(requestDetailModel);
                    }
                }else {
                    // The timeout has already delivered a failure, so this late error is only
                    // recorded and logged and is never passed to the callback.
                    markResponse(requestDetailModel, -41601, ThrowableUtils2.describeThrowable(e), null);
                    if(call != null && call.request() != null && call.request().url() != null) {
                        Logger.w(TAG, "ignore this onFailure:%s,because has Timeout", call.request().url().toString());
                    }
                    if(!async){
                        markRequestEnd(requestDetailModel);
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) {

                if (responsed.compareAndSet(false, true)) {
                    // http client 主动回调onResponse, 且任务没有正在执行
                    if (timeoutTasks[0] != null) {
                        handler.removeCallbacks(timeoutTasks[0]);
                    }

                    //获取用户指定的类型
                    final Type realType = getResponseType(callback);

                    HttpErrorResponse responseBody = null;
                    IOException parseResponseException = null;
                    boolean needReturn = false;

                    try {
                        // Runs before any reading, so in async mode the body is buffered on this
                        // thread first.
                        protectReadOnMain(response, async);
                        // Both processResponse and parseResponse receive Gson's canonical form of
                        // the callback's payload type.
                        final Type canonicalType = $Gson$Types.canonicalize(realType);
                        try {
                            // QuickCallBizLogic gets the first try at building the result. If it
                            // returns null, or quickCall is already marked timed out,
                            // parseResponse below does the work.
                            if (!quickCall.isTimedOut()) {
                                responseBody = QuickCallBizLogic.getInstance().processResponse(response, canonicalType, quickCall);
                            } else {
                                Logger.i(TAG, "async timeout  ignore processResponse");
                            }
                        } catch (QuickCallException e) {
                            String url = "";
                            if(response != null && response.request() != null && response.request().url() != null){
                                url = response.request().url().toString();
                            }
                            Logger.i(TAG, "hit NeedReturnException:%s,url:%s ,return", e.getMessage(), url);
                            needReturn = true;
                        }

                        // On this early return neither callback method is called. The model is
                        // marked failed, with isFallbackUsed set and the HTTP status (or -1
                        // without a response), only when the API monitor switch is on and a model
                        // exists.
                        if (needReturn) {
                            if (RequestDetailUtils.apiMonitorSwitch.isEnabled() && requestDetailModel != null) {
                                requestDetailModel.isFallbackUsed = true;
                                int responseStatusCode = response != null ? response.code() : -1;
                                markFailed(requestDetailModel, responseStatusCode, "");
                            }
                            return;
                        }

                        // Only the parse step is timed into qcParseJsonCost, and only when the biz
                        // logic produced no result.
                        long startParseTs = SystemClock.elapsedRealtime();

                        if (responseBody == null) {
                            responseBody = parseResponse(response, canonicalType);

                            if (requestDetailModel != null) {
                                requestDetailModel.qcParseJsonCost = SystemClock.elapsedRealtime() - startParseTs;
                            }
                        }
                    } catch (IOException e) {
                        // An IOException from any step in the try, including JSON and Gson errors
                        // that parseResponse wraps, becomes a failure below instead of escaping
                        // the OkHttp callback.
                        parseResponseException = e;
                    }

                    if (responseBody != null) {
                        // The HttpErrorResponse's own code becomes the recorded result code, with
                        // an empty message.
                        markResponse(requestDetailModel, responseBody.code(), "", responseBody);
                        responseCallback.onResponse(responseBody);
                        if(!async){
                            markRequestEnd(requestDetailModel);
                        }
                    } else {
                        // The code -41500 records a response that could not be turned into a
                        // HttpErrorResponse; the exception may be null if parsing returned null.
                        markResponse(requestDetailModel, -41500, ThrowableUtils2.describeThrowable(parseResponseException), null);
                        responseCallback.onFailure(parseResponseException);
                        if(!async){
                            markRequestEnd(requestDetailModel);
                        }
                    }
                }else {
                    // A response that arrives after the timeout is recorded, its body is closed,
                    // and it is never delivered.
                    markResponse(requestDetailModel, -41601, "", null);
                    safeClose(response);
                    if(call != null && call.request() != null && call.request().url() != null) {
                        Logger.w(TAG, "ignore this onResponse:%s,because has Timeout", call.request().url().toString());
                    }
                    if(!async){
                        markRequestEnd(requestDetailModel);
                    }
                }

            }
        });

    }

    /**
     * Asynchronous variant with no timeout and no RequestDetailModel, monitored through the
     * FastWebDetailModel attached to the call. The model's shared hasCallbackThisRequest flag lets
     * only the first result for that request reach the callback. Every outcome is still reported,
     * and isValidReport tells a delivered outcome from a suppressed one. Without a model a fresh
     * flag is used, so the callback always fires.
     */
    public <T> void enqueue(final Call httpCallRequest, boolean async, final QuickCall.Callback<T> callback) {
        final QuickCall.Callback responseCallback = async ? new QuickCall.MainCallback<>(callback, null) : callback;

        httpCallRequest.enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {

                // The model is looked up from the call and stamped before this failure is checked
                // against the shared flag.
                FastWebDetailModel fastWebDetailModel = FastWebRequestMonitor.fromCall(call);
                AtomicBoolean hasResponse = new AtomicBoolean(false);
                if (fastWebDetailModel != null) {
                    fastWebDetailModel.callbackTs = SystemClock.elapsedRealtime();
                    fastWebDetailModel.errorMsg = (e != null ? e.getMessage() : "");
                    hasResponse = fastWebDetailModel.hasCallbackThisRequest;
                }


                if (hasResponse.compareAndSet(false, true)) {
                    if (fastWebDetailModel != null) {
                        fastWebDetailModel.isValidReport = true;
                        FastWebRequestMonitor.getInstance().reportFastWeb(fastWebDetailModel);
                    }
                    responseCallback.onFailure(e);
                } else {
                    if (fastWebDetailModel != null) {
                        fastWebDetailModel.isValidReport = false;
                        FastWebRequestMonitor.getInstance().reportFastWeb(fastWebDetailModel);
                    }
                }

            }

            @Override
            public void onResponse(Call call, Response response) {
                //获取用户指定的类型
                final Type realType = getResponseType(callback);
                HttpErrorResponse responseBody = null;
                IOException parseResponseException = null;
                // Parsing runs before the delivery check, so a response that ends up suppressed
                // has still been fully parsed.
                try {
                    protectReadOnMain(response, async);
                    final Type canonicalType = $Gson$Types.canonicalize(realType);
                    responseBody = parseResponse(response, canonicalType);

                } catch (IOException e) {
                    parseResponseException = e;
                }

                FastWebDetailModel fastWebDetailModel = FastWebRequestMonitor.fromCall(call);
                AtomicBoolean hasResponse = new AtomicBoolean(false);

                if (responseBody != null) {
                    if (fastWebDetailModel != null) {
                        fastWebDetailModel.callbackTs = SystemClock.elapsedRealtime();
                        fastWebDetailModel.code = responseBody.code();
                        hasResponse = fastWebDetailModel.hasCallbackThisRequest;
                        // The model is attached to the response, so the callback can read the same
                        // timing data that is reported.
                        responseBody.setFastWebDetailModel(fastWebDetailModel);
                    }
                    if (hasResponse.compareAndSet(false, true)) {
                        if (fastWebDetailModel != null) {
                            fastWebDetailModel.isValidReport = true;
                            FastWebRequestMonitor.getInstance().reportFastWeb(fastWebDetailModel);
                        }
                        responseCallback.onResponse(responseBody);
                    } else {
                        if (fastWebDetailModel != null) {
                            fastWebDetailModel.isValidReport = false;
                            FastWebRequestMonitor.getInstance().reportFastWeb(fastWebDetailModel);
                        }
                        // A suppressed response is closed through its raw Response, because no
                        // callback will ever receive it.
                        safeClose(responseBody.raw());
                    }

                } else {

                    if (fastWebDetailModel != null) {
                        fastWebDetailModel.callbackTs = SystemClock.elapsedRealtime();
                        fastWebDetailModel.errorMsg = (parseResponseException != null ? parseResponseException.getMessage() : "");
                        hasResponse = fastWebDetailModel.hasCallbackThisRequest;
                    }

                    if (hasResponse.compareAndSet(false, true)) {
                        if (fastWebDetailModel != null) {
                            fastWebDetailModel.isValidReport = true;
                            FastWebRequestMonitor.getInstance().reportFastWeb(fastWebDetailModel);
                        }
                        responseCallback.onFailure(parseResponseException);
                    } else {
                        if (fastWebDetailModel != null) {
                            fastWebDetailModel.isValidReport = false;
                            FastWebRequestMonitor.getInstance().reportFastWeb(fastWebDetailModel);
                        }
                    }
                }

            }
        });

    }

    /**
     * Blocking variant with RequestDetailModel tracking. Unlike the async path, a
     * QuickCallException from the biz logic is only logged, and the response is then parsed
     * normally. An IOException from execute or parseResponse propagates without markResponse or
     * markRequestEnd being called.
     */
    public <T> HttpErrorResponse<T> execute(Call httpCallRequest, Type type, QuickCall quickCall, RequestDetailModel requestDetailModel) throws IOException {

        markStart(requestDetailModel);

        Response response = httpCallRequest.execute();

        HttpErrorResponse responseBody = null;
        try{
            if (!quickCall.isTimedOut()) {
                responseBody = QuickCallBizLogic.getInstance().processResponse(response, type, quickCall);
            } else {
                Logger.i(TAG, " hasTimeout ignore processResponse");
            }
        }catch (QuickCallException e){
            String url = "";
            if(response != null && response.request() != null && response.request().url() != null){
                url = response.request().url().toString();
            }
            Logger.e(TAG, " execute hit NeedReturnException:%s,url:%s", e.getMessage(), url);

        }
        if (responseBody == null) {
            long startParseTs = SystemClock.elapsedRealtime();
            HttpErrorResponse quickResponse = parseResponse(response, type);
            if (requestDetailModel != null) {
                requestDetailModel.qcParseJsonCost = SystemClock.elapsedRealtime() - startParseTs;
            }

            // A null parse result would be recorded as code 0.
            markResponse(requestDetailModel, quickResponse != null ? quickResponse.code() : 0, "", quickResponse);
            markRequestEnd(requestDetailModel);
            return quickResponse;
        } else {
            markResponse(requestDetailModel, responseBody.code(), "", responseBody);
            markRequestEnd(requestDetailModel);
            return responseBody;
        }

    }

    /**
     * Blocking FastWeb variant. It stamps callStartTs, runs and parses the call, and reports the
     * model once, on success with the response code (-1 for a null result) or on an IOException,
     * which is rethrown after reporting. Other exceptions, such as the IllegalArgumentException
     * from parseResponse, pass the catch and are not reported.
     */
    public <T> HttpErrorResponse<T> executeSync(Call httpCallRequest, Type type) throws IOException {

        FastWebDetailModel fastWebDetailModel = FastWebRequestMonitor.fromCall(httpCallRequest);

        if (fastWebDetailModel != null) {
            fastWebDetailModel.callStartTs = SystemClock.elapsedRealtime();
        }

        try {

            Response response = httpCallRequest.execute();
            HttpErrorResponse quickResponse = parseResponse(response, type);

            if (fastWebDetailModel != null) {
                fastWebDetailModel.callbackTs = SystemClock.elapsedRealtime();
                fastWebDetailModel.code = quickResponse != null ? quickResponse.code() : -1;
                if (quickResponse != null) {
                    quickResponse.setFastWebDetailModel(fastWebDetailModel);
                }
                FastWebRequestMonitor.getInstance().reportFastWeb(fastWebDetailModel);
            }

            return quickResponse;
        } catch (IOException e) {
            if (fastWebDetailModel != null) {
                fastWebDetailModel.callbackTs = SystemClock.elapsedRealtime();
                fastWebDetailModel.errorMsg = e.getMessage();
                FastWebRequestMonitor.getInstance().reportFastWeb(fastWebDetailModel);
            }
            throw e;
        }
    }

    /**
     * Builds an HttpErrorResponse whose payload depends on realType. A non-2xx status keeps the
     * body text as the error string and leaves the payload null. ResponseBody or Response returns
     * the original object unread, byte[] reads the raw bytes, and status 204 or 205 or a Void type
     * closes the body with a null payload. String keeps the text, JSONObject and JSONArray use
     * org.json, and any other type goes through Gson.
     */
    public HttpErrorResponse parseResponse(Response buildRequest, Type realType) throws IOException {
        // HttpErrorResponse is the wrapper itself, so it cannot be the payload type; the exception is
        // thrown before the try block and is not wrapped in an IOException.
        if (realType == QuickResponse.class) {
            throw new IllegalArgumentException("Can't use generic type of <Response>, maybe you need <okhttp3.Response> ?");
        }

        // Passed to the HttpErrorResponse as an empty map; nothing in this method adds to it.
        Map<String, Object> requestAttr = new HashMap<>();
        try {
            final ResponseBody requestBody = buildRequest.body();

            // 非原始类型时，用只保留contentType和contentLength的body替换原body
            if (realType != ResponseBody.class && realType != Response.class) {
                // The replacement body keeps only the content type and length, so the
                // HttpErrorResponse cannot reread the stream, which is consumed below through
                // requestBody.
                ResponseBody progressRequestBody = new QuickCall.FixedResponseBody(requestBody.contentType(), requestBody.contentLength());
                buildRequest = buildRequest.newBuilder().body(progressRequestBody).build();
            }

            /** 自定义导出类型 */
            Object value = null;
            String string = null;

            // The status check comes first, so an error response is read as text even when
            // realType is ResponseBody or Response.
            if (!buildRequest.isSuccessful()) {
                string = requestBody.string();

            }else if (realType == ResponseBody.class) {
                value = requestBody;
            } else if (realType == Response.class) {
                value = buildRequest;
            } else if (realType != null && "byte[]".equals(realType.toString())) {
                value = requestBody.bytes();
            } else {
                // No content to deserialize.
                if (buildRequest.code() == 204 || buildRequest.code() == 205 || realType == Void.class) {
                    requestBody.close();
                } else {
                    // For String the raw text is the payload. For other types it serves as the
                    // payload only until conversion replaces it, and a conversion error leaves the
                    // method as an IOException.
                    String json = requestBody.string();
                    value = json;

                    if (realType != String.class) {
                        if (realType == JSONObject.class) {
                            value = new JSONObject(json);
                        } else if (realType == JSONArray.class) {
                            value = new JSONArray(json);
                        } else {
                            // Gson parse failures such as malformed JSON are RuntimeExceptions, so
                            // the catch below wraps them too.
                            value = gson.fromJson(json, realType);
                        }
                    }
                }
            }

            // For payload types other than ResponseBody and Response the wrapper holds the rebuilt
            // Response, and nulls fill the remaining slots.
            return new HttpErrorResponse<>(buildRequest, value, string, null, requestAttr, null);
        } catch (JSONException | RuntimeException e) {
            // A missing body, which fails with a NullPointerException, or any conversion failure
            // reaches callers as an IOException that carries the original cause.
            throw new IOException(e);
        }
    }

}
