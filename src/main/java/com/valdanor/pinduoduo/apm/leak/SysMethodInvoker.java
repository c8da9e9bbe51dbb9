/*
 * Calls a method by name on an object through reflection and caches the resolved Method in a
 * concurrent map keyed by class name plus method name, so repeated calls skip the lookup. The
 * lookup lists the declared methods of the object's runtime class and takes the first one whose
 * name matches. Any failure is logged and turns into a null result.
 */
package com.valdanor.pinduoduo.apm.leak;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.Log2;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SysMethodInvoker {

    private static Map<String, Method> sysMethodCache = new ConcurrentHashMap<>();

    /**
     * The result is the invoked method's return value, or null when the method is not found or the
     * call throws. A null thisObj throws inside the try and is caught, so it also yields null.
     */
    public static Object invokeSysMethod(Object thisObj, String methodName, Object ... args) {
        try {
            Method tgtMethod = getSysMethod(thisObj.getClass(), methodName);

            if (tgtMethod != null) {
                return tgtMethod.invoke(thisObj, args);
            }
        } catch (Exception e) {
            Log2.warn("Papm.Leak.Reflect", "fail to invoke sys method: %s", e);
        }

        return null;
    }

    /**
     * 通过反射获取指定方法对象，并将方法对象存储到缓存中
     */
    private static Method getSysMethod(Class klass, String methodName) {
        try {
            // The cache key uses the class's fully qualified name, so two classes with the same
            // simple name in different packages get separate entries.
            String unique = klass.getName() + "." + methodName;
            Method m = (Method) NullSafeOps.safeMapGet(sysMethodCache, unique);
            if (m != null) {
                return m;
            }
            Log2.info("Papm.Leak.Reflect", String.format("execute getSysMethod: %s", unique));
            // getDeclaredMethods is itself called reflectively on Class. Misses are not cached, so
            // a name that never matches repeats this full lookup on every call.
            Method[] methods = (Method[]) Class.class
                    .getDeclaredMethod("getDeclaredMethods").invoke(klass);
            if (methods == null) {
                Log2.verbose("Papm.Leak.Reflect", "fail to get declared methods");
                return null;
            }
            // Overloads are not told apart: the first declared method with the matching name wins,
            // whatever its parameters, and it is made accessible before it is cached.
            for (Method method : methods) {
                if (method.getName().equals(methodName)) {
                    method.setAccessible(true);
                    sysMethodCache.put(unique, method);
                    return method;
                }
            }

            Log2.info("Papm.Leak.Reflect", String.format("fail to get sys method %s", methodName));
        } catch (Exception e) {
            Log2.warn("Papm.Leak.Reflect", "exception to get sys method: %s", e);
        }

        return null;
    }
}
