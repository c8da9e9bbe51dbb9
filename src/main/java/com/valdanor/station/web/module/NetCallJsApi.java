/*
 * Lets a web page perform an HTTP request through the app's own network stack. netCall parses url,
 * method, header and params from the JSON argument into a NetCallRequest and merges the page's
 * headers over RequestUtil's default headers. It then dispatches on the method name, ignoring
 * case, to get, post or put. Each of these builds an HttpRequestBuilder request and passes in a
 * NetCallCallback, which turns the network result into a JsApiReponse for the page: success with
 * code 0 and the JSON body, or failure with code -1 and the error message. Any other method name
 * gets an immediate unsupported-method failure.
 */
package com.valdanor.station.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.common.HttpRequestBuilder;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.annotation.JsInterface;

import java.util.HashMap;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class NetCallJsApi implements JsApiModule {

    public static final String TAG="NetCallJsApi";

    @JsInterface
    public void netCall(String params, JsApiCallback callback) {

        PLog.i(TAG,"netCall is called");

        try{
            // A params string that is not valid JSON throws here, and the catch below only prints
            // the trace, so the callback is not invoked in that case.
            JSONObject paramsObj = new JSONObject(params);

            // optString yields an empty string for a missing key, so an absent method falls
            // through to the unsupported branch.
            String url = paramsObj.optString("url");
            String method = paramsObj.optString("method");
            JSONObject headerJson = paramsObj.optJSONObject("header");
            JSONObject bodyJson = paramsObj.optJSONObject("params");

            HashMap<String, String> headers = JSONFormatUtils.json2Map(headerJson);

            NetCallRequest request = new NetCallRequest();
            request.url = url;
            request.method = method;
            request.headers = headers;
            // A missing or non-object params entry becomes "{}", so get() always has a JSON object
            // to parse and post/put always send a body.
            request.body = bodyJson != null ? bodyJson.toString() : "{}";

            // Page headers are put after the defaults, so for a key present in both, the page's
            // value wins.
            HashMap<String, String> defaultHeader = RequestUtil.defaultHeaders();
            if(request.headers != null){
                defaultHeader.putAll(request.headers);
            }
            request.headers = defaultHeader;

            if("get".equalsIgnoreCase(request.method)){
                get(request, callback);
            }else if("post".equalsIgnoreCase(request.method)){
                post(request, callback);
            }else if("put".equalsIgnoreCase(request.method)){
                put(request, callback);
            }else{
                // Example: method "delete" gets success false, code -1, message "fail" and data
                // "unsupported method: delete".
                JsApiReponse<String> jsApiReponse = new JsApiReponse<>(false, -1, "fail", "unsupported method: " + request.method);
                ConsumerUtil.acceptIfNonNull(callback, (i) -> i.onResult(jsApiReponse));
            }

        }catch (Exception e){
            // Exceptions are only printed; the page receives no reply.
            e.printStackTrace();
        }
    }

    /**
     * Flattens the body JSON into a map and passes it with the URL to RequestUtil.buildUrl. If the
     * body cannot be parsed, null is passed instead of the map.
     */
    private void get(NetCallRequest jsRequest, JsApiCallback callback) {
        HashMap<String, String> params = null ;
        try {
            JSONObject body = new JSONObject(jsRequest.body);
            params = JSONFormatUtils.json2Map(body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequestBuilder request = HttpRequestBuilder
                .create(RequestUtil.buildUrl(jsRequest.url, params))
                .get()
                .headers(jsRequest.headers)
                .tag(null)
                .build();
        request.call(new NetCallCallback(callback));
    }

    /**
     * buildUrl gets null here, because post data travels as the raw body string rather than in the
     * URL.
     */
    private void post(NetCallRequest jsRequest, JsApiCallback callback) {
        HttpRequestBuilder request = HttpRequestBuilder
                .create(RequestUtil.buildUrl(jsRequest.url, null))
                .headers(jsRequest.headers)
                .body(jsRequest.body)
                .tag(null)
                .build();
        request.call(new NetCallCallback(callback));
    }

    /**
     * The PUT verb is set explicitly, with a RequestBody typed as QuickCall.jsonMediaType built
     * from the same body string.
     */
    private void put(NetCallRequest jsRequest, JsApiCallback callback) {
        HttpRequestBuilder request = HttpRequestBuilder
                .create(RequestUtil.buildUrl(jsRequest.url, null))
                .headers(jsRequest.headers)
                .method("PUT",RequestBody.create(QuickCall.jsonMediaType, jsRequest.body))
                .tag(null)
                .build();
        request.call(new NetCallCallback(callback));
    }

    /**
     * Carries the values netCall reads from the page. By dispatch time, headers holds the merged
     * default-plus-page map.
     */
    public class NetCallRequest {
        public String url;
        public String method;
        public HashMap<String, String> headers;
        public String body;
    }

    /**
     * Each request gets its own instance holding its caller's JsApiCallback, so concurrent netCall
     * invocations reply to their own pages.
     */
    private class NetCallCallback extends JsonCallback<JSONObject> {

        JsApiCallback callback;

        public NetCallCallback(JsApiCallback callback){
            this.callback = callback;
        }
        @Override
        public void onFailure(int code, String msg) {
            // The base class's failure handling runs before the page is answered.
            super.onFailure(code, msg);

            // Every failure reaches the page as code -1. Only msg is forwarded; the code argument
            // is dropped.
            JsApiReponse<String> jsApiReponse = new JsApiReponse<>(false, -1, "fail", msg);
            ConsumerUtil.acceptIfNonNull(callback, (i) -> i.onResult(jsApiReponse));

        }

        @Override
        public void onSuccess(int code, JSONObject data) {
            super.onSuccess(code, data);

            JsApiReponse<JSONObject> jsApiReponse = new JsApiReponse<JSONObject>(true, 0, "success", data);
            ConsumerUtil.acceptIfNonNull(callback, (i) -> i.onResult(jsApiReponse));
        }
    }

}
