/*
 * Supplies shared OkHttp clients, Gson instances, a main-thread handler and JSON body builders.
 * The base client and Gson are each created by an ObjectRefs holder that runs on the IO executor.
 * Callers get FunctionalSupplier handles at once, and once loading finishes the holder pushes the
 * created instance into every tracked handle. Each handle is built with the caller's own override
 * and a holder-wide override, which allClient can replace for all client handles. Handles are kept
 * as weak keys, so a handle referenced nowhere else can drop out of the update set.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.os.Handler;

import com.google.gson.Gson;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.BaseInfoUpdater;
import com.valdanor.pinduoduo.arch.foundation.DeviceTools;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.foundation.concurrent.Schedulers;
import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.internal.http.OkHttpJsonBody;
import com.valdanor.pinduoduo.arch.foundation.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.foundation.internal.util.function.CallableSupplier;
import com.valdanor.pinduoduo.arch.foundation.internal.util.function.FunctionalSupplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

import java.io.IOException;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class ResourceSupplierImpl implements BaseInfoUpdater, ResourceSupplier {

    /**
     * Seconds. The same value is used for the connect, read and write timeouts of the base client.
     */
    private static final long CONNECT_TIMEOUT = 15;
    private static final long READ_TIMEOUT = 15;
    private static final long WRITE_TIMEOUT = 15;

    /**
     * The SecurityInterceptor turns a SecurityException raised during a call into an IOException,
     * which OkHttp reports as an ordinary call failure.
     */
    private final ObjectRefs<OkHttpClient> clientRefs = new ObjectRefs<>(
            () -> new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                    .addInterceptor(new SecurityInterceptor())
                    .build());
    private final ObjectRefs<Gson> gsonRefs = new ObjectRefs<>(Gson::new);
    private final OkHttpJsonBody.Builder.Factory factory;

    private final Supplier<Gson> safeGson;

    public ResourceSupplierImpl(Supplier<DeviceTools> deviceTools,
                                Supplier<AppTools> appTools,
                                Environment env) {
        // The factory gets its Gson handle before loading has run. The instance reaches it later
        // through gsonRefs.setInstance.
        this.factory = new OkHttpJsonBody.Builder.Factory(
                deviceTools, appTools, env,
                gsonRefs.getWith(OkHttpJsonBody.gson()));

        // Both loads are handed to the IO executor, so the constructor does not wait for them.
        // Handles obtained before loading finishes have no instance set yet.
        Schedulers.io().executor().execute(clientRefs);
        Schedulers.io().executor().execute(gsonRefs);
        // Wrapped by Functions.cache and not tracked by gsonRefs, so gsonWith overrides do not
        // reach it.
        this.safeGson = Functions.cache(() -> GsonUtil.safeGson().create());
    }

    @Override
    public Supplier<OkHttpClient> clientWith(Function<OkHttpClient, OkHttpClient> override) {
        return clientRefs.getWith(override);
    }

    @Override
    public Supplier<Gson> gsonWith(Function<Gson, Gson> override) {
        return gsonRefs.getWith(override);
    }

    @Override
    public Supplier<Gson> safeGson() {
        return safeGson;
    }

    @Override
    public Handler main() {
        return Schedulers.mainHandler();
    }

    @Override
    public JsonBodyBuilder newJsonBuilder() {
        return factory.create();
    }

    @Override
    public BaseInfoUpdater allClient(Function<OkHttpClient, OkHttpClient> override) {
        // Replaces the holder-wide override and pushes it to every tracked client handle,
        // including handles given out earlier.
        clientRefs.override(Objects.requireNonNull(override));
        return this;
    }

    /**
     * Holds one lazily loaded object and the handles that expose it. setInstance, override and
     * getWith share the holder lock, so a new handle either sees the current instance and override
     * or is already in the set when they are pushed.
     */
    static class ObjectRefs<T> implements Runnable {
        T t;
        /**
         * Shared handle for a null override, built with identity for both functions. Holding it in
         * a field keeps it in the weak set for the holder's lifetime.
         */
        final FunctionalSupplier<T> nullSupplier = new FunctionalSupplier<>(Functions.identity(), Functions.identity());
        final WeakRefSet<FunctionalSupplier<T>> set = new WeakRefSet<>();

        /**
         * Identity until override replaces it. Each new handle is built with the value current at
         * that moment.
         */
        Function<T, T> overrideFunc = Functions.identity();
        Runnable loader;

        ObjectRefs(Callable<T> callable) {
            loader = new CallableSupplier<T>(callable) {
                @Override
                protected void onResult(T result) {
                    setInstance(result);
                }
            };
            // Registered at construction, so the shared handle also receives the instance and
            // override pushes.
            set.put(nullSupplier);
        }

        synchronized void setInstance(T t) {

            this.t = t;
            set.accept((s) -> s.set(t));
        }

        synchronized void override(Function<T, T> f) {
            this.overrideFunc = f;
            set.accept((s) -> s.override(overrideFunc));
        }

        /**
         * If loading has finished, the new handle is filled immediately; otherwise setInstance
         * fills it later. Each non-null call creates a new handle, so two calls with the same
         * function give two handles.
         */
        synchronized FunctionalSupplier<T> getWith(Function<T, T> override) {
            if (override == null) {
                return nullSupplier;
            }
            FunctionalSupplier<T> supplier = new FunctionalSupplier<>(override, overrideFunc);
            if (t != null)
                supplier.set(t);
            return set.put(supplier);
        }

        /**
         * Must run at most once: after the first run the loader is set to null so the callable can
         * be collected.
         */
        @Override
        public void run() {
            loader.run();
            loader = null;
        }


        static class WeakRefSet<T> {
            /**
             * Weak keys: a handle stays only while something else references it. The value merely
             * marks membership.
             */
            private final WeakHashMap<T, WeakRefSet<T>> map = new WeakHashMap<>();

            T put(T t) {
                synchronized (map) {
                    map.put(t, this);
                }
                return t;
            }

            /**
             * The map lock is held while the consumer runs, so puts from other threads wait until
             * every handle has been updated.
             */
            void accept(Consumer<T> consumer) {
                synchronized (map) {

                    for (T t : map.keySet()) {
                        consumer.accept(t);
                    }
                }
            }
        }

    }

    /**
     * Only SecurityException is converted. Other runtime exceptions pass through unchanged.
     */
    static class SecurityInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            try {
                return chain.proceed(chain.request());
            } catch (SecurityException e) {
                throw new IOException(e);
            }
        }

    }
}
