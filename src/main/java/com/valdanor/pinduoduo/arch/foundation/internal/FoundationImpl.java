/*
 * ServiceProvider that starts building an OkHttpClient and a plain Gson on the IO executor as soon
 * as it is constructed. Callers receive PipelinedFuture-based suppliers that LazyValue completes
 * once its background value arrives. Request builders come from a CommonParamsFactory wired with
 * the device, app and environment suppliers, and a separate lenient Gson is built on first use for
 * getDefaultGson.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.os.Handler;

import com.google.gson.Gson;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.DeviceInfo;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.ServiceProvider;
import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.pinduoduo.arch.foundation.function.SafeFunction;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;
import com.valdanor.pinduoduo.arch.foundation.internal.request.JsonRequestBody;
import com.valdanor.pinduoduo.arch.foundation.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.foundation.internal.util.lazy.BlockingFuture;
import com.valdanor.pinduoduo.arch.foundation.internal.util.lazy.PipelinedFuture;
import com.valdanor.pinduoduo.arch.foundation.scheduler.Schedulers;

import java.io.IOException;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class FoundationImpl implements ServiceProvider {
    private final JsonRequestBody.ParamsBuilderImpl.CommonParamsFactory networkConfig;
    private final Supplier<Gson> gsonSupplier;
    /**
     * Built on the IO executor from the constructor.
     */
    private final LazyValue<OkHttpClient> okHttpClient = new LazyValue<>(
            FoundationImpl::createOkHttpClient);

    private final LazyValue<Gson> gsonLazy = new LazyValue<>(com.google.gson.Gson::new);

    public FoundationImpl(Supplier<DeviceInfo> deviceInfoSupplier, Supplier<AppTools> appToolsSupplier, Environment environment) {
        // The factory's Gson supplier subscribes to gsonLazy before the build task is submitted,
        // so it is completed whenever the value arrives.
        this.networkConfig = new JsonRequestBody.ParamsBuilderImpl.CommonParamsFactory(deviceInfoSupplier, appToolsSupplier, environment, gsonLazy.lazyWith(JsonRequestBody.gsonConverter()));

        // Each LazyValue is a Runnable; running it performs its blocking build once, so neither
        // may be submitted twice.
        Schedulers.getIo().getExecutor().execute(okHttpClient);
        Schedulers.getIo().getExecutor().execute(gsonLazy);
        // Distinct from gsonLazy: this lenient instance is built on the thread that first calls
        // get.
        gsonSupplier = Lazies.memoize(FoundationImpl::createGson);
    }

    private static Gson createGson(){
        return GsonUtil.newLenientBuilder().create();
    }

    private static OkHttpClient createOkHttpClient() {
        return new OkHttpClient.Builder().connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .addInterceptor(new SecurityExceptionInterceptor())
                .build();
    }

    @Override
    public Supplier<Gson> getGson(SafeFunction<com.google.gson.Gson, com.google.gson.Gson> builder) {
        // Each call registers a new subscriber; a null builder returns the shared identity
        // subscriber.
        return gsonLazy.lazyWith(builder);
    }

    @Override
    public Handler getMainHandler() {
        return Schedulers.getMainHandler();
    }

    @Override
    public RequestBuilder getRequestBuilder() {
        return networkConfig.buildCommonParams();
    }

    @Override
    public Supplier<com.google.gson.Gson> getDefaultGson() {
        return gsonSupplier;
    }

    /**
     * Runs a blocking build once and fans the result out to PipelinedFuture subscribers that are
     * held weakly, apart from the built-in subscribers field.
     */
    static class LazyValue<T> implements Runnable {
        /**
         * Strongly referenced by this field, so unlike other subscribers it stays registered for
         * the LazyValue's whole life.
         */
        final PipelinedFuture<T> subscribers = new PipelinedFuture<>(Lazies.identity(), Lazies.identity());
        final WeakSubscribers<PipelinedFuture<T>> weakSubscribers = new WeakSubscribers<>();
        /**
         * Passed as the second function of every subscriber that lazyWith creates.
         */
        SafeFunction<T, T> mapper = Lazies.identity();
        Runnable task;
        T value;

        LazyValue(Callable<T> callable) {
            this.task = new BlockingFuture<T>(callable) {
                @Override
                protected void onResult(T result) {
                    // Hands the callable's result to setValue, which stores it and completes the
                    // subscribers.
                    setValue(result);
                }
            };

            this.weakSubscribers.add(subscribers);
        }

        private static void notifySubscriber(Object value, PipelinedFuture future) {
            future.complete(value);
        }

        /**
         * Synchronized with lazyWith, so each subscriber either is registered before this loop and
         * completed by it, or is created afterwards and sees the stored value.
         */
        synchronized void setValue(T newValue) {
            value = newValue;
            weakSubscribers.forEach(v -> notifySubscriber(newValue, v));
        }

        synchronized PipelinedFuture<T> lazyWith(SafeFunction<T, T> transform) {
            if (transform == null) return subscribers;

            PipelinedFuture<T> subscriber = new PipelinedFuture<>(transform, mapper);

            // A subscriber created after the value arrived is completed here at once; while the
            // value is still null it waits for setValue.
            T gson = value;
            if (gson != null) {
                subscriber.complete(gson);
            }

            // Only weakly held from here on; once the caller drops its reference, the subscriber
            // may be collected and is no longer notified.
            return weakSubscribers.add(subscriber);
        }

        @Override
        public void run() {
            // run must happen once: clearing task releases the build and its callable, and a
            // second call would throw NullPointerException.
            task.run();
            task = null;
        }

        static class WeakSubscribers<T> {
            /**
             * A WeakHashMap used as a weak set: keys are subscribers, and the value is always this
             * container and is never read.
             */
            private final WeakHashMap<T, WeakSubscribers<T>> entries = new WeakHashMap<>();

            T add(T item) {
                synchronized (entries) {
                    entries.put(item, this);
                }
                return item;
            }

            void forEach(Consumer<T> consumer) {
                synchronized (entries) {
                    // Iteration holds the lock; a consumer that adds to the same set would modify
                    // it mid-iteration and fail.
                    for (T item : entries.keySet()) consumer.accept(item);
                }
            }
        }
    }

    static class SecurityExceptionInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {

            try {
                // A SecurityException thrown while proceeding is rethrown as an IOException, so it
                // reaches callers through OkHttp's usual I/O failure path instead of as an
                // unchecked exception.
                return chain.proceed(chain.request());
            } catch (SecurityException ex) {
                throw new IOException(ex);
            }
        }
    }
}
