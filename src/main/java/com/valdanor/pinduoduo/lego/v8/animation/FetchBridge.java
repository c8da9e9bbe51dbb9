/*
 * Bridges a script fetch call to the host network stack. fetch reads the request argument, which
 * is either a string URL or an object, plus the success and error callbacks. It then either hands
 * everything to FetchOps, when LegoAbFlags.isUseNewOpFunction7000() is true, or runs the legacy
 * doFetch path. doFetch pulls url, method, body, headers, timeout and the shared key/value out of
 * the request JSON, adds a lego-cookie header and calls the host's requestString. Each host
 * callback builds a result object with body, ok and status (plus statusText, text or perfInfo
 * where relevant), converts it to a JsValue and calls the handler through the host's
 * runOnUiThread. When a debug bridge is registered, start, success and failure timings go to
 * PerfReporter.
 */
package com.valdanor.pinduoduo.lego.v8.animation;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.dependency.callback.LoadCallback;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.debug.PerfReporter;
import com.valdanor.pinduoduo.lego.v8.report.DebugRegistry;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.lego.ops.FetchOps;
import xmg.mobilebase.lego.ops.JSObjectCallback;

/**
 * Lego fetch 桥接：解析脚本传入的请求参数，发起网络请求并回调结果。
 */
public class FetchBridge {
    // 可选的请求拦截器
    private static FetchInterceptor interceptor;

    /**
     * Hook used only by doFetch when host debugging is on. A true return means the interceptor
     * took the request, so no network call is made and calling the FetchCallback is left to it.
     */
    public interface FetchInterceptor {
        boolean intercept(JSONObject jsonObject, FetchCallback fetchCallback);
    }

    public static void fetch(
            ExpressionContext ctx,
            final LegoContext legoContext
    ) throws JSONException {
        JSONObject request = new JSONObject();
        // Argument 0 is the request, argument 1 the success function and argument 2 the error
        // function.
        JsValue requestArg = OpDispatcher.getArg(0, ctx);

        // 类型 2：字符串参数直接作为 url
        if (requestArg.type == 2) {
            // A string argument s becomes {"url": s}, with method, body and headers absent, so
            // doFetch falls back to its defaults for them.
            request.putOpt("url", requestArg.getStringValue());
        } else {
            // Any other argument type is converted through ValueConverter and cast to JSONObject,
            // whose fields doFetch then reads by name.
            request = (JSONObject) ValueConverter.valueToJson(requestArg, null);
        }

        // These are held in final locals so the asynchronous callbacks below can invoke them after
        // fetch has returned.
        final JsValue onSuccess = JsValue.duplicate(OpDispatcher.getArg(1, ctx));
        final JsValue onError = JsValue.duplicate(OpDispatcher.getArg(2, ctx));

        // 新实现：交由 FetchOps 处理
        if (LegoAbFlags.isUseNewOpFunction7000()) {
            // On the new path, request parsing, headers and result shaping are left to FetchOps,
            // with each callback wrapped in a JSObjectCallback. doFetch and the interceptor are
            // not used.
            FetchOps.fetch(
                    legoContext,
                    request,
                    new JSObjectCallback(onSuccess),
                    new JSObjectCallback(onError)
            );
            // Returning here keeps the legacy doFetch call below from being issued as well.
            OpDispatcher.pushUndefined(ctx);
            return;
        }

        // 旧实现
        doFetch(legoContext, request, new FetchCallback() {
            @Override
            public void onSuccess(JsValue value) {
                try {
                    // Runs the script's success function with the result object as its single
                    // argument. Script exceptions are logged, not rethrown, so they do not escape
                    // the UI-thread task that delivered the result.
                    ctx.executeFunction(onSuccess,
                            new JsValue[]{value});
                } catch (Exception ex) {
                    legoContext.getLogger().error("Lego-fetchHandler",
                            "onResponseSuccess[Exception]"
                                    + NullSafeOps.safeExceptionMessage(ex));
                }
            }

            @Override
            public void onFailure(JsValue value) {
                try {
                    // Same pattern for the error function. It receives the failure object built in
                    // doFetch.
                    ctx.executeFunction(onError, new JsValue[]{value});
                } catch (Exception ex) {
                    legoContext.getLogger().error("Lego-fetchHandler",
                            "onResponseFailure[Exception]"
                                    + NullSafeOps.safeExceptionMessage(ex));
                }
            }
        }, legoContext.getDataVersion(), legoContext.nextPageSeqId(), legoContext.isFetchCallbackWithExtra());
        // The legacy path also returns undefined at once. The outcome reaches the script only
        // through the two callbacks.
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * 请求结果回调。
     */
    public interface FetchCallback {

        /**
         * Receives the result object built from a successful response. doFetch calls it through
         * the host's runOnUiThread.
         */
        void onSuccess(JsValue value);

        /**
         * Receives either an HTTP failure object or, with status -1 and statusText NetWorkError,
         * the object built for a transport exception.
         */
        void onFailure(JsValue value);
    }

    /**
     * Flattens the top-level entries of a JSONObject into strings. For example, {"a":1,"b":true}
     * yields {"a":"1","b":"true"}, and nested objects or arrays become their JSON text. A null
     * argument yields an empty map.
     */
    public static Map<String, String> toStringMap(JSONObject jsonObject) {
        HashMap<String, String> result = new HashMap<>();
        if (jsonObject != null) {
            Iterator<String> ite = jsonObject.keys();

            while (ite.hasNext()) {
                String key = ite.next();
                Object value = jsonObject.opt(key);
                // opt returns null only for a missing key. JSONObject.NULL is non-null and is
                // stored as the string "null".
                if (value != null) {
                    NullSafeOps.safeMapPut(result, key, value.toString());
                }
            }
        }

        return result;
    }

    /**
     * A URL counts as invalid when it is null or empty, when Uri.parse yields null, or when it has
     * neither a host nor a scheme. So a relative path like "a/b" is invalid, while a URL with only
     * a scheme or only a host passes.
     */
    public static boolean isInvalidUrl(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return true;
        } else {
            try {
                Uri uri = Uri.parse(urlString);
                if (uri == null) {
                    return true;
                } else {
                    String host = uri.getHost();
                    String scheme = uri.getScheme();
                    return TextUtils.isEmpty(host) && TextUtils.isEmpty(scheme);
                }
            } catch (Exception e) {
                LegoLog.error("Lego-fetchHandler", "isUrlWithoutSchemeAndHost e:%s", Log.getStackTraceString(e));
                return false;
            }
        }
    }

    /**
     * Legacy request path. pageId only tags the debug perf reports. needExtraData chooses which
     * host callback delivers success: onSuccess when false, onSuccessWithMetrics (which adds
     * perfInfo) when true.
     */
    public static void doFetch(final LegoContext legoContext,
                                JSONObject request,
                                final FetchCallback handler,
                                final long version,
                                final String pageId,
                                final boolean needExtraData) {
        // The interceptor is consulted only when host debugging is on and one has been set.
        // Returning true ends the request here.
        if (LegoDependency.getHost().isDebugEnabled() && interceptor != null) {
            if (interceptor.intercept(request, handler)) {
                return;
            }
        }

        // optString returns "" for a missing key, so url, body, sharedKey and sharedValue are
        // empty strings, never null, when absent.
        final String url = request.optString("url");
        String method = request.optString("method");
        // An absent or empty method is passed on to the host as null instead of "".
        if (NullSafeOps.safeStringEquals(method, "")) {
            method = null;
        }
        String body = request.optString("body");
        // A missing force_anti_token reads as false.
        final boolean force_anti_token = request.optBoolean("force_anti_token");
        JSONObject headersJson = request.optJSONObject("headers");
        try {
            if (headersJson == null) {
                headersJson = new JSONObject();
            }
            // The cookie is written into the script's own headers object, which is created when
            // absent. Any failure here is ignored, so the request still goes out.
            headersJson.put("lego-cookie", LegoDependency.getHost().getLegoCookie());
        } catch (Exception ignore) {
        }
        // -1 stands for "no timeout given". The has() check plus the -1 fallback in optLong keep
        // that value when the key is missing or not numeric.
        long requestTimeout = -1L;
        if (request.has("requestTimeout")) {
            requestTimeout = request.optLong("requestTimeout", -1L);
        }
        String sharedKey = request.optString("sharedKey");
        String sharedValue = request.optString("sharedValue");
        // Start time for the elapsed values sent to PerfReporter on success and on failure.
        final long startMs = System.currentTimeMillis();

        // Debug: 记录请求开始
        if (DebugRegistry.getInstance().hasDebugBridge()) {
            // The start report's elapsed value is measured right after startMs, so it is close to
            // zero.
            PerfReporter.reportStart(url, System.currentTimeMillis(), PerfReporter.elapsed(System.currentTimeMillis(), startMs), pageId);
        }

        LegoDependency.getHost().requestString(url, method, headersJson, false, body,
                false, force_anti_token, requestTimeout, sharedKey, sharedValue, new LoadCallback() {
                    @Override
                    public void onSuccess(final int status, final Object data) {
                        // When needExtraData is set, success is delivered by onSuccessWithMetrics
                        // instead, so this callback returns without building a result.
                        if (needExtraData) {
                            return;
                        }
                        final String str = (String) data;
                        String message = "onResponseSuccess  " + url;
                        LegoLog.info("Lego-fetchHandler", message);
                        JSONObject json = new JSONObject();
                        try {
                            // Wrapping the raw text as {"value": text} lets any JSON value parse,
                            // not only objects. For example, the text [1,2] becomes {"value":
                            // [1,2]} and body is that array. If the text is not valid JSON, the
                            // exception is printed and ok and status are never added.
                            json.put("body", new JSONObject(SafeCalls.format("{\"value\": %s}", str)).opt("value"));
                            // ok is true only for status 200. Any other code reaching this
                            // callback gives ok false along with that status.
                            json.put("ok", status == HttpURLConnection.HTTP_OK);
                            json.put("status", status);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        final JsValue m = ValueConverter.jsonToValue(json);
                        // The handler is always called through the host's runOnUiThread, never
                        // directly from this callback.
                        LegoDependency.getHost().runOnUiThread("FetchHandlerM2#onResponseSuccess", () -> handler.onSuccess(m));
                    }

                    @Override
                    public void onFailure(final int status, final String statusText, final String text) {
                        String msg = "onResponseFailure" + statusText;
                        JSONObject json = null;
                        try {
                            json = new JSONObject();
                            // Unlike the success path, body must parse as a JSON object. Text that
                            // is not an object throws here, which leaves the object without body,
                            // ok, status, statusText or text.
                            json.put("body", new JSONObject(text));
                            json.put("ok", status == HttpURLConnection.HTTP_OK);
                            json.put("status", status);
                            json.put("statusText", statusText);
                            json.put("text", text);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // json is created before the first put, so it is non-null here even when
                        // parsing failed.
                        final JsValue m = ValueConverter.jsonToValue(json);
                        LegoLog.error("Lego-fetchHandler", msg);
                        LegoDependency.getHost().runOnUiThread("FetchHandlerM2#onErrorWithOriginResponse",
                                () -> {
                                    handler.onFailure(m);
                                });

                        // Debug: 记录请求失败
                        if (DebugRegistry.getInstance().hasDebugBridge()) {
                            PerfReporter.reportFailure(url, System.currentTimeMillis(),
                                    PerfReporter.elapsed(System.currentTimeMillis(), startMs), pageId, statusText);
                        }
                    }

                    @Override
                    public void onException(final Exception e) {
                        LegoLog.error("Lego-fetchHandler", "onFailure[Exception]=" + (e != null ? NullSafeOps.safeExceptionMessage(e) : ""));
                        JSONObject json = null;
                        try {
                            json = new JSONObject();
                            // org.json removes a key when it is given null, so the exception
                            // result has no body entry.
                            json.put("body", null);
                            json.put("ok", false);
                            // Status -1 with statusText NetWorkError sets transport exceptions
                            // apart from HTTP failures, which carry the server's status.
                            json.put("status", -1);
                            json.put("statusText", "NetWorkError");
                            json.put("text", "");
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }

                        final JsValue m = ValueConverter.jsonToValue(json);
                        LegoDependency.getHost().runOnUiThread("FetchHandlerM2#onFailure", () -> handler.onFailure(m));

                        // Debug: 记录请求异常
                        if (DebugRegistry.getInstance().hasDebugBridge()) {
                            PerfReporter.reportFailure(url, System.currentTimeMillis(),
                                    PerfReporter.elapsed(System.currentTimeMillis(), startMs), pageId, e != null ? NullSafeOps.safeExceptionMessage(e) : "");
                        }
                    }

                    @Override
                    public void onSuccessWithMetrics(final int status, final Object rawData, Map headers, Map requestStat) {
                        // Only this callback delivers success when needExtraData is true.
                        // Otherwise it only feeds the debug success report below.
                        if (needExtraData) {
                            final String text = (String) rawData;
                            String message = "onResponseSuccess  " + url;
                            LegoLog.info("Lego-fetchHandler", message);
                            JSONObject json = new JSONObject();
                            try {
                                // Uses the same {"value": text} wrapping as onSuccess, plus
                                // perfInfo built from the host's requestStat map when present. Any
                                // exception is printed and the partial object is still delivered.
                                json.put("body", new JSONObject(String.format("{\"value\": %s}", text)).opt("value"));
                                json.put("ok", status == HttpURLConnection.HTTP_OK);
                                json.put("status", status);
                                if (requestStat != null) {
                                    json.put("perfInfo", new JSONObject(requestStat));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            final JsValue m = ValueConverter.jsonToValue(json);
                            LegoDependency.getHost().runOnUiThread("FetchHandlerM2#onResponseSuccess", () -> handler.onSuccess(m));
                        }

                        // Debug: 记录请求成功
                        if (DebugRegistry.getInstance().hasDebugBridge()) {
                            // The debug success report is sent only from this callback, together
                            // with the response headers.
                            PerfReporter.reportSuccess(url, System.currentTimeMillis(),
                                    PerfReporter.elapsed(System.currentTimeMillis(), startMs), headers, pageId);
                        }
                    }
                });
    }
}
