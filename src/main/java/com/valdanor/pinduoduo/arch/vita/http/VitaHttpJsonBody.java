/*
 * Sends a JSON object as an OkHttp request body built once from a byte array, so the content
 * length is known before writing. The Builder gathers key-value pairs into a map. newJsonBuilder
 * pre-fills that map with device details from Build and app details from the app info provider.
 * build serializes the map through GsonUtils into a new body instance.
 */
package com.valdanor.pinduoduo.arch.vita.http;

import android.app.PddActivityThread;
import android.os.Build;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class VitaHttpJsonBody extends RequestBody {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json;charset=utf-8");

    /**
     * Serialized JSON that both contentLength and writeTo read, so every call to writeTo writes
     * the same bytes that contentLength counted.
     */
    private final byte[] body;

    public interface JsonBodyBuilder {

        JsonBodyBuilder put(String key, Object value);

        RequestBody build();
    }

    public VitaHttpJsonBody(byte[] body) {
        this.body = body;
    }

    @Override
    public MediaType contentType() {
        return JSON_TYPE;
    }

    @Override
    public long contentLength() {
        return body.length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        sink.write(body);
    }

    public static class Builder implements JsonBodyBuilder {

        /**
         * Resolved when the Builder class is first initialized, so VitaContext must already hold
         * its delegate before any Builder is touched.
         */
        private static final AppInfoProvider VITA_APP_INFO_PROVIDER = VitaContext.getDelegate().provideAppInfoProvider();

        private Map<String, Object> map = new HashMap<>(32);

        public Builder() {

        }

        public static JsonBodyBuilder newJsonBuilder() {
            // put drops any key whose provider value comes back null instead of writing a JSON
            // null. internalNo is boxed to a Long here.
            return new Builder().put("brand", Build.BRAND)
                    .put("model", Build.MODEL)
                    .put("platform", "Android")
                    .put("os_version", Build.VERSION.RELEASE)
                    .put("os_version_code", String.valueOf(Build.VERSION.SDK_INT))
                    .put("appid", SafeCalls.getPackageName(PddActivityThread.currentApplication().getApplicationContext()))
                    .put("device_id", VITA_APP_INFO_PROVIDER.deviceId())
                    .put("build_no", VITA_APP_INFO_PROVIDER.buildNo())
                    .put("version", VITA_APP_INFO_PROVIDER.appVersion())
                    .put("sub_type", VITA_APP_INFO_PROVIDER.subType())
                    .put("internal_no", VITA_APP_INFO_PROVIDER.internalNo())
                    .put("operator", VITA_APP_INFO_PROVIDER.operator())
                    .put("network", VITA_APP_INFO_PROVIDER.network())
                    .put("channel", VITA_APP_INFO_PROVIDER.channel());
        }

        @Override
        public JsonBodyBuilder put(String key, Object value) {
            if (key != null && value != null) {
                SafeCalls.put(map, key, value);
            }
            return this;
        }

        @Override
        public RequestBody build() {
            // Serializes the map as collected, then swaps the field for an unmodifiable view of
            // that same map.
            final Map<String, Object> map = this.map;
            this.map = Collections.unmodifiableMap(map);
            return new VitaHttpJsonBody(jsonToBytes(map));
        }
    }

    static byte[] jsonToBytes(Map<String, Object> map) {
        return GsonUtils.toJson(map).getBytes();
    }
}
