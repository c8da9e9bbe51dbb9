/*
 * Reflection helpers for reading and writing fields, calling methods and constructors by name, and
 * loading native libraries. Field access and instance method lookup go through PatchKeepUtils,
 * which makes members accessible; static method and constructor lookup use the class directly.
 * Lookup and access failures are wrapped in the unchecked EfixException with a message naming the
 * member, target and value. Exceptions thrown by the invoked code itself are unwrapped from
 * InvocationTargetException and rethrown unchanged.
 */
package com.android.efix.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class InvokeUtils {

    /**
     * Loads a native library from an absolute file path; loadLibrary below takes a bare library
     * name that the runtime resolves.
     */
    public static void load(String path) {
        System.load(path);
    }

    public static void loadLibrary(String path) {
        System.loadLibrary(path);
    }

    /**
     * instance may be null for a static field. Only fields declared directly on declaringClass are
     * found, not inherited ones.
     */
    public static Object getFieldValue(String name, Object instance, Class<?> declaringClass) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            return field.get(instance);
        } catch (Exception e) {
            throw new EfixException("getFieldValue " + name + " ins " + instance, e);
        }
    }

    /**
     * Boolean fields only; Field.setBoolean does no conversion to other types.
     */
    public static void setFieldValue(String name, Object object, boolean fieldValue, Class declaringClass) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            field.setBoolean(object, fieldValue);
        } catch (Exception e) {
            throw new EfixException("set boolean " + name + " ins " + object + " v " + fieldValue, e);
        }
    }

    /**
     * Each typed setter uses the matching Field.setX call, which allows widening but not
     * narrowing, e.g. setInt works on a long field, while setLong on an int field throws and is
     * wrapped in EfixException.
     */
    public static void setFieldValue(String name, Object object, int fieldValue, Class declaringClass) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            field.setInt(object, fieldValue);
        } catch (Exception e) {
            throw new EfixException("set int " + name + " ins " + object + " v " + fieldValue, e);
        }
    }

    public static void setFieldValue(String name, Object object, long fieldValue, Class declaringClass) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            field.setLong(object, fieldValue);
        } catch (Exception e) {
            throw new EfixException("set long " + name + " ins " + object + " v " + fieldValue, e);
        }
    }

    public static void setFieldValue(String name, Object object, short fieldValue, Class declaringClass) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            field.setShort(object, fieldValue);
        } catch (Exception e) {
            throw new EfixException("set short " + name + " ins " + object + " v " + fieldValue, e);
        }
    }

    public static void setFieldValue(String name, Object object, byte fieldValue, Class declaringClass) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            field.setByte(object, fieldValue);
        } catch (Exception e) {
            throw new EfixException("set byte " + name + " ins " + object + " v " + fieldValue, e);
        }
    }

    public static void setFieldValue(String name, Object object, char fieldValue, Class declaringClass) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            field.setChar(object, fieldValue);
        } catch (Exception e) {
            throw new EfixException("set char " + name + " ins " + object + " v " + fieldValue, e);
        }
    }

    public static void setFieldValue(String name, Object object, float fieldValue, Class declaringClass) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            field.setFloat(object, fieldValue);
        } catch (Exception e) {
            throw new EfixException("set float " + name + " ins " + object + " v " + fieldValue, e);
        }
    }

    public static void setFieldValue(String name, Object object, double fieldValue, Class declaringClass) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            field.setDouble(object, fieldValue);
        } catch (Exception e) {
            throw new EfixException("set double " + name + " ins " + object + " v " + fieldValue, e);
        }
    }

    /**
     * For a primitive field, a boxed value is unwrapped and may widen, and null fails with an
     * exception wrapped in EfixException.
     */
    public static void setFieldValue(String name, Object object, Object fieldValue, Class declaringClass) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            field.set(object, fieldValue);
        } catch (Exception e) {
            throw new EfixException("set Object " + name + " ins " + object + " v " + fieldValue, e);
        }
    }

    /**
     * Passes null as the receiver, so the field must be static; for an instance field
     * Field.get(null) throws, and that is wrapped.
     */
    public static Object getStaticFieldValue(String name, Class<?> declaringClass) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            return field.get(null);
        } catch (Exception e) {
            throw new EfixException("getStaticFieldValue " + name + " cls " + declaringClass, e);
        }
    }

    /**
     * The static setters mirror the instance setters with a null receiver and the same conversion
     * rules.
     */
    public static void setStaticFieldValue(String name, Class declaringClass, boolean fieldValue) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            field.setBoolean(null, fieldValue);
        } catch (Exception e) {
            throw new EfixException("set boolean " + name + " cls " + declaringClass + " v " + fieldValue, e);
        }
    }

    public static void setStaticFieldValue(String name, Class declaringClass, int fieldValue) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            field.setInt(null, fieldValue);
        } catch (Exception e) {
            throw new EfixException("set int " + name + " cls " + declaringClass + " v " + fieldValue, e);
        }
    }

    public static void setStaticFieldValue(String name, Class declaringClass, long fieldValue) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            field.setLong(null, fieldValue);
        } catch (Exception e) {
            throw new EfixException("set long " + name + " cls " + declaringClass + " v " + fieldValue, e);
        }
    }

    public static void setStaticFieldValue(String name, Class declaringClass, short fieldValue) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            field.setShort(null, fieldValue);
        } catch (Exception e) {
            throw new EfixException("setStaticFieldValue short " + name + " cls " + declaringClass + " v " + fieldValue, e);
        }
    }

    public static void setStaticFieldValue(String name, Class declaringClass, byte fieldValue) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            field.setByte(null, fieldValue);
        } catch (Exception e) {
            throw new EfixException("set byte " + name + " cls " + declaringClass + " v " + fieldValue, e);
        }
    }

    public static void setStaticFieldValue(String name, Class declaringClass, char fieldValue) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            field.setChar(null, fieldValue);
        } catch (Exception e) {
            throw new EfixException("set char " + name + " cls " + declaringClass + " v " + fieldValue, e);
        }
    }

    public static void setStaticFieldValue(String name, Class declaringClass, float fieldValue) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            field.setFloat(null, fieldValue);
        } catch (Exception e) {
            throw new EfixException("set float " + name + " cls " + declaringClass + " v " + fieldValue, e);
        }
    }

    public static void setStaticFieldValue(String name, Class declaringClass, double fieldValue) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            field.setDouble(null, fieldValue);
        } catch (Exception e) {
            throw new EfixException("set double " + name + " cls " + declaringClass + " v " + fieldValue, e);
        }
    }

    /**
     * Lookup tries cls first and falls back to the instance's class hierarchy; a null instance
     * leads to a NullPointerException there or from invoke, which the generic catch wraps.
     * Exceptions from the called method are rethrown unwrapped, so callers see their original
     * type.
     */
    public static Object invokeMethod(String name, Object instance, Object[] par, Class<?>[] parameterTypes
            , Class<?> cls) throws Throwable {
        try {
            Method method = PatchKeepUtils.getMethod(instance, name, parameterTypes, cls);
            // par must match parameterTypes in count and type, otherwise invoke throws
            // IllegalArgumentException, which is wrapped below.
            return method.invoke(instance, par);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        } catch (Exception e) {
            // A null instance is shown as null in the message, keeping the wrapped exception.
            throw new EfixException("invokeMethod " + name
                    + " params " + Arrays.toString(par)
                    + " target " + instance
                    + "  args  " + Arrays.toString(parameterTypes)
                    , e);
        }
    }

    /**
     * name is a fully qualified class name loaded by Class.forName through this class's loader.
     * pt2 selects a declared constructor, private ones included, which is made accessible before
     * it creates the instance from pt.
     */
    public static Object invokeConstruct(String name, Object[] pt, Class<?>[] pt2) throws Throwable {
        try {
            Constructor<?> localConstructor = Class.forName(name).getDeclaredConstructor(pt2);
            localConstructor.setAccessible(true);
            return localConstructor.newInstance(pt);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        } catch (Exception e) {
            throw new EfixException("invokeConstruct " + name + " params " + Arrays.toString(pt), e);
        }
    }

    /**
     * Searches only methods declared directly on cls, not inherited ones, and calls with a null
     * receiver, so an instance method fails with a wrapped exception.
     */
    public static Object invokeStaticMethod(String name, Class<?> cls, Object[] par, Class<?>[] parameterTypes) throws Throwable {
        try {
            Method method = cls.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method.invoke(null, par);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        } catch (Exception e) {
            throw new EfixException("invokeStaticMethod " + name + " class " + cls + "  args  " + Arrays.toString(parameterTypes), e);
        }
    }
}
