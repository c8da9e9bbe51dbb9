/*
 * Posts a JSON payload to a URL asynchronously with OkHttp and logs the outcome; callers get no
 * result or callback.
 */
package com.valdanor.pinduoduo.power_monitor.frame;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.OkHttpClient;

public class PowerHttpCall {

    private static final String LOG_TAG = "PowerHttpCall";

    /**
     * Returns null for an empty string, so an empty body is never built.
     */
    private static RequestBody buildRequestBody(String paramString) {
        if (TextUtils.isEmpty(paramString)) {
            Logger.e(LOG_TAG, "buildRequestBody paramString is empty");
            return null;
        }
        return RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), paramString);
    }

    public static void httpCallByRequestBodyString(String httpUrl, String requestBodyString) {
        // Wraps the argument in brackets so the body is a JSON array; a null argument becomes
        // [null].
        RequestBody requestBody = buildRequestBody("[" + requestBodyString + "]");
        Request request = new Request.Builder()
                .url(httpUrl)
                .post(requestBody)
                .build();
        // enqueue returns at once, and the callbacks run later on OkHttp's own threads.
        new OkHttpClient()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.e(LOG_TAG, "call failure: " + e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        Logger.i(LOG_TAG, "on response: " + response);
                        // Closing the response releases its connection; the status is not checked,
                        // so error codes are only logged.
                        response.close();
                    }
                });
    }
}
