/*
 * Holds the current environment type. By default it is resolved lazily from the application's
 * debuggable flag (TEST when set, PROD otherwise). setEnv replaces the supplier with a fixed
 * value. current and setEnv are synchronized on the instance, so a replacement and a read never
 * interleave.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;
import com.valdanor.pinduoduo.arch.foundation.internal.util.lazy.LazySupplier;

public class EnvironmentImpl implements Environment {
    private Supplier<Type> envType;

    public EnvironmentImpl(Application application) {
        // Nothing is read from ApplicationInfo until current() is first called.
        envType = Lazies.memoize(() -> detectEnv(application));
    }

    private static Type detectEnv(Application application) {
        return (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? Type.TEST
                : Type.PROD;
    }

    @Override
    public synchronized Type current() {
        return envType.get();
    }

    @Override
    public boolean isProd() {
        return current().isProd();
    }

    @Override
    public synchronized Environment setEnv(Type type) {
        // Lazies.of returns a plain supplier, not a LazySupplier, so setEnvSupplier wraps it with
        // memoize before storing it.
        return setEnvSupplier(Lazies.of(type));
    }

    private synchronized Environment setEnvSupplier(Supplier<Type> supplier) {
        // Suppliers that already memoize, such as those from Lazies.memoize, are stored as they
        // are; any other supplier is wrapped so its value is computed once.
        if (!(supplier instanceof LazySupplier))
            supplier = Lazies.memoize(supplier);
        envType = supplier;
        return this;
    }
}
