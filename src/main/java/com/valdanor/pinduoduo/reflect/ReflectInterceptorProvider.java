/*
 * Supplies the single ReflectInterceptor shared by every Reflector, built once from implClass on
 * the first request.
 */
package com.valdanor.pinduoduo.reflect;

import java.lang.reflect.Constructor;

public class ReflectInterceptorProvider {

    private static volatile ReflectInterceptor instance;
    private static Class<? extends ReflectInterceptor> implClass;

    private static final Object lock = new Object();


    public static ReflectInterceptor getInstance(){
        if (instance == null) {
            synchronized (lock) {
                // The second check inside the lock stops two threads from both creating an
                // instance; once set, the value is never replaced.
                if (instance == null) {
                    instance = createImpl();
                    // 创建失败时使用空实现
                    if (instance == null) {
                        instance = new NoopReflectInterceptor();
                    }
                }
            }
        }
        return instance;
    }

    private static ReflectInterceptor createImpl() {
        try {
            // The declared no-argument constructor may be private; setAccessible allows calling
            // it, and any Throwable during lookup or construction yields null.
            Constructor<? extends ReflectInterceptor> constructor = implClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Throwable t) {

        }
        return null;
    }
}
