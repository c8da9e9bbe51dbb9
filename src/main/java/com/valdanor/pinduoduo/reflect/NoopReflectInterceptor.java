/*
 * Interceptor that vetoes nothing and ignores every callback; ReflectInterceptorProvider falls
 * back to it when no implementation can be built, so Reflector always has a non-null interceptor.
 */
package com.valdanor.pinduoduo.reflect;

import java.util.Map;

public class NoopReflectInterceptor implements ReflectInterceptor {

    @Override
    public boolean shouldIntercept(Class<?> clz, ReflectComponent component) {
        return false;
    }

    @Override
    public void onReflect(ReflectAction action, Class<?> clz, Class<?> superClass, ReflectComponent component, String param) {

    }

    @Override
    public void onReport(ReflectErrorType errorType, Class<?> clz, String biz, String message, Map<String, String> param) {

    }

    @Override
    public void onHierarchy(ClassHierarchyEvent event) {

    }
}
