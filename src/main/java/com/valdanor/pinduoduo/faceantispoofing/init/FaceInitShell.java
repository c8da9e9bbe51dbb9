/*
 * Supplies a lazily created, cached CipherProvider backed by DefaultCipherProvider. instantiate
 * tries the class's no-argument constructor, and if that fails it substitutes a dynamic proxy.
 * Every method of that proxy logs and returns zero, false or null to match its return type.
 * getInstance stores whatever instantiate returns, so later calls reuse it.
 */
package com.valdanor.pinduoduo.faceantispoofing.init;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.faceantispoofing.detect.crypto.CipherProvider;
import com.valdanor.pinduoduo.faceantispoofing.detect.crypto.DefaultCipherProvider;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class FaceInitShell {

    private static Class<? extends CipherProvider> proxyClass;

    private static CipherProvider instance;

    /**
     * 加密工具类
     * @return 返回加密工具
     */
    public static CipherProvider getInstance() {
        if (proxyClass == null) {
            proxyClass = DefaultCipherProvider.class;
        }
        // The cached instance is passed in, so a new object is built only while it is null.
        return instance = instantiate(proxyClass, instance);
    }

    public static <T> T instantiate(final Class<? extends T> clazz, T instance) {
        if (instance == null) {
            try {
                // newInstance needs an accessible no-argument constructor; any exception is logged
                // and leaves instance null.
                instance = clazz.newInstance();
            } catch (Exception e) {
                Logger.e("FaceAntiSpoofing.FaceInitShell", e);
            }
        }
        if (instance == null) {
            instance = (T) createDummy(clazz);
            Logger.e("FaceAntiSpoofing.FaceInitShell", "Dummy impl!");
        }
        return instance;
    }

    /**
     * 创建对象
     * @param clazz 类信息
     * @return 空对象
     */
    public static Object createDummy(Class<?> clazz) {
        // Proxy.newProxyInstance requires clazz to be an interface and throws
        // IllegalArgumentException otherwise.
        return Proxy.newProxyInstance(clazz.getClassLoader(),
                new Class<?>[] { clazz }, (proxy, method, args) -> dummyInvoke(proxy, method, args));
    }

    private static Object dummyInvoke(Object proxy, Method method, Object[] args) {
        Logger.e("FaceAntiSpoofing.FaceInitShell", "Make Dummy impl! %s", method);
        Class<?> returnType = method.getReturnType();
        // Primitive return types get a boxed zero or false, because a proxy returning null for a
        // primitive throws; object types get null.
        if (returnType.equals(Integer.TYPE)) {
            return 0;
        }
        if (returnType.equals(Long.TYPE)) {
            return 0L;
        }
        if (returnType.equals(Double.TYPE)) {
            return (double)0.0f;
        }
        if (returnType.equals(Float.TYPE)) {
            return (float)0.0f;
        }
        if (returnType.equals(Short.TYPE)) {
            return (short) 0;
        }
        if (returnType.equals(Byte.TYPE)) {
            return (byte) 0;
        }
        if (returnType.equals(Character.TYPE)) {
            return (char) 0;
        }
        if (returnType.equals(Boolean.TYPE)) {
            return false;
        }
        return null;
    }
}
