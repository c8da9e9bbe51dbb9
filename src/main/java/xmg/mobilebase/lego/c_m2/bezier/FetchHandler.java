/*
 * Runs script fetch calls as host HTTP requests and hands each outcome back to script success or
 * failure functions. fetch takes either a URL string or a request object and returns undefined at
 * once. It then either passes the request to FetchOps or goes through dispatchFetch. dispatchFetch
 * may give the request to a debug interceptor, then runs performFetch either directly or via the
 * host's UI-thread runner. performFetch reads the request keys, adds a lego-cookie header and
 * turns host results into a JSON object with body, ok and status. That object is posted to the UI
 * thread, where the deliver helpers convert it to a VM value before calling the callback.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.valdanor.el.v8.core.ExpressionEvaluator;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.dependency.callback.LoadCallback;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.report.DebugRegistry;
import com.valdanor.pinduoduo.lego.v8.debug.PerfReporter;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;

import xmg.mobilebase.lego.c_m2.JSFunction;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;
import xmg.mobilebase.lego.c_m2.ValueConverter;
import xmg.mobilebase.lego.ops.FetchOps;
import xmg.mobilebase.lego.ops.JSFunctionCallback;

public class FetchHandler {

    /**
     * Checked only when the host reports debug enabled.
     */
    private static FetchInterceptor interceptor;

    /**
     * args[0] is the URL or request object, and args[1] and args[2] are the success and failure
     * functions. A null array is logged and gives undefined, and every other path also returns
     * undefined, since results arrive later through the callbacks.
     */
    public static VMTValue fetch(VMState state, VMTValue[] args) {
        LegoContext legoContext = state.getContext();
        if (args == null) {
            legoContext.getLogger().e("CLego-fetchHandler", "fetch args is null");
            return VMTValue.undefined(state);
        }

        JSONObject reqMsg = new JSONObject();

        VMTValue urlValue = args[0];
        // a plain url string
        if (urlValue.getType() == -2) {
            String url = urlValue.asString();

            try {
                reqMsg.putOpt("url", url);
            } catch (JSONException e) {
                legoContext.getLogger().e("CLego-fetchHandler", "url JSONException", e);
                return VMTValue.undefined(state);
            }
        } else {
            // A non-string first argument must convert to a JSONObject carrying the keys read in
            // performFetch (url, method, body, headers and the others).
            reqMsg = (JSONObject) ValueConverter.toJava(state, urlValue);
        }

        JSFunction successFunc = args[1].getJSFunction(state);
        JSFunction failureFunc = args[2].getJSFunction(state);


        // When this flag is set, the work goes to FetchOps with wrapped callbacks and none of the
        // code below runs.
        if (LegoAbFlags.isUseNewOpFunction7000()) {
            FetchOps.fetch(legoContext, reqMsg, new JSFunctionCallback(successFunc), new JSFunctionCallback(failureFunc));
            return VMTValue.undefined(state);
        }
        // Each branch calls only its own function and then, in finally, releases the other
        // function. A thrown script error is logged with its message and not rethrown.
        dispatchFetch(
                state,
                legoContext,
                reqMsg,
                new FetchCallback() {
                    @Override
                    public void onSuccess(VMTValue data) {
                        try {
                            if (successFunc != null) {
                                if (LegoAbFlags.isReportCallFunctionError()) {
                                    ExpressionEvaluator.executeVoidFunction(state, successFunc, data);
                                } else {
                                    state.callVoidJSFunction(successFunc, data);
                                }
                            }
                        } catch (Exception e) {
                            legoContext.getLogger().e("CLego-fetchHandler", "onResponseSuccess[Exception]" + e.getMessage());
                        } finally {
                            if (failureFunc != null) {
                                failureFunc.release(state);
                            }
                        }
                    }

                    @Override
                    public void onFailure(VMTValue data) {
                        try {
                            if (failureFunc != null) {
                                if (LegoAbFlags.isReportCallFunctionError()) {
                                    ExpressionEvaluator.executeVoidFunction(state, failureFunc, data);
                                } else {
                                    state.callVoidJSFunction(failureFunc, data);
                                }
                            }
                        } catch (Exception e) {
                            legoContext.getLogger().e("CLego-fetchHandler", "onResponseFailure[Exception]" + e.getMessage());
                        } finally {
                            if (successFunc != null) {
                                successFunc.release(state);
                            }
                        }
                    }
                },
                legoContext.getDataVersion(),
                legoContext.nextPageSeqId()
        );
        return VMTValue.undefined(state);
    }

    /**
     * An interceptor that returns true takes over the request, and nothing is sent.
     */
    private static void dispatchFetch(VMState state, LegoContext legoContext, JSONObject reqMsg, FetchCallback fetchCallback,
                                      long dataVersion, String pageId) {
        if (LegoDependency.getHost().isDebugEnabled()) {
            if (interceptor != null) {
                if (interceptor.intercept(reqMsg, fetchCallback)) {
                    return;
                }
            }
        }
        long startMs = System.currentTimeMillis();
        // A new sequence id is taken here and used as the page id in perf reports.
        String currentPageId = legoContext.nextPageSeqId();
        // Passed to performFetch as isNoneChangeTag, where it chooses which host success callback
        // delivers the result.
        boolean withExtra = legoContext.isFetchCallbackWithExtra();
        // When fetch is not async, the request is sent on the calling thread; otherwise it is
        // posted through the host's runOnUiThread.
        if (!legoContext.isAsyncFetch()) {
            performFetch(state, legoContext, reqMsg, fetchCallback, startMs, currentPageId, withExtra);
            return;
        }
        LegoDependency.getHost().runOnUiThread("FetchHandlerM2.request", () -> performFetchDeferred(state, legoContext, reqMsg, fetchCallback, startMs, currentPageId, withExtra));
    }

    private static void performFetch(VMState state, LegoContext legoContext, JSONObject reqMsg, FetchCallback fetchCallback,
                                     long startMs, String pageId, boolean isNoneChangeTag) {
        String url = reqMsg.optString("url");
        String method = reqMsg.optString("method");
        // An absent or empty method reaches the host as null.
        if (method.equals("")) {
            method = null;
        }
        String body = reqMsg.optString("body");
        boolean forceAntiToken = reqMsg.optBoolean("force_anti_token");
        JSONObject headers = reqMsg.optJSONObject("headers");
        // optJSONObject returns the request's own headers object, so the cookie is added to it. A
        // failure here is swallowed, and the request still goes out.
        try {
            if (headers == null) {
                headers = new JSONObject();
            }
            headers.put("lego-cookie", LegoDependency.getHost().getLegoCookie());
        } catch (Exception e) {
        }
        // -1 stands for no timeout given; sharedKey and sharedValue below default to empty
        // strings.
        long requestTimeout = reqMsg.has("requestTimeout") ? reqMsg.optLong("requestTimeout", -1) : -1;
        String pinKey = reqMsg.optString("sharedKey");
        String pinValue = reqMsg.optString("sharedValue");

        if (DebugRegistry.getInstance().hasDebugBridge()) {
            PerfReporter.reportStart(url, System.currentTimeMillis(), PerfReporter.elapsed(System.currentTimeMillis(), startMs), pageId);
        }

        LegoDependency.getHost().requestString(url, method, headers, false, body, false, forceAntiToken, requestTimeout, pinKey, pinValue, new LoadCallback() {
            @Override
            public void onSuccess(int statusCode, Object responseText) {
                onResponseSuccess(statusCode, (String) responseText);
            }

            @Override
            public void onSuccessWithMetrics(int statusCode, Object responseText, Map headerString, Map performanceInfo) {
                onResponseSuccessWithPerf(statusCode, (String) responseText, headerString, performanceInfo);
            }

            public void onResponseSuccess(int statusCode, String responseText) {
                // When the extra flag is set, this plain callback does nothing, and
                // onSuccessWithMetrics delivers instead. When it is clear, this one delivers and
                // the metrics callback only reports perf.
                if (isNoneChangeTag) return;
                LegoLog.info("CLego-fetchHandler", "onResponseSuccess  " + url);
                final JSONObject data = new JSONObject();
                try {
                    // Wrapping the text as {"value": ...} lets any JSON value parse: "[1,2]" gives
                    // a JSONArray body, and "3" gives a number. Non-JSON text throws here, so ok
                    // and status are not set either.
                    data.put("body", new JSONObject(String.format("{\"value\": %s}", responseText)).opt("value"));
                    // ok is true only for exactly 200, so a 204 gives ok false while status is
                    // 204.
                    data.put("ok", statusCode == 200);
                    data.put("status", statusCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The JSON object is built on the network callback thread, and the conversion to a
                // VM value and the script call happen on the UI thread.
                LegoDependency.getHost().runOnUiThread("FetchHandlerM2#onResponseSuccess", () -> deliverSuccess(state, data, fetchCallback));
            }

            public void onResponseSuccessWithPerf(int statusCode, String responseText,
                                                  Map<String, String> headerString, Map<String, Long> performanceMap) {
                if (isNoneChangeTag) {
                    LegoLog.info("CLego-fetchHandler", "onResponseSuccess  " + url);
                    final JSONObject data = new JSONObject();
                    try {
                        data.put("body", new JSONObject(String.format("{\"value\": %s}", responseText)).opt("value"));
                        data.put("ok", statusCode == 200);
                        data.put("status", statusCode);
                        if (performanceMap != null) {
                            // Adds the host's performance map under perfInfo, which only this path
                            // carries.
                            data.put("perfInfo", new JSONObject(performanceMap));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    LegoDependency.getHost().runOnUiThread("FetchHandlerM2#onResponseSuccess", () -> deliverSuccessWithPerf(state, data, fetchCallback));
                }
                if (DebugRegistry.getInstance().hasDebugBridge()) {
                    PerfReporter.reportSuccess(url, System.currentTimeMillis(), PerfReporter.elapsed(System.currentTimeMillis(), startMs), headerString, pageId);
                }
            }

            @Override
            public void onFailure(int statusCode, String statusText, String responseText) {
                final JSONObject data = new JSONObject();
                try {
                    // A failure body must be a JSON object; if it does not parse, the later puts
                    // are skipped, and the callback gets an object without status or text.
                    data.put("body", new JSONObject(responseText));
                    data.put("ok", statusCode == 200);
                    data.put("status", statusCode);
                    data.put("statusText", statusText);
                    data.put("text", responseText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LegoLog.error("CLego-fetchHandler", "onResponseFailure" + statusText);

                LegoDependency.getHost().runOnUiThread("FetchHandlerM2#onErrorWithOriginResponse", () -> deliverFailureWithOrigin(state, data, fetchCallback));
                if (DebugRegistry.getInstance().hasDebugBridge()) {
                    PerfReporter.reportFailure(url, System.currentTimeMillis(), PerfReporter.elapsed(System.currentTimeMillis(), startMs), pageId, statusText);
                }
            }

            @Override
            public void onException(Exception exception) {
                LegoLog.error("CLego-fetchHandler", "onFailure[Exception]=" + (exception != null ? exception.getMessage() : ""));
                final JSONObject data = new JSONObject();
                try {
                    // A thrown request error gets a fixed shape: null body, ok false, status -1
                    // and statusText NetWorkError.
                    data.put("body", null);
                    data.put("ok", false);
                    data.put("status", -1);
                    data.put("statusText", "NetWorkError");
                    data.put("text", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                LegoDependency.getHost().runOnUiThread("FetchHandlerM2#onFailure", () -> deliverFailure(state, data, fetchCallback));
                if (DebugRegistry.getInstance().hasDebugBridge()) {
                    PerfReporter.reportFailure(url, System.currentTimeMillis(), PerfReporter.elapsed(System.currentTimeMillis(), startMs), pageId, exception != null ? exception.getMessage() : "");
                }
            }
        });

    }

    /**
     * Only forwards; posting it to the UI thread is done by dispatchFetch.
     */
    private static void performFetchDeferred(VMState state, LegoContext legoContext, JSONObject reqMsg, FetchCallback fetchCallback,
                                             long startMs, String pageId, boolean isNoneChangeTag) {
        performFetch(state, legoContext, reqMsg, fetchCallback, startMs, pageId, isNoneChangeTag);
    }

    /**
     * Runs on the UI thread; all four deliver helpers convert the JSON object with ValueConverter
     * and differ only in which callback method they call.
     */
    private static void deliverSuccess(VMState state, JSONObject data, FetchCallback callback) {
        callback.onSuccess(ValueConverter.fromJava(state, data));
    }

    private static void deliverFailure(VMState state, JSONObject data, FetchCallback callback) {
        callback.onFailure(ValueConverter.fromJava(state, data));
    }

    private static void deliverFailureWithOrigin(VMState state, JSONObject data, FetchCallback callback) {
        callback.onFailure(ValueConverter.fromJava(state, data));
    }

    private static void deliverSuccessWithPerf(VMState state, JSONObject data, FetchCallback callback) {
        callback.onSuccess(ValueConverter.fromJava(state, data));
    }

    /**
     * Receives each fetch result already converted to a VM value.
     */
    public interface FetchCallback {
        void onSuccess(VMTValue data);

        void onFailure(VMTValue data);
    }

    /**
     * Return true to take over the request; the interceptor then has to call the callback itself.
     */
    public interface FetchInterceptor {
        boolean intercept(JSONObject reqMsg, FetchCallback fetchCallback);
    }
}
