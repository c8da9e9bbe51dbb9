/*
 * Provides an OkHttp request body whose JSON bytes come from a supplier. The bytes are produced
 * from a map of fields when the body is measured or written. Builder collects fields into that
 * map, and build freezes the map and wraps its serialization with jsontoBytes. Factory starts each
 * builder with device, app and environment fields. The Gson from gson() serializes any Supplier
 * value as whatever its get() returns, so putSupplier entries are evaluated when the JSON is made,
 * not when they are put.
 */
package com.valdanor.pinduoduo.arch.foundation.internal.http;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSerializer;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.DeviceTools;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier.JsonBodyBuilder;
import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class OkHttpJsonBody extends RequestBody {
    private static final MediaType JSON_TYPE = MediaType.b("application/json;charset=utf-8");
    private final Supplier<byte[]> bodySupplier;

    OkHttpJsonBody(Supplier<byte[]> bodySupplier) {
        this.bodySupplier = bodySupplier;
    }

    @Override
    public MediaType contentType() {
        return JSON_TYPE;
    }

    @Override
    public long contentLength() {
        // The length comes from calling the supplier, and writeTo calls it again, so the declared
        // length matches the bytes written only if both calls give arrays of the same size.
        return bodySupplier.get().length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        sink.write(bodySupplier.get());
    }

    // ====================================================================================
    // gson

    public static Function<Gson, Gson> gson() {
        // registerTypeHierarchyAdapter also covers subclasses and lambdas of Supplier, and their
        // get() result is serialized in the Supplier's place.
        return gson ->
                new GsonBuilder()
                        .registerTypeHierarchyAdapter(Supplier.class,
                                (JsonSerializer<Supplier>) (src, typeOfSrc, context)
                                        -> context.serialize(src.get()))
                        .create();
    }

    // ====================================================================================
    // body

    static Supplier<byte[]> jsontoBytes(Map<String, Object> map, Supplier<Gson> gson) {
        return Functions.cache(
                () -> {
                    try {
                        // On a RuntimeException from Gson the stack trace is printed and an empty
                        // array is returned, so the body is sent with length 0.
                        return gson.get().toJson(map).getBytes();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    return new byte[]{};
                });
    }

    // ====================================================================================
    // builder

    static public class Builder implements JsonBodyBuilder {
        private Map<String, Object> map = new HashMap<>(32);
        private final Supplier<Gson> gson;

        Builder(Supplier<Gson> gson) {
            this.gson = gson;
        }

        @Override
        public JsonBodyBuilder put(String key, Object value) {
            // The key must not be null, but the value may be.
            SafeCalls.put(map, Objects.requireNonNull(key), value);
            return this;
        }

        @Override
        public JsonBodyBuilder putSupplier(String k, Supplier<?> v) {
            // The supplier is stored as the map value itself and is only resolved by a Gson that
            // knows the Supplier serializer.
            SafeCalls.put(map, Objects.requireNonNull(k), Objects.requireNonNull(v));
            return this;
        }

        @Override
        public RequestBody build() {
            // After build, the field holds a read-only view, so later puts through this builder
            // target that view rather than the mutable map.
            map = Collections.unmodifiableMap(map);
            return new OkHttpJsonBody(jsontoBytes(map, gson));
        }

        public static class Factory {
            private final Supplier<DeviceTools> deviceTools;
            private final Supplier<AppTools> appTools;
            private final Environment env;
            private final Supplier<Gson> gson;

            public Factory(Supplier<DeviceTools> deviceTools,
                           Supplier<AppTools> appTools,
                           Environment env, Supplier<Gson> gson) {
                this.deviceTools = deviceTools;
                this.appTools = appTools;
                this.env = env;
                this.gson = gson;
            }

            public JsonBodyBuilder create() {
                // The tools are fetched once per create; plain put fields are read now, while the
                // putSupplier fields are read when the body is serialized.
                AppTools appToos = this.appTools.get();
                DeviceTools deviceTools = this.deviceTools.get();
                // The channel composite is read eagerly and then exposed as a supplier, so it
                // reflects the value at create time.
                String composite = appToos.channelComposite();
                return new Builder(gson)
                        .put("brand", deviceTools.brand())
                        .put("model", deviceTools.model())
                        .put("platform", deviceTools.platform())
                        .put("os_version", deviceTools.oSVersion())
                        .put("os_version_code", String.valueOf(Build.VERSION.SDK_INT))
                        .put("device_id", appToos.deviceId())
                        .put("appid", appToos.packageName())
                        .put("build_no", String.valueOf(appToos.versionCode()))
                        .put("version", appToos.versionName())
                        .put("sub_type", appToos.subtype())
                        .put("internal_no", appToos.internalNo())
                        .putSupplier("operator", deviceTools::operator)
                        .putSupplier("screen", deviceTools::resolution)
                        .putSupplier("network", deviceTools::simpleNetworkString)
                        .putSupplier("env", env::current)
                        .putSupplier("channel", Functions.cache(() -> composite));
            }
        }
    }
}
