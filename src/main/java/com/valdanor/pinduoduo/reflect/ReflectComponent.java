/*
 * Immutable holder for the reflective member an operation touched, handed to interceptors for veto
 * checks and success callbacks. Reflector builds it with only a field or only a method set,
 * leaving the other slots null.
 */
package com.valdanor.pinduoduo.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectComponent {

    private final Constructor<?> constructor;
    private final Field field;
    private final Method method;
    private final Annotation annotation;

    /**
     * Any argument may be null; toString prints null for each missing part.
     */
    public ReflectComponent(Constructor<?> constructor, Field field, Method method, Annotation annotation) {
        this.constructor = constructor;
        this.field = field;
        this.method = method;
        this.annotation = annotation;
    }

    public ReflectComponent(Field field) {
        this(null, field, null, null);
    }

    public ReflectComponent(Method method) {
        this(null, null, method, null);
    }

    @Override
    public String toString() {
        // Generic strings include modifiers and type parameters; a field prints like private
        // java.lang.String Foo.name.
        return "ClassComponent{" +
                "constructor=" + (constructor != null ? constructor.toGenericString() : "null") +
                ", field=" + (field != null ? field.toGenericString() : "null") +
                ", method=" + (method != null ? method.toGenericString() : "null") +
                ", annotation=" + annotation +
                '}';
    }
}
