/*
 * Supplies one shared implementation per interface, creating it on first request through a
 * reflective call into ImplLoader and caching it in a concurrent map. getImpl reads the cache
 * without locking, then locks on the requested class and checks again, so concurrent first calls
 * for the same class build one instance.
 */
package com.valdanor.pinduoduo.oaid;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.oaid.interfaces.ILogger;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdapterImplContainer {
    private static final Map<Class<?>, Object> implCache = new ConcurrentHashMap<>();
    private static Method getRealImplMethod;

    public static <T> T getImpl(Class<T> clazz) {
        Object o = null;
        try {
            o = NullSafeOps.safeMapGet(implCache, clazz);
        } catch (ClassCastException e) {
            // ignore
        }
        if (o != null) {
            return (T) o;
        }

        // A null result is not cached, so the next call for that class tries to load it again.
        synchronized (clazz) {
            o = NullSafeOps.safeMapGet(implCache, clazz);
            if (o == null) {
                o = loadImpl(clazz);
                if (o != null) {
                    NullSafeOps.safeMapPut(implCache, clazz, o);
                }
            }
            return (T) o;
        }
    }

    // Looks up ImplLoader reflectively and asks it for the implementation
    private static <T> T loadImpl(Class<T> clazz) {
        try {
            if (getRealImplMethod == null) {
                Class<?> loaderClass = Class.forName("com.valdanor.pinduoduo.oaid.ImplLoader");
                getRealImplMethod = loaderClass.getDeclaredMethod("getRealImplInstance", Class.class);
                getRealImplMethod.setAccessible(true);
            }
            // The target method is static, so invoke receives a null target.
            return (T) getRealImplMethod.invoke(null, clazz);
        } catch (Exception e) {
            // Failures are logged only if an ILogger implementation is already in the cache;
            // otherwise they pass without any log.
            ILogger logger = (ILogger) NullSafeOps.safeMapGet(implCache, ILogger.class);
            String msg = "loadInterfaceImplOnDemand fail: " + clazz.getSimpleName();
            if (logger != null) {
                logger.e("Oaid.AdapterImplContainer", msg, e);
            }
        }

        return null;
    }
}
