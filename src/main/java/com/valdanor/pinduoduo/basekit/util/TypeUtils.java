package com.valdanor.pinduoduo.basekit.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Reads the type argument a subclass fixes for its generic superclass.
 */
public class TypeUtils {

    /**
     * The first type argument of the nearest parameterized superclass of {@code clazz}
     * (TargetResponse for {@code class Loader extends Base<TargetResponse>}); Object when no
     * superclass fixes one.
     */
    public static Type getGenericType(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                return ((ParameterizedType) superType).getActualTypeArguments()[0];
            }
        }
        return Object.class;
    }
}
