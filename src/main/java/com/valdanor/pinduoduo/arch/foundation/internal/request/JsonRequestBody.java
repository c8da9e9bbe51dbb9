/*
 * Builds an OkHttp request body whose JSON comes from a parameter map that is serialized only when
 * the body is measured or written. ParamsBuilderImpl collects key/value pairs, some of which are
 * Supplier values. build() hands the map to a byte supplier wrapped in Lazies.memoize, and both
 * contentLength and writeTo read from that supplier. A Gson made by gsonConverter adds a
 * serializer that writes each Supplier as the JSON of the value it returns, which is how lazy
 * params are resolved. CommonParamsFactory prefills a builder with device and app fields.
 */
package com.valdanor.pinduoduo.arch.foundation.internal.request;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.DeviceInfo;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.ServiceProvider;
import com.valdanor.pinduoduo.arch.foundation.function.SafeFunction;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;
import com.valdanor.pinduoduo.arch.foundation.functional.ObjectUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class JsonRequestBody extends RequestBody {
  private static final MediaType jsonMediaType = MediaType.parse("application/json;charset=utf-8");
  /**
   * Both contentLength and writeTo call get(), so the length reported matches the bytes written
   * only while this supplier keeps returning the same array.
   */
  private final Supplier<byte[]> payload;

  JsonRequestBody(Supplier<byte[]> payload) {
    this.payload = payload;
  }

  /**
   * The Gson passed in is ignored: buildGson starts from a fresh GsonBuilder, so none of the
   * input's settings carry over.
   */
  public static SafeFunction<Gson, Gson> gsonConverter() {
    return JsonRequestBody::buildGson;
  }

  static Supplier<byte[]> toLazyBytes(Map<String, Object> map, Supplier<Gson> gsonSupplier) {
    // Serialization waits for the first get(), so any Supplier values in the map are resolved
    // then, not when they are added.
    return Lazies.memoize(() -> serializeToBytes(gsonSupplier, map));
  }

  private static byte[] serializeToBytes(Supplier gsonSupplier, Map map) {
    byte[] bytes;
    try {
      // String.getBytes() uses the platform default charset, which is UTF-8 on Android and so
      // matches jsonMediaType. A RuntimeException from Gson or from a Supplier's get() gives an
      // empty body of length 0 rather than failing the request.
      bytes = ((Gson) gsonSupplier.get()).toJson(map).getBytes();
    } catch (RuntimeException e) {
      e.printStackTrace();
      bytes = new byte[0];
    }
    return bytes;
  }

  /**
   * registerTypeHierarchyAdapter matches Supplier and every class implementing it, including the
   * lambdas and method references passed to addLazyParam. An exact-type registration would not
   * match these.
   */
  private static Gson buildGson(Gson gson) {
    return new GsonBuilder()
        .registerTypeHierarchyAdapter(
            Supplier.class,
            (JsonSerializer<Supplier>)
                (src, typeOfSrc, context) ->
                    serializeSupplier(src, typeOfSrc, context)).create();
  }

  private static JsonElement serializeSupplier(Supplier src,
      Type typeOfSrc, JsonSerializationContext context) {
    // context.serialize uses the runtime class of get()'s result, so a Map or list is written as
    // nested JSON. get() runs on every serialization.
    return context.serialize(src.get());
  }

  @Override
  public MediaType contentType() {
    return jsonMediaType;
  }

  @Override
  public long contentLength() {
    // Calling get() here may be what triggers serialization, before writeTo runs.
    return payload.get().length;
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
    sink.write(payload.get());
  }

  public static class ParamsBuilderImpl implements ServiceProvider.RequestBuilder {

    /**
     * A capacity of 32 gives a resize threshold of 24, which holds the 16 common params without
     * rehashing.
     */
    private Map<String, Object> params = new HashMap<>(32);
    private final Supplier<Gson> gsonSupplier;

    ParamsBuilderImpl(Supplier<Gson> gsonSupplier) {
      this.gsonSupplier = gsonSupplier;
    }

    @Override
    public ServiceProvider.RequestBuilder addParam(String key, Object value) {
      // Only the key goes through ObjectUtils.requireNonNull; the value is passed on unchecked.
      NullSafeOps.safeMapPut(params, ObjectUtils.requireNonNull(key), value);
      return this;
    }

    @Override
    public ServiceProvider.RequestBuilder addLazyParam(String name, Supplier<?> provider) {
      // The provider itself is stored as the value and is called only when the body is serialized.
      NullSafeOps.safeMapPut(params, ObjectUtils.requireNonNull(name), ObjectUtils.requireNonNull(provider));
      return this;
    }

    @Override
    public RequestBody build() {
      Map<String, Object> current = params;
      // The body keeps the mutable map while the field switches to an unmodifiable view of it, so
      // later add calls on this builder cannot reach the map the body will serialize.
      params = Collections.unmodifiableMap(current);
      return new JsonRequestBody(toLazyBytes(current, gsonSupplier));
    }

    public static class CommonParamsFactory {
      private final Supplier<DeviceInfo> deviceInfo;
      private final Supplier<AppTools> appInfo;
      private final Environment environment;
      private final Supplier<Gson> gsonSupplier;

      public CommonParamsFactory(Supplier<DeviceInfo> deviceInfo,
          Supplier<AppTools> appInfo,
          Environment environment,
          Supplier<Gson> gsonSupplier) {
        this.deviceInfo = deviceInfo;
        this.appInfo = appInfo;
        this.environment = environment;
        this.gsonSupplier = gsonSupplier;
      }

      private static String passThrough(String str) {
        return str;
      }

      public ServiceProvider.RequestBuilder buildCommonParams() {
        // Both suppliers are resolved now, and the process name is captured now, even though the
        // channel entry is lazy.
        AppTools app = appInfo.get();
        DeviceInfo device = deviceInfo.get();
        String processName = app.getProcessName();

        // The addParam values are read immediately; the addLazyParam entries call device and
        // environment only when the body is serialized, so they reflect that moment.
        return new ParamsBuilderImpl(gsonSupplier)
            .addParam("brand", device.getBrand())
            .addParam("model", device.getModel())
            .addParam("platform", device.getPlatform())
            .addParam("os_version", device.getOsVersion())
            .addParam("os_version_code", String.valueOf(Build.VERSION.SDK_INT))
            .addParam("device_id", app.getAppId())
            .addParam("appid", app.getPackageName())
            .addParam("build_no", String.valueOf(app.getVersionCode()))
            .addParam("version", app.getVersionName())
            .addParam("sub_type", app.getDeviceId())
            .addParam("internal_no", app.getInternalNo())
            .addLazyParam("operator", device::getOperator)
            .addLazyParam("screen", device::getScreen)
            .addLazyParam("network", device::getNetworkType)
            .addLazyParam("env", environment::current)
            .addLazyParam("channel", Lazies.memoize(() -> passThrough(processName)));
      }
    }
  }
}
