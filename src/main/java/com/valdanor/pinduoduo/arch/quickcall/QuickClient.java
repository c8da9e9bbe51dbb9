/*
 * Runs OkHttp calls synchronously or asynchronously, turns each raw response into a typed
 * Response, and records timing and result fields on a detail model along the way. The enqueue path
 * can arm a timeout runnable on the given handler. It shares an AtomicBoolean with the OkHttp
 * callback, so only the first of timeout, failure or response reaches the caller's callback. Body
 * conversion first tries QuickCallBizLogic.processResponse and falls back to parseResponse, which
 * picks the decoding from the type argument of the callback's generic interface. The "fast"
 * variants skip that hook and report to FastWebRequestMonitor, whose model also supplies the dedup
 * flag. collectInfoBeforeCallback runs before the caller's callback and collectInfoAfterCallback
 * after it.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import android.os.SystemClock;

import com.melvetor.android.common.util.exception.ExceptionUtil;
import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.http.api.RequestDetailModel;
import com.valdanor.pinduoduo.arch.quickcall.internal.QuickCallBizLogic;
import com.valdanor.pinduoduo.net_base.hera.model.FastWebDetailModel;
import com.valdanor.pinduoduo.threadpool.ThreadHandler;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuickClient {
    private static final String TAG = "QuickClient";
    /**
     * Used by parseResponse for any target type other than String, JSONObject, JSONArray, byte
     * array, Void, ResponseBody and okhttp3.Response.
     */
    private final Gson gson;

    QuickClient(Gson gson) {
        this.gson = gson;
    }

    /**
     * 执行okhttp 的 异步call
     */
    public <T> void enqueue(final Call call, final QuickCall originQuickCall, final boolean isCallbackToMainThread,
                            QuickCall.Callback<T> originCallback, final ThreadHandler mHandler,
                            final long timeout, RequestDetailModel detailModel) {
        // Stamped first so the later timing fields are measured from the moment the call is handed
        // over.
        qCStart(detailModel);
        final RequestDetailModel model = detailModel;
        // With main-thread delivery the caller's callback is wrapped together with the detail
        // model, and every branch below then skips collectInfoAfterCallback on this thread.
        final QuickCall.Callback<T> callback = isCallbackToMainThread
                ? new QuickCall.MainCallback<>(originCallback, detailModel)
                : originCallback;

        // Shared by the timeout runnable and both OkHttp callbacks; whichever sets it first
        // delivers, and any later one only records code -41601 and logs (onResponse also closes
        // the body).
        final AtomicBoolean hasCallBack = new AtomicBoolean(false);
        // One-element array so the anonymous callbacks can read a runnable that is only assigned
        // after the array is declared.
        final Runnable[] runnables = new Runnable[]{null};
        // A timeout of zero or less arms no timer, so runnables[0] stays null, which the
        // removeCallbacks guards below check for.
        if (timeout > 0) {
            runnables[0] = new Runnable() {
                @Override
                public void run() {
                    if (hasCallBack.compareAndSet(false, true)) {
                        // Marks the QuickCall as timed out so code that checks getHasTimeout skips
                        // processResponse.
                        originQuickCall.setHasTimeout(true);
                        Logger.d(TAG, "timeout in quickcall timeout:" + timeout + "ms");
                        IOException ex = new IOException("timeout in quickcall timeout:" + timeout + "ms");
                        callback.onFailure(ex);
                    }
                }
            };
            // For example, a timeout of 3000 fires a failure after 3000 ms unless a response or a
            // failure removes the runnable first.
            mHandler.postDelayed("requestTimeout", runnables[0], timeout);
        }

        /**
         * 这里的 callback ，是调用方 传入的 callback 对于调用方来说，他所执行的方法一定是 在进行中的
         */
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                //先执行 业务callback 的 onFailure
                if (hasCallBack.compareAndSet(false, true)) {
                    if (runnables[0] != null) {
                        // Cancels the pending timer; the flag already blocks a second delivery, so
                        // this only drops the queued runnable.
                        mHandler.removeCallbacks(runnables[0]);
                    }
                    // Transport failures are recorded with code -1.
                    collectInfoBeforeCallback(model, -1, ExceptionUtil.getErrorMsg(e), null);
                    callback.onFailure(e);
                    if (!isCallbackToMainThread) {
                        collectInfoAfterCallback(model);
                    }
                } else {
                    //已经回调过了，这个onFailure 就不回调了，解决重复回调的问题
                    collectInfoBeforeCallback(model, -41601, ExceptionUtil.getErrorMsg(e), null);
                    // Each link of the request URL chain is null-checked because the message is
                    // only for logging.
                    if (call != null && call.request() != null && call.request().url() != null) {
                        Logger.d(TAG, "ignore this onFailure:%s,because has Timeout", call.request().url().toString());
                    }
                    if (!isCallbackToMainThread) {
                        collectInfoAfterCallback(model);
                    }
                }

            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) {
                // 成功发起的时候，先执行 业务callback 的 onSuccess
                if (hasCallBack.compareAndSet(false, true)) {
                    if (runnables[0] != null) {
                        mHandler.removeCallbacks(runnables[0]);
                    }
                    Response<T> result = null;
                    IOException ioException = null;
                    // Read from the caller's original callback, not the main-thread wrapper,
                    // because parseType inspects the concrete class's declared generic interfaces.
                    final Type type = parseType(originCallback);
                    // Set when processResponse throws NeedReturnException; the method then returns
                    // without calling either onResponse or onFailure.
                    final boolean[] needReturn = new boolean[]{false};
                    try {
                        // For main-thread delivery the whole body is buffered here first (see
                        // protectReadOnMain).
                        protectReadOnMain(response, isCallbackToMainThread);
                        // Normalizes the reflected type into Gson's own type representation before
                        // it is used for processing or decoding.
                        Type canonicalizePrefType = $Gson$Types.canonicalize(type);
                        try {
                            if (!originQuickCall.getHasTimeout()) {
                                // May return a finished Response, return null to fall back to
                                // plain parsing below, or throw NeedReturnException.
                                result = QuickCallBizLogic.getInstance().processResponse(response, canonicalizePrefType, originQuickCall);
                            } else {
                                Logger.i(TAG, "async timeout  ignore processResponse");
                            }
                        } catch (NeedReturnException e) {
                            String apiurl = "";
                            if (response != null && response.request() != null && response.request().url() != null) {
                                apiurl = response.request().url().toString();
                            }
                            Logger.i(TAG, "hit NeedReturnException:%s,url:%s ,return", e.getMessage(), apiurl);
                            needReturn[0] = true;
                        }
                        if (needReturn[0]) {
                            return;
                        }
                        // The parse cost is recorded only when this fallback parse actually runs.
                        long qcParseJsonStartTs = SystemClock.elapsedRealtime();
                        // 需要的是业务callback 的onSuccess
                        if (result == null) {
                            result = parseResponse(response, canonicalizePrefType);
                            if (model != null) {
                                model.qc_parse_json_cost =
                                        SystemClock.elapsedRealtime() - qcParseJsonStartTs;
                            }
                        }
                    } catch (IOException e) {
                        // Covers parse errors too, since parseResponse wraps JSON and runtime
                        // errors in IOException.
                        ioException = e;
                    }

                    //这里要根据上述的 result 进行  onResponse 或者 onFailure 回调
                    if (result != null) {
                        collectInfoBeforeCallback(model, result.code(), "", result);
                        callback.onResponse(result);
                        if (!isCallbackToMainThread) {
                            collectInfoAfterCallback(model);
                        }
                    } else {
                        collectInfoBeforeCallback(model, -41500, ExceptionUtil.getErrorMsg(ioException), null);
                        callback.onFailure(ioException);
                        if (!isCallbackToMainThread) {
                            collectInfoAfterCallback(model);
                        }
                    }

                } else {
                    //已经回调过了，这个onSuccess 就不回调了，解决重复回调的问题
                    collectInfoBeforeCallback(model, -41601, "", null);
                    // The losing response is closed because no caller will ever read its body.
                    safeClose(response);
                    if (call != null && call.request() != null && call.request().url() != null) {
                        Logger.d(TAG, "ignore this onResponse:%s,because has Timeout", call.request().url().toString());
                    }
                    if (!isCallbackToMainThread) {
                        collectInfoAfterCallback(model);
                    }
                }
            }
        });
    }

    /**
     * 执行okhttp 的 异步call
     */
    public <T> void enqueueForfast(final Call call, final boolean isCallbackToMainThread,
                                   QuickCall.Callback<T> originCallback) {

        // The fast path wraps without a detail model; timing goes to FastWebRequestMonitor
        // instead.
        QuickCall.Callback<T> callback = isCallbackToMainThread
                ? new QuickCall.MainCallback<>(originCallback, null)
                : originCallback;
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // The monitor model is looked up from the call, and its hasCallback flag is shared
                // by every callback for that model.
                FastWebDetailModel detailModel = FastWebRequestMonitor.fromCall(call);
                // A fresh flag used only when no model is found, so delivery then always succeeds.
                AtomicBoolean hasCallBack = new AtomicBoolean(false);
                if (detailModel != null) {
                    detailModel.endTs = SystemClock.elapsedRealtime();
                    detailModel.errorMsg = e != null ? e.getMessage() : "";
                    hasCallBack = detailModel.hasCallback;
                }

                if (hasCallBack.compareAndSet(false, true)) {
                    if (detailModel != null) {
                        // The report is sent in both branches; callbackDelivered tells whether
                        // this outcome reached the caller.
                        detailModel.callbackDelivered = true;
                        FastWebRequestMonitor.getInstance().report(detailModel);
                    }
                    callback.onFailure(e);
                } else {
                    if (detailModel != null) {
                        detailModel.callbackDelivered = false;
                        FastWebRequestMonitor.getInstance().report(detailModel);
                    }
                }
            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) {
                // Unlike enqueue, parsing happens before the dedup check, and neither
                // processResponse nor a timer is involved.
                Response<T> result = null;
                IOException ioException = null;
                Type type = parseType(originCallback);
                try {
                    protectReadOnMain(response, isCallbackToMainThread);
                    Type canonicalizePrefType = $Gson$Types.canonicalize(type);
                    //这里的parseResponse 会throw 一个 ioexception 。不能直接抛出。
                    result = parseResponse(response, canonicalizePrefType);

                } catch (IOException e) {
                    ioException = e;
                }

                FastWebDetailModel detailModel = FastWebRequestMonitor.fromCall(call);
                AtomicBoolean hasCallBack = new AtomicBoolean(false);
                //这里要根据上述的 result 进行  onResponse 或者 onFailure 回调
                if (result != null) {
                    if (detailModel != null) {
                        detailModel.endTs = SystemClock.elapsedRealtime();
                        detailModel.respCode = result.code();
                        hasCallBack = detailModel.hasCallback;
                        // Copies response details into the monitor model before it is reported.
                        result.fillFastWebDetailModel(detailModel);
                    }

                    if (hasCallBack.compareAndSet(false, true)) {
                        if (detailModel != null) {
                            detailModel.callbackDelivered = true;
                            FastWebRequestMonitor.getInstance().report(detailModel);
                        }
                        callback.onResponse(result);
                    } else {
                        // A response that lost the race is still reported, and its raw response is
                        // then closed.
                        if (detailModel != null) {
                            detailModel.callbackDelivered = false;
                            FastWebRequestMonitor.getInstance().report(detailModel);
                        }
                        //已经回调过了，关闭这次多余的响应
                        safeClose(result.rawResponse());
                    }
                } else {
                    if (detailModel != null) {
                        detailModel.endTs = SystemClock.elapsedRealtime();
                        detailModel.errorMsg = ioException != null ? ioException.getMessage() : "";
                        hasCallBack = detailModel.hasCallback;
                    }

                    if (hasCallBack.compareAndSet(false, true)) {
                        if (detailModel != null) {
                            detailModel.callbackDelivered = true;
                            FastWebRequestMonitor.getInstance().report(detailModel);
                        }
                        callback.onFailure(ioException);
                    } else {
                        if (detailModel != null) {
                            detailModel.callbackDelivered = false;
                            FastWebRequestMonitor.getInstance().report(detailModel);
                        }
                    }
                }
            }
        });
    }

    /**
     * Closes only the body; any Throwable is logged and swallowed, so cleanup can never throw out
     * of an OkHttp callback.
     */
    private void safeClose(okhttp3.Response response) {
        try {
            if (response != null && response.body() != null) {
                response.body().close();
                if (response.request() != null) {
                    Logger.d(TAG, "safeClose:%s", response.request().url());
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, "safeClose:%s", e.getMessage());
        }
    }

    /**
     * 执行okhttp 的sync call，同步
     */
    public <T> Response<T> execute(final Call call, final Type type, final QuickCall quickCall,
                                   RequestDetailModel detailModel) throws IOException {
        // Blocking; an IOException from call.execute propagates before any result fields are
        // collected.
        qCStart(detailModel);
        final RequestDetailModel model = detailModel;
        okhttp3.Response response = call.execute();

        Response<T> result = null;
        try {
            // A call already marked as timed out skips the business hook and goes straight to
            // plain parsing.
            if (!quickCall.getHasTimeout()) {
                result = QuickCallBizLogic.getInstance().processResponse(response, type, quickCall);
            } else {
                Logger.i(TAG, " hasTimeout ignore processResponse");
            }

        } catch (NeedReturnException e) {
            // On the sync path NeedReturnException is only logged; execution falls through to
            // plain parsing instead of returning.
            String reason = e.getMessage();
            String apiurl = "";
            if (response != null && response.request() != null && response.request().url() != null) {
                apiurl = response.request().url().toString();
            }
            Logger.e(TAG, " execute hit NeedReturnException:%s,url:%s", reason, apiurl);
        }

        // Both branches collect the same fields; code 0 covers a null result, though parseResponse
        // either returns a Response or throws.
        if (result == null) {
            long qcParseJsonStartTs = SystemClock.elapsedRealtime();
            result = parseResponse(response, type);
            if (model != null) {
                model.qc_parse_json_cost = SystemClock.elapsedRealtime() - qcParseJsonStartTs;
            }

            collectInfoBeforeCallback(model, result != null ? result.code() : 0, "", result);
            collectInfoAfterCallback(model);
            return result;
        } else {
            collectInfoBeforeCallback(model, result.code(), "", result);
            collectInfoAfterCallback(model);
            return result;
        }
    }

    /**
     * 执行okhttp 的sync call，同步
     */
    public <T> Response<T> executeForfast(final Call call, final Type type) throws IOException {
        // The fast monitor model gets its start time here because qCStart only handles
        // RequestDetailModel.
        FastWebDetailModel detailModel = FastWebRequestMonitor.fromCall(call);
        if (detailModel != null) {
            detailModel.startTs = SystemClock.elapsedRealtime();
        }

        try {
            Response<T> result = parseResponse(call.execute(), type);
            if (detailModel != null) {
                detailModel.endTs = SystemClock.elapsedRealtime();
                // -1 marks a missing result in the monitor model.
                detailModel.respCode = result != null ? result.code() : -1;
                if (result != null) {
                    result.fillFastWebDetailModel(detailModel);
                }
                FastWebRequestMonitor.getInstance().report(detailModel);
            }
            return result;
        } catch (IOException ioException) {
            if (detailModel != null) {
                detailModel.endTs = SystemClock.elapsedRealtime();
                detailModel.errorMsg = ioException.getMessage();
                FastWebRequestMonitor.getInstance().report(detailModel);
            }
            // The error is reported first and then rethrown unchanged to the caller.
            throw ioException;
        }
    }

    /**
     * When isQcRequest is set, the generic prehandle start copies the quickcall-specific one.
     */
    public static void qCStart(RequestDetailModel model) {
        if (model != null) {
            model.prehandle_qc_api_start_ts = SystemClock.elapsedRealtime();
            if (model.isQcRequest) {
                model.prehandle_api_start_ts = model.prehandle_qc_api_start_ts;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public Response parseResponse(okhttp3.Response rawResponse, Type type) throws IOException {
        // The wrapper type itself is rejected; this check sits outside the try, so it stays an
        // IllegalArgumentException.
        if (type == Response.class) {
            throw new IllegalArgumentException(
                    "Can't use generic type of <Response>, maybe you need <okhttp3.Response> ?");
        }
        Object body = null;

        String errorBody = null;
        Map<String, Object> extraInfo = new HashMap<>();

        okhttp3.Response response = null;
        try {
            ResponseBody responseBody = rawResponse.body();
            // Callers asking for ResponseBody or okhttp3.Response get the raw response untouched;
            // others get a copy whose body carries only the content type and length, because the
            // real stream is consumed here.
            if (type == ResponseBody.class || type == okhttp3.Response.class) {
                response = rawResponse;
            } else {
                response = rawResponse.newBuilder().body(new QuickCall.FixedResponseBody(responseBody.contentType(),
                        responseBody.contentLength())).build();
            }
            // For a non-2xx status the error text is read and body stays null.
            if (!response.isSuccessful()) {
                //接口失败时，直接读取错误响应的字符串
                errorBody = responseBody.string();
            } else if (type == ResponseBody.class) {
                body = responseBody;
            } else if (type == okhttp3.Response.class) {
                body = response;
            } else if (type == null || !"byte[]".equals(type.toString())) {
                // 204, 205 or a Void target close the body and leave body null.
                if (response.code() == HttpURLConnection.HTTP_NO_CONTENT || response.code() == HttpURLConnection.HTTP_RESET || type == Void.class) {
                    responseBody.close();
                } else {
                    String bodyString = responseBody.string();
                    body = bodyString;
                    // A String target keeps the raw text as the body.
                    if (type == String.class) {
                        //pass
                    } else if (type == JSONObject.class) {
                        body = new JSONObject(bodyString);
                    } else if (type == JSONArray.class) {
                        body = new JSONArray(bodyString);
                    } else {
                        // Any other type is decoded from the text by Gson.
                        body = gson.fromJson(bodyString, type);
                    }
                }
            } else {
                body = responseBody.bytes();
            }
        } catch (JSONException | RuntimeException e) {
            // JSON and runtime decoding errors, such as Gson syntax errors, become IOException, so
            // callers handle a single failure kind.
            throw new IOException(e);
        }
        // No HttpError model is built here; the extra-info map is always empty.
        return new Response(response, body, errorBody, null,
                extraInfo);
    }

    /**
     * Only interfaces declared directly on the callback's class are scanned. For example, new
     * Callback<User>(){} yields User, while a raw Callback or one inherited through a superclass
     * yields Object.class.
     */
    public static Type parseType(QuickCall.Callback callback) {
        if (callback != null) {
            for (Type superType : callback.getClass().getGenericInterfaces()) {
                if (superType instanceof ParameterizedType && ((ParameterizedType) superType)
                        .getRawType() == QuickCall.Callback.class) {
                    final Type $type =
                            ((ParameterizedType) superType).getActualTypeArguments()[0];
                    return $type;
                }
            }
        }
        return Object.class;
    }

    /**
     * peekBody(Long.MAX_VALUE) pulls the entire body into OkHttp's buffer on this thread, so a
     * later read from the main-thread callback comes from memory; any error is only logged.
     */
    private static void protectReadOnMain(okhttp3.Response response, boolean isCallbackToMainThread) {
        if (isCallbackToMainThread && response != null) {
            try {
                response.peekBody(Long.MAX_VALUE).string();
            } catch (Throwable e) {
                Logger.e(TAG, "protectReadOnMain:%s", e.getMessage());
            }
        }
    }

    /**
     * Records the end time, code and message in the quickcall fields and mirrors them into the
     * generic fields for quickcall requests; the callback start is stamped for quickcall or
     * httpcall_no_callback requests.
     */
    public static void collectInfoBeforeCallback(RequestDetailModel detailModel,
                                                 int code, String msg,
                                                 Response response) {
        if (detailModel != null) {
            detailModel.handleresp_qc_api_end_ts = SystemClock.elapsedRealtime();
            detailModel.qc_resp_code = code;
            detailModel.qc_exception_msg = msg;
            if (detailModel.isQcRequest) {
                detailModel.handleresp_api_end_ts = detailModel.handleresp_qc_api_end_ts;
                detailModel.resp_code = detailModel.qc_resp_code;
                detailModel.exception_msg = detailModel.qc_exception_msg;
            }

            if (detailModel.isQcRequest || detailModel.httpcall_no_callback) {
                detailModel.callback_start_ts = SystemClock.elapsedRealtime();
            }
        }
    }

    /**
     * Uses the same condition as the callback start stamp, then ends the request in
     * QuickCallBizLogic keyed by traceId.
     */
    public static void collectInfoAfterCallback(RequestDetailModel detailModel) {
        if (detailModel != null && (detailModel.isQcRequest || detailModel.httpcall_no_callback)) {
            detailModel.callback_end_ts = SystemClock.elapsedRealtime();
            QuickCallBizLogic.getInstance().qcRequestEnd(detailModel.traceId, detailModel);
        }
    }
}
