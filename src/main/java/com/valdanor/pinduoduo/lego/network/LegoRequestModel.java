package com.valdanor.pinduoduo.lego.network;

import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.lego.dependency.callback.LoadCallback;
import com.valdanor.station.config.env.EnvConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * The lego pages' requests to their server (the SSR template/data api and script fetches), made
 * with the app's QuickCall client.
 */
public class LegoRequestModel {

    /** A page's api comes as a path ("/api/..."): it goes to the app's API host, as RequestUtil's calls do. */
    private static String toFullUrl(String url) {
        return url != null && url.startsWith("/") ? EnvConfig.getBaseUrl() + url : url;
    }

    /** Posts the params as a JSON object to the SSR api; the answer is a JSON object. */
    public static void requestSsrV8(String url, Map<String, String> params, boolean recordHit,
                                    final LoadCallback<JSONObject> callback) {
        QuickCall.Builder builder = QuickCall.newBuilder(toFullUrl(url));
        if (params != null) {
            builder.setJsonMap(params);
        }
        builder.build().enqueue(new QuickCall.Callback<String>() {
            @Override
            public void onFailure(IOException e) {
                callback.onException(e);
            }

            @Override
            public void onResponse(HttpErrorResponse<String> response) {
                if (!response.isSuccessful()) {
                    callback.onFailure(response.code(), response.getMessage(), response.errorBody());
                    return;
                }
                try {
                    callback.onSuccess(response.code(), new JSONObject(response.body()));
                } catch (JSONException | NullPointerException e) {
                    callback.onException(e);
                }
            }
        });
    }

    /**
     * Sends a request (a JSON body when content is given, else a GET) and hands back the answer's
     * text. The cache fields are not used by this client.
     */
    public static void requestSsrString(String url, String method, JSONObject content, String cacheKey,
                                        boolean skipCache, boolean retry, long defaultValueLength,
                                        final LoadCallback<String> callback) {
        QuickCall.Builder builder = QuickCall.newBuilder(toFullUrl(url)).setRetryEnabled(retry);
        if (content != null && !"GET".equalsIgnoreCase(method)) {
            builder.setJsonString(content.toString());
        }
        builder.build().enqueue(new QuickCall.Callback<String>() {
            @Override
            public void onFailure(IOException e) {
                callback.onException(e);
            }

            @Override
            public void onResponse(HttpErrorResponse<String> response) {
                if (!response.isSuccessful()) {
                    callback.onFailure(response.code(), response.getMessage(), response.errorBody());
                    return;
                }
                callback.onSuccess(response.code(), response.body());
            }
        });
    }
}
