package com.valdanor.pinduoduo.arch.config.call;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.http.error.UnexpectedCodeException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a config file by URL, either over the platform's HttpURLConnection ("system call") or
 * over an OkHttp client; a status other than 200 is an UnexpectedCodeException. The bytes are
 * returned as they came: signature checks and decryption are the fetcher's.
 */
public class ConfigFetchClient {
    private static final String TAG = "PinRC.ConfigFetchClient";
    private static final int TIMEOUT_MS = 10000;
    private static final ConfigFetchClient INSTANCE = new ConfigFetchClient();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build();

    public static ConfigFetchClient getInstance() {
        return INSTANCE;
    }

    public FetchResponse fetchBySystemCall(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            Logger.i(TAG, "fetchBySystemCall code %s, url %s", code, url);
            if (code != 200) {
                throw new UnexpectedCodeException(code, "unexpected code " + code);
            }
            InputStream in = connection.getInputStream();
            return new FetchResponse(ConfigUtils.readStream(in), connection.getHeaderFields());
        } finally {
            connection.disconnect();
        }
    }

    public FetchResponse fetchByCdnClient(String url) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).get().build()).execute();
        try {
            Logger.i(TAG, "fetchByCdnClient code %s, url %s", response.code(), url);
            if (response.code() != 200) {
                throw new UnexpectedCodeException(response.code(), "unexpected code " + response.code());
            }
            ResponseBody body = response.body();
            return new FetchResponse(body == null ? null : body.bytes(), response.headers().toMultimap());
        } finally {
            response.close();
        }
    }
}
