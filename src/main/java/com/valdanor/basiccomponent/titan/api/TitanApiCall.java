/*
 * Sends one TitanApiRequest over the long-link service and reports the outcome to a
 * TitanApiCallBack. enqueue first asks ApiNetChannelSelector whether the long link may be used. If
 * it may, sendRequest starts the task through the Titan service proxy and passes an IPC callback
 * made by createIpcCallback. If it may not, the precheck reason is mapped by toErrorCode and
 * reported at once. The IPC callback copies timing stats into the fields and the optional
 * RequestDetailModel, handles big-body and fast-reject codes, gunzips the body and sets
 * retryAllowed before forwarding, so canRetry and the timing getters are only meaningful after
 * onResponse has run.
 */
package com.valdanor.basiccomponent.titan.api;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.api.exception.InvalidParamException;
import com.valdanor.basiccomponent.titan.api.exception.TitanApiException;
import com.valdanor.basiccomponent.titan.api.exception.TitanServiceNotReadyException;
import com.valdanor.basiccomponent.titan.api.exception.TitanServiceRemoteExeption;
import com.valdanor.basiccomponent.titan.api.helper.ApiNetChannelSelector;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.GzipUtils;
import com.valdanor.pinduoduo.net_base.hera.model.NetworkOptExpModel;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TitanApiCall {
    private static final String TAG = "TitanApiCall";

    private TitanApiRequest request;

    /**
     * Returns the flag the IPC callback last wrote; before any service response, or after a
     * precheck failure or big-body failure, it is still the initial true.
     */
    public boolean canRetry() {
        return retryAllowed;
    }

    /**
     * Passed to onFailure when the service reports the big-body code; the message carries the host
     * that was recorded for it.
     */
    public static class BigBodyException extends Exception {
        public BigBodyException(String s) {
            super(s);
        }
    }

    /**
     * Stays -1 until sendRequest stores the id returned by startApi, and stays -1 if startApi
     * throws; 0 means the service did not start the task.
     */
    private long taskId = -1; //长连接通道的taskid (native)
    private boolean retryAllowed = true; //异常是否可以重试
    private RequestDetailModel extensionModel; //和pmm相关的一些扩展信息
    /**
     * Only the "TraceId" entry is read, in sendRequest; the constructor copies the caller's
     * entries in, so later edits to the caller's map have no effect here.
     */
    private Map<String, String> extensionMap = new HashMap<>();

    /**
     * Set only after startApi returns normally, so it stays false when the precheck fails or
     * startApi throws.
     */
    boolean realStartApi = false; //用来保存是否真实的调用了titan的api，因为可能在预检阶段就返回错误了

    /**
     * sendTs, respTs and hasSend are filled from the response's TitanDetailModel and keep 0 and
     * false when no detail arrives.
     */
    long sendTs = 0; //请求发送给tcp的时间
    long respTs = 0; //服务端回包
    boolean hasSend = false; //请求是否已经发出去了

    /**
     * A null request is only logged here; enqueue reports it later through onFailure. A null
     * extendMap is replaced by an empty map before copying.
     */
    private TitanApiCall(TitanApiRequest request, Map<String, String> extendMap, RequestDetailModel retryMode) {
        if (request == null) {
            Logger.e(TAG, "req param is null.");
        }

        this.request = request;
        this.extensionModel = retryMode;

        if (extendMap == null) {
            extendMap = new HashMap<>();
        }
        this.extensionMap.putAll(extendMap);
    }

    /**
     * Maps the precheck reason written by canUseLongLink into a TitanApiErrorCode value: for
     * example, 4, 5, 6 and 106 all give TITAN_NOT_CONNECTED, and 3 and 100 to 102 all give
     * TITAN_INVALID_URL. The starting TITAN_SUCCESS is overwritten on every path, and 0 has no
     * case, so it gives 10000.
     */
    private int toErrorCode(int toast) {
        int errorCode = TitanApiErrorCode.TITAN_SUCCESS.getValue();

        switch (toast) {
            case 1: {
                errorCode = TitanApiErrorCode.TTIAN_DISABLE_BY_LOCAL.getValue();
                break;
            }
            case 2: {
                errorCode = TitanApiErrorCode.TITAN_DISABLE_BY_SERVER.getValue();
                break;
            }
            case 3: {
                errorCode = TitanApiErrorCode.TITAN_INVALID_URL.getValue();
                break;
            }
            case 4:
            case 5:
            case 6: {
                errorCode = TitanApiErrorCode.TITAN_NOT_CONNECTED.getValue();
                break;
            }
            case 7: {
                errorCode = TitanApiErrorCode.TITAN_NOT_FOUND_API.getValue();
                break;
            }
            case 8: {
                errorCode = TitanApiErrorCode.TITAN_API_NEED_AUTH.getValue();
                break;
            }
            case 9: {
                errorCode = TitanApiErrorCode.TITAN_API_ABKEY_MISMATCH.getValue();
                break;
            }
            case 10: {
                errorCode = TitanApiErrorCode.TITAN_API_APP_VERSION_MISTMATCH.getValue();
                break;
            }
            case 11: {
                errorCode = TitanApiErrorCode.TITAN_FAILED_TOO_MUCH_ON_THIS_API.getValue();
                break;
            }
            case 12: {
                errorCode = TitanApiErrorCode.TITAN_UNSUPPORT_HOST.getValue();
                break;
            }
            case 100:
            case 101:
            case 102: {
                errorCode = TitanApiErrorCode.TITAN_INVALID_URL.getValue();
                break;
            }
            case 103: {
                errorCode = TitanApiErrorCode.TITAN_UNSUPPORT_HOST.getValue();
                break;
            }
            case 104: {
                errorCode = TitanApiErrorCode.TITAN_API_HIT_FAST_REJECT.getValue();
                break;
            }
            case 105: {
                errorCode = TitanApiErrorCode.TITAN_API_HIT_BLACKLIST.getValue();
                break;
            }
            case 106: {
                errorCode = TitanApiErrorCode.TITAN_NOT_CONNECTED.getValue();
                break;
            }
            case 107: {
                errorCode = TitanApiErrorCode.TITAN_API_DEBUG_DISABLE.getValue();
                break;
            }
            case 111: {
                errorCode = TitanApiErrorCode.TITAN_API_BIG_BODY.getValue();
                break;
            }
            case 110: {
                errorCode = TitanApiErrorCode.TITAN_INTERNAL_EXCEPTION.getValue();
                break;
            }

            default: {
                Logger.e(TAG, "unsupport scene:%d", toast);
                // Unlisted reasons are kept visible by offsetting them, e.g. 42 becomes 10042,
                // outside the 90001 to 91000 range the mapped codes use.
                errorCode = toast + 10000;
                break;
            }
        }
        return errorCode;
    }

    /**
     * The trace id defaults to an empty string when the map has no "TraceId". Exceptions from
     * startApi leave taskId and realStartApi untouched and are turned into onFailure by enqueue.
     */
    private long sendRequest(TitanApiRequest apiRequest, TitanApiCallBack titanCb, Map<String, String> extendMap)
            throws InvalidParamException, TitanServiceNotReadyException, TitanServiceRemoteExeption {
        String traceId = NullSafeOps.safeMapGet(extendMap, "TraceId");
        long taskid = Titan.getServiceProxy().startApi(apiRequest, createIpcCallback(titanCb, this), traceId == null ? "" : traceId);

        this.taskId = taskid;
        this.realStartApi = true;

        // A zero task id is reported synchronously as TITAN_NOT_CONNECTED with no response, and
        // the model is marked as not having tried the long link.
        if (taskid == 0) {
            Logger.i(TAG, "sendTaskUseTitanNew taskid = 0");
            if (this.extensionModel != null) {
                this.extensionModel.andTryTitanLink = false;
            }
            if (null != titanCb) {
                titanCb.onResponse(this, TitanApiErrorCode.TITAN_NOT_CONNECTED.getValue(), null);
            }
        }

        return this.taskId;
    }

    /**
     * A null cb is replaced by DEFAULT_CALLBACK, which only logs. The returned stub is what the
     * service calls back into with the raw code, host, response and send state.
     */
    private ITitanApiIPCCallBack createIpcCallback(TitanApiCallBack cb, final TitanApiCall owner) {
        //创建一个IPC回调
        TitanApiCallBack tmpCb = cb;
        if (tmpCb == null) {
            tmpCb = DEFAULT_CALLBACK;
            Logger.w(TAG, "titanCb is null, use default.");
        }

        final TitanApiCallBack callback = tmpCb;
        final TitanApiCall self = this;
        ITitanApiIPCCallBack icb = new ITitanApiIPCCallBack.Stub() {
            @Override
            public void onResponse(int toast, String host, TitanApiResponse result, int sendState) {
                try {
                    //统计信息填充
                    if (null != result && null != extensionModel) {
                        TitanDetailModel titanDetailModel = result.titanDetailModel;
                        String networkOptExpModelJson = result.networkOptExpModelJson;

                        if (!TextUtils.isEmpty(networkOptExpModelJson)) {
                            extensionModel.networkOptExpModel = NetworkOptExpModel.toNetworkOptExpModel(networkOptExpModelJson);
                        }

                        if (null != titanDetailModel) {
                            self.extensionModel.llSendTs = titanDetailModel.LL_send_ts;
                            self.extensionModel.llRespTs = titanDetailModel.LL_resp_ts;
                            self.extensionModel.andLLCanReportPmm = titanDetailModel.hasSend;
                        }
                    }
                    // The call's own timing fields are filled whether or not a stats model exists.
                    if (result != null) {
                        TitanDetailModel titanDetailModel = result.titanDetailModel;
                        if (null != titanDetailModel) {
                            self.sendTs = titanDetailModel.LL_send_ts;
                            self.respTs = titanDetailModel.LL_resp_ts;
                            self.hasSend = titanDetailModel.hasSend;
                        }
                    }
                    // An invalid response is dropped only after its stats were copied, so timing
                    // survives but the no-response retry rules below apply.
                    if (result != null && !result.isValidResp) {
                        result = null;
                    }

                    // For the big-body code, the host is recorded and the call ends in onFailure;
                    // onResponse is not called and retryAllowed keeps its previous value.
                    if (TitanApiErrorCode.isBigBodyErrorCode(toast)) {
                        if (!TextUtils.isEmpty(host)) {
                            ApiNetChannelSelector.getInstance().putBigBodyApi(host);
                        }
                        if (callback != null) {
                            callback.onFailure(owner, new BigBodyException("BigBodyApis:" + host));
                        }
                        return;
                    }

                    if (result != null) {
                        // Decompression runs only after the big-body check, on a response that is
                        // still present.
                        result = decompressBody(result);
                    }

                    //快速失败
                    if (TitanApiErrorCode.isFastRejectErrorCode(toast)) {
                        Logger.i(TAG, "url:%s, fast reject:(%d, %s)", request.getUrl(), toast, host);
                        // The host is added to the fast-reject list, but the call still continues
                        // to the normal onResponse below.
                        ApiNetChannelSelector.getInstance().addFastRejectApi(host);
                    }

                    boolean isPostMethod = "POST".equalsIgnoreCase(request.method);
                    //1. 有些网络错误码不允许重试。
                    int statusCode = -1;
                    // Without a response, retry is allowed unless the code is 752 or 813, and
                    // RetryLogicManager must also agree given sendState, URL and method. With a
                    // response, only HTTP 302 allows retry, so a 200 sets retryAllowed to false.
                    if (result == null) {
                        retryAllowed = TitanApiErrorCode.errorCodeCanRetry(toast);
                        //② retry逻辑 非常重要，必须谨慎调整
                        retryAllowed = retryAllowed && RetryLogicManager.getInstance().canRetry(sendState, request.getUrl(), isPostMethod);
                    } else {
                        //302-重定向 的错误码需要重试
                        retryAllowed = TitanApiErrorCode.isRedirectErrorCode(result.code());
                        // statusCode stays -1 in the log when there is no response.
                        statusCode = result.code;
                    }

                    Logger.i(TAG, "url:%s, taskId:%d, errorCode:%d, statusCode:%d responseisNull:%s isPostMethod:%s sendState:%d", request.getUrl(), taskId, toast, statusCode, result == null, isPostMethod, sendState);
                    // The caller gets the service's raw code here, not a toErrorCode mapping.
                    callback.onResponse(self, toast, result);

                } catch (Throwable e) {
                    // Any throwable from this path, including one thrown by the caller's callback,
                    // is logged here and not rethrown.
                    Logger.e(TAG, "url:%s, Throwable:%s", request.url, Log.getStackTraceString(e));
                }
            }
        };

        return icb;
    }

    /**
     * When the body is non-null, the response is rebuilt with the same code and headers and with
     * the gzip flag cleared, and it is gunzipped only if the flag was set. A null body returns the
     * original object. A null result from GzipUtils is logged as length 0 and stored as the body.
     */
    private TitanApiResponse decompressBody(TitanApiResponse result) {
        if (result == null) {
            return null;
        }

        //处理gzip压缩
        byte[] body = result.getBodyBytes();

        if (body != null) {
            TitanApiResponse.Builder builder = TitanApiResponse.with()
                    .code(result.getCode())
                    .headers(result.getHeaders())
                    .isGizpCompressed(false);

            if (result.isGizpCompressed) {
                //有的话，对body解压
                Logger.i(TAG, "unCompressBodyStart:" + body.length);
                body = GzipUtils.decompress(body);
                Logger.i(TAG, "unCompressBodyEnd:" + (body != null ? body.length : 0));
            }
            builder.bodyBytes(body);

            result = builder.build();
        }

        return result;
    }

    /**
     * No extension map or model, so no trace id is sent and no stats are filled.
     */
    public static TitanApiCall newCall(TitanApiRequest request) {
        return TitanApiCall.newCallWithExtensionMaps(request, null, null);
    }


    public static TitanApiCall newCallWithExtensionMaps(TitanApiRequest request, Map<String, String> extensionMap, RequestDetailModel extensionModel) {
        return new TitanApiCall(request, extensionMap, extensionModel);
    }

    /**
     * A null callback makes the call a logged no-op. A null request ends in onFailure with
     * InvalidParamException. Both channel branches stamp llPrecheckEndTs before sending or
     * reporting.
     */
    public void enqueue(TitanApiCallBack callback) {
        if (callback == null) {
            Logger.e(TAG, "callback is null.");
            return;
        }
        if (request == null) {
            Logger.e(TAG, "request is null.");
            callback.onFailure(this, new InvalidParamException("request is null"));
            return;
        }

        // Used as an out-parameter: canUseLongLink writes the rejection reason into it.
        AtomicInteger toast = new AtomicInteger(0);
        if (ApiNetChannelSelector.getInstance().canUseLongLink(request, toast)) {
            //titan已经连接上，则直接使用titan发起请求
            try {
                //无论sendRequest是否成功，都可以在TitanApiCallBack::onResponse中获取titan错误码，后面不需要再次捕获并抛出错误码
                if (extensionModel != null) {
                    extensionModel.llPrecheckEndTs = SystemClock.elapsedRealtime();
                    extensionModel.andTryTitanLink = true;
                }
                sendRequest(request, callback, extensionMap);
            } catch (TitanApiException e) {
                // Exceptions from startApi reach the caller only through onFailure, never through
                // onResponse.
                callback.onFailure(this, e);
            }

        } else {
            //当前titan 未连接
            if (extensionModel != null) {
                extensionModel.llPrecheckEndTs = SystemClock.elapsedRealtime();
                extensionModel.andTryTitanLink = false;
            }
            // A precheck failure is reported synchronously on the calling thread with the mapped
            // code and a null response.
            callback.onResponse(this, toErrorCode(toast.get()), null);//把原因返回回去 不需要再去转了
        }
    }

    public long getRespTs() {
        return respTs;
    }

    public long getSendTs() {
        return sendTs;
    }

    public boolean isHasSend() {
        return hasSend;
    }

    public boolean isRealStartApi() {
        return realStartApi;
    }

    public TitanApiRequest request() {
        return request;
    }

    /**
     * Used when sendRequest gets a null callback; both methods only log the request.
     */
    private TitanApiCallBack DEFAULT_CALLBACK = new TitanApiCallBack() {
        @Override
        public void onFailure(TitanApiCall call, Exception exception) {
            Logger.w(TAG, "DEFAULT_CALLBACK onFailure req:%s", call.request);
        }

        @Override
        public void onResponse(TitanApiCall call, int code, TitanApiResponse response) {
            Logger.w(TAG, "DEFAULT_CALLBACK onResponse req:%s", call.request);
        }
    };

}
