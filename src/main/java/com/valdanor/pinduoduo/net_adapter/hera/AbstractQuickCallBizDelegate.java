/*
 * Turns raw OkHttp responses into HttpErrorResponse objects for QuickCall and supplies the shared
 * BizDelegate hooks. processResponse hands off to assembleResponse. That method peeks the body
 * text without consuming it, tries to read a business error code from it, lets subclasses add
 * extra info for successful responses, and then calls parseResponse to convert the body to the
 * requested type. If the HTTP status and error code select a registered SpecialCodeHandler that
 * returns true, a QuickCallException is thrown instead of a result. AB lookups, DNS cache lookups
 * and request-end timing are also forwarded from here.
 */
package com.valdanor.pinduoduo.net_adapter.hera;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.biz.BizDelegate;
import com.valdanor.pinduoduo.arch.quickcall.QuickCallException;
import com.valdanor.pinduoduo.arch.quickcall.util.RequestDetailUtils;
import com.valdanor.pinduoduo.basekit.http.dns.DnsCache;
import com.valdanor.pinduoduo.basekit.http.dns.DomainInfo;
import com.valdanor.pinduoduo.basekit.http.entity.HttpError;
import com.valdanor.pinduoduo.basekit.http.extra.ExtraInfoData;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_adapter.hera.report.RequestTimeCostMonitor;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.SpecialCodeContext;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.SpecialCodeHandler;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.SpecialCodeHandlerManager;
import com.valdanor.pinduoduo.net_base.hera.LazyAbHelper;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractQuickCallBizDelegate implements BizDelegate {
    private static final String TAG = "AbstractQuickCallBizDelegate";

    /**
     * This is the fallback Gson shared by parseResponse and tryParse2realHttpError. It is used
     * whenever OptNetUtils does not enable the JSONFormatUtils instance.
     */
    private static Gson gson = new Gson();

    // 服务端表示成功的业务码
    private static final List<Integer> BIZ_ERROR_CODE_SUCC_FROM_SVR = new ArrayList<Integer>() {
        {
            add(1000000);
        }
    };

    /**
     * This switch selects loose or strict error-body detection in tryParse2realHttpError. Its key
     * is the same string that the non-optimized path passes straight to AbTest, so both paths read
     * one experiment.
     */
    private final static LazyAbHelper useCompatLogicParseErrorCode = new LazyAbHelper("ab_use_compat_logci_parse_errorcode_70400", false, true);

    /**
     * 组装响应头的Key Value集合
     */
    private static Map<String, String> createResponseHeaderData(Headers headers) {
        // A null header set gives null, not an empty map, and that null is what ExtraInfoData
        // receives as its common headers.
        if (headers == null)
            return null;

        Map<String, String> headerMaps = new HashMap<>();
        Map<String, List<String>> valuesMap = headers.toMultimap();
        if (valuesMap != null && !valuesMap.isEmpty()) {
            Set<String> keys = valuesMap.keySet();
            // Only the first value of each header name is kept, so a header sent several times
            // collapses to one entry. Empty names and null first values are skipped.
            for (String key : keys) {
                if (!TextUtils.isEmpty(key)) {
                    List<String> values = (List<String>) NullSafeOps.safeMapGet(valuesMap, key);
                    if (values != null && NullSafeOps.safeListSize(values) > 0) {
                        String value = (String) NullSafeOps.safeListGet(values, 0);
                        if (null != value) {
                            NullSafeOps.safeMapPut(headerMaps, key, value);
                        }
                    }
                }
            }
        }

        return headerMaps;
    }

    /**
     * AB queries from QuickCall are answered straight from AbTest, with the caller's default.
     */
    @Override
    public boolean getLiteAb(String key, boolean defaultValue) {
        return AbTest.isTrue(key, defaultValue);
    }

    /**
     * This hook does nothing by default. assembleResponse calls it only for successful, non-debug
     * responses with a non-empty URL, and catches any Exception it throws. Entries a subclass adds
     * here end up in both the HttpErrorResponse and its ExtraInfoData.
     */
    public void fillExtraInfo(Map<String, Object> extraInfo, String url, int httpCode) {

    }

    // 解析json和类型的逻辑
    @SneakyThrows
    private HttpErrorResponse parseResponse(Response response, Type type, HttpError httpError, Map<String, Object> extraInfo, RequestDetailModel requestDetailModel) {
        // Asking for HttpErrorResponse itself as the target type is refused with
        // IllegalArgumentException; a caller wanting the raw response must ask for
        // okhttp3.Response.
        if (type == HttpErrorResponse.class) {
            throw new IllegalArgumentException("Can't use generic type of <Response>, maybe you need <okhttp3.Response> ?");
        } else {
            Response rawResponse;
            String pendingError = null;
            Object data = null;
            try {
                ResponseBody rawBody = response.body();
                // For every type except ResponseBody and Response, the returned response carries a
                // FixedResponseBody built from only the content type and length, while the real
                // body is read here through rawBody. For those two types the live response is
                // handed back, and the caller must read and close it.
                if (type != ResponseBody.class && type != Response.class) {
                    ResponseBody bufferedBody = new QuickCall.FixedResponseBody(rawBody.contentType(), rawBody.contentLength());
                    rawResponse = response.newBuilder().body(bufferedBody).build();
                } else {
                    rawResponse = response;
                }

                boolean isNotSuccessResponse = !rawResponse.isSuccessful();
                // The order of checks matters: a non-2xx body is never converted and its text goes
                // to pendingError. Only successful responses reach the type-specific branches.
                if (isNotSuccessResponse) {
                    pendingError = rawBody.string();
                } else if (type == ResponseBody.class) {
                    data = rawBody;
                } else if (type == Response.class) {
                    data = rawResponse;
                } else if (type != null && type.toString().equals("byte[]")) {
                    data = rawBody.bytes();
                } else if (rawResponse.code() == 204 || rawResponse.code() == 205 || type == Void.class) {
                    rawBody.close();
                } else {
                    String bodyText = rawBody.string();
                    data = bodyText;
                    // String returns the text as is. JSONObject and JSONArray use org.json, and
                    // any other type goes through Gson.
                    if (type != String.class) {
                        if (type == JSONObject.class) {
                            data = new JSONObject(bodyText);
                        } else if (type == JSONArray.class) {
                            data = new JSONArray(bodyText);
                        } else {
                            Gson gsonObj = OptNetUtils.isOptimizeGEnabled() ? JSONFormatUtils.getGson() : gson;
                            data = gsonObj.fromJson(bodyText, type);
                        }
                    }
                }
            } catch (Throwable t) {
                // Any failure while reading or converting, such as malformed JSON for a JSONObject
                // target, is rethrown as an IOException wrapping the cause. @SneakyThrows lets it
                // leave this method without a throws clause.
                throw new IOException(t);
            }
            Map<String, String> commonHeaders = createResponseHeaderData(rawResponse != null ? rawResponse.headers() : null);

            ExtraInfoData extraInfoData = new ExtraInfoData(commonHeaders, extraInfo, httpError, requestDetailModel);
            // The business error found earlier travels along even with a 2xx status, so callers
            // can see server-side error codes inside responses that are otherwise successful.
            return new HttpErrorResponse<>(rawResponse, data, pendingError, httpError, extraInfo, extraInfoData);
        }
    }

    // 尝试去解析业务码
    private final HttpError tryParse2realHttpError(String text) {
        long start = SystemClock.elapsedRealtime();
        boolean isCompatLogic = false;

        // With the switch on, any text containing "error_code" is parsed. With it off, the text
        // must also contain "error_msg" or "verify_auth_token". For example, {"error_code":54001}
        // is parsed only with the switch on. The switch comes from the lazy helper when
        // OptNetUtils enables it, and from a direct AbTest read otherwise.
        if (OptNetUtils.isOptimizeHEnabled() ?
                useCompatLogicParseErrorCode.isEnabled() :
                AbTest.isTrue("ab_use_compat_logci_parse_errorcode_70400", false)) {
            isCompatLogic = !TextUtils.isEmpty(text) && text.contains("error_code");
        } else {
            isCompatLogic = !TextUtils.isEmpty(text) && text.contains("error_code") && (text.contains("error_msg") || text.contains("verify_auth_token"));
        }

        if (isCompatLogic) {
            try {
                Gson gsonObj = OptNetUtils.isOptimizeGEnabled() ? JSONFormatUtils.getGson() : gson;
                HttpError httpError = gsonObj.fromJson(text, HttpError.class);
                // Code 0 and the server success code both mean no error. For example,
                // {"error_code":1000000,"error_msg":"ok"} yields null, while 54001 returns the
                // parsed object. A parse failure is swallowed and also ends in null.
                if (httpError != null && httpError.getError_code() != 0 && !BIZ_ERROR_CODE_SUCC_FROM_SVR.contains(httpError.getError_code())) {
                    Logger.i(TAG, "tryParse2realHttpError:httpError:%s", httpError.toString());
                    return httpError;
                }
                return null;
            } catch (Throwable ignore) {
                // no op
            }
        }
        long interval = SystemClock.elapsedRealtime() - start;
        Logger.d(TAG, "tryParse2realHttpError:cost:%d", interval);
        return null;
    }

    /**
     * Returns the cached IP list for the host, or null when there is no entry or its list is null
     * or empty, so callers never receive an empty list.
     */
    public final List<String> lookupIpForHost(String host) {
        DomainInfo domainInfo = DnsCache.getInstance().getDomainInfo(host);
        if (domainInfo == null || domainInfo.ip == null || domainInfo.ip.isEmpty()) {
            return null;
        }
        return domainInfo.ip;
    }

    private HttpErrorResponse assembleResponse(Response response, Type type, QuickCall quickCall) throws QuickCallException {
        // Any null argument gives null instead of an exception, and processResponse passes that
        // null straight back to QuickCall.
        if (response == null || type == null || quickCall == null) {
            Logger.i(TAG, "assembleResponse has null params");
            return null;
        } else {
            // Debug calls skip error-code detection, extra info and special-code handling, and go
            // straight to parsing.
            boolean isDebug = quickCall.isDebug();
            int httpCode = response.code();
            Headers headers = response.headers();
            Request request = response.request();

            String logIdKey = quickCall.getLogIdKey();

            RequestDetailModel requestDetailModel = RequestDetailUtils.getRequestDetailFromRequest(request);

            HttpError httpError = null;
            String text = "";

            String url = "";
            if (request != null && request.url() != null) {
                url = request.url().toString();
            }

            String contentTypeValue = response.header("Content-Type");
            if (null == contentTypeValue) {
                contentTypeValue = "";
            }

            // 只针对非图片、非视频、非二进制流数据，尝试解析业务错误码
            if (!contentTypeValue.contains("application/octet-stream") && !contentTypeValue.contains("video/") && !contentTypeValue.contains("image/") && !isDebug) {
                // peekBody copies the whole body without consuming it, so parseResponse can still
                // read it afterwards. If the peek fails, text stays empty, so no error is parsed
                // and special-code handling below is skipped.
                ResponseBody bufferedBody = null;
                try {
                    bufferedBody = response.peekBody(Long.MAX_VALUE);
                    text = bufferedBody.string();
                } catch (Throwable e) {
                    Logger.i(TAG, "peekBody:%s", NullSafeOps.safeThrowableMessage(e));
                }
                httpError = tryParse2realHttpError(text);
            }
            Map<String, Object> extraInfo = new HashMap<>();// extra info key-value pair.
            if (!isDebug && response.isSuccessful()) {
                try {
                    if (!TextUtils.isEmpty(url)) {// add extra info to response.
                        fillExtraInfo(extraInfo, url, httpCode);
                    }
                } catch (Exception e) {
                    Logger.w(TAG, "castCallback e:%s", Log.getStackTraceString(e));
                }
            }

            // The time spent converting the body is stored as qcParseJsonCost on the detail model
            // taken from the request.
            long parseStartTime = SystemClock.elapsedRealtime();
            HttpErrorResponse httpErrorResponse = parseResponse(response, type, httpError, extraInfo, requestDetailModel);
            if (requestDetailModel != null) {
                requestDetailModel.qcParseJsonCost = SystemClock.elapsedRealtime() - parseStartTime;
            }

            String specialCode = null;
            // The lookup key joins the HTTP status and the business code, so status 200 with error
            // code 54001 gives "200#54001". Without a nonzero business error there is no key and
            // no handler lookup.
            if (httpError != null && httpError.getError_code() != 0) {
                specialCode = httpCode + "#" + httpError.getError_code();
            }

            if (!isDebug) {
                if (!TextUtils.isEmpty(text)) {
                    if (!TextUtils.isEmpty(specialCode)) {
                        SpecialCodeHandler specialCodeHandler = SpecialCodeHandlerManager.getHandler(specialCode);
                        if (specialCodeHandler != null) {
                            boolean canceled = quickCall.isCanceled();
                            // By this point the body has already been parsed. A handler that
                            // returns true makes a QuickCallException replace the return value;
                            // false, or no registered handler, returns the parsed response as
                            // usual.
                            if (specialCodeHandler.handle(response, quickCall, text, new SpecialCodeContext() {
                            })) {
                                throw new QuickCallException("hitAutoRetryVerifyLogic in assembleResponse");
                            }
                        }
                    }
                }
            }
            return httpErrorResponse;
        }
    }

    /**
     * This public entry point only forwards to assembleResponse, so its null and exception
     * behaviour is that of that method.
     */
    @Override
    public final HttpErrorResponse processResponse(Response okHttpResponse, Type returnType, QuickCall quickCall) throws QuickCallException {
        HttpErrorResponse fastCallResponse = null;
        fastCallResponse = assembleResponse(okHttpResponse, returnType, quickCall);
        return fastCallResponse;
    }

    /**
     * Request-end details go to the RequestTimeCostMonitor singleton, keyed by log id.
     */
    @Override
    public final void qcRequestEnd(String logId, RequestDetailModel requestDetailModel) {
        // The model passed here is the one the caller supplies.
        RequestTimeCostMonitor.getInstance().onRequestEnd(logId, requestDetailModel);
    }
}
