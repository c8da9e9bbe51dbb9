/*
 * Finds methods, constructors and fields by name on a class or its superclasses, makes them
 * accessible, then invokes them or reads or writes them. Every invoke helper resolves through
 * findMethod. On Android Q and above, findMethod calls Class.getDeclaredMethod through a reflected
 * Method object, and on older versions it calls it directly. Each lookup retries on the superclass
 * when a class lacks the member, and rethrows the exception from the last class tried once the
 * hierarchy runs out.
 */
package com.android.common.util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import meco.logger.MLog;

public class ReflectionUtil {

    /**
     * Created lazily without locking; racing threads may each build one, and either instance looks
     * up the same method.
     */
    private static volatile DeclaredMethodLookup declaredMethodLookup;

    /**
     * Holds Class.getDeclaredMethod as a Method; the field stays null if that lookup fails, and
     * getHiddenMethod then throws IllegalAccessException.
     */
    private static final class DeclaredMethodLookup {
        private Method getDeclaredMethodRef;

        DeclaredMethodLookup() {
            try {
                getDeclaredMethodRef = Class.class.getMethod("getDeclaredMethod", String.class, Class[].class);
            } catch (NoSuchMethodException e) {
                MLog.e("Meco.ReflectionUtil", "Reflect Class.getDeclaredMethod failed", e);
            }
        }
    }

    /**
     * Loads and initialises clazz through classLoader, then calls the static method whose
     * parameter types exactly equal the runtime classes of args. An Integer argument therefore
     * matches an Integer parameter but not int, and a null element in args throws
     * NullPointerException inside argTypes.
     */
    public static Object invokeStatic(ClassLoader classLoader, String clazz,
                                      String name, Object... args) throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        if (classLoader == null || TextUtils.isEmpty(clazz)
                || TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException(
                    "classLoader, className and methodName can not be NULL");
        }
        Class<?> rawClz = Class.forName(clazz, true, classLoader);
        Method method = findMethod(rawClz, name, argTypes(args));
        return method.invoke(null, args);
    }

    /**
     * Unlike the other invoke helpers, instance may be null, which fits static methods. The result
     * is cast unchecked to the caller's T, so a type mismatch surfaces where the value is used.
     */
    public static <T> T invokeMethod(Object instance,
                                     Class rawClz, String name, Class<?>[] argTypes, Object[] args)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        if (rawClz == null || TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException(
                    "target, clazz and methodName can not be NULL");
        }
        Method method = findMethod(rawClz, name, argTypes);
        Object ret = method.invoke(instance, args);
        return (T) ret;
    }

    /**
     * The result is unboxed, so a null return throws NullPointerException and a non-Boolean result
     * throws ClassCastException.
     */
    public static boolean invokeBoolean(Object instance, Class rawClz,
                                        String name, Class<?>[] argTypes, Object[] args) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        if (instance == null || rawClz == null || TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException(
                    "target, clazz and methodName can not be NULL");
        }
        Method method = findMethod(rawClz, name, argTypes);
        return (Boolean) method.invoke(instance, args);
    }

    public static Object invokeForResult(Object instance, Class rawClz,
                                         String name, Class<?>[] argTypes, Object[] args) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        if (instance == null || rawClz == null || TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException(
                    "target, clazz and methodName can not be NULL");
        }
        Method method = findMethod(rawClz, name, argTypes);
        return method.invoke(instance, args);
    }

    public static void invokeVoid(Object instance, Class rawClz, String name,
                                  Class<?>[] argTypes, Object[] args) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        if (instance == null || rawClz == null || TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException(
                    "target, clazz and methodName can not be NULL");
        }
        Method method = findMethod(rawClz, name, argTypes);
        method.invoke(instance, args);
    }

    /**
     * Same unboxing rule as invokeBoolean, with Float.
     */
    public static float invokeFloat(Object instance, Class rawClz,
                                    String name, Class<?>[] argTypes, Object[] args) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        if (instance == null || rawClz == null || TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException(
                    "target, clazz and methodName can not be NULL");
        }
        Method method = findMethod(rawClz, name, argTypes);
        return (Float) method.invoke(instance, args);
    }

    /**
     * Each getDeclaredMethod call goes through Method.invoke, so a missing method arrives wrapped
     * in InvocationTargetException, and any exception moves the search to the superclass. Example:
     * a private method declared on Parent but requested on Child fails on Child, then is found on
     * Parent and made accessible.
     */
    public static Method getHiddenMethod(Class clazz, String methodName,
                                         Class<?>... methodArgsClass)
            throws IllegalAccessException, InvocationTargetException {
        if (declaredMethodLookup == null) {
            declaredMethodLookup = new DeclaredMethodLookup();
        }

        if (declaredMethodLookup.getDeclaredMethodRef == null) {
            MLog.w("Meco.ReflectionUtil", "getMethod: getDeclaredMethod is null");
            throw new IllegalAccessException("getMethod: getDeclaredMethod is null");
        }

        try {
            Method method = (Method) declaredMethodLookup.getDeclaredMethodRef.invoke(clazz, methodName, methodArgsClass);
            method.setAccessible(true);
            return method;

        } catch (Exception throwable) {
            // Interfaces and Object have no superclass, which ends the walk with the last
            // exception.
            Class superClass = clazz.getSuperclass();
            if (superClass == null) {
                throw throwable;
            }

            return getHiddenMethod(superClass, methodName, methodArgsClass);
        }
    }

    /**
     * Walks clazz and then each superclass, returning the first declared match, which can include
     * a superclass's private methods.
     */
    public static Method getDeclaredMethodRecursive(Class clazz,
                                                    String methodName, Class<?>... methodArgsClass)
            throws NoSuchMethodException {
        try {
            Method method = clazz.getDeclaredMethod(methodName,
                    methodArgsClass);
            method.setAccessible(true);

            return method;

        } catch (NoSuchMethodException e) {
            Class superClass = clazz.getSuperclass();
            if (superClass == null) {
                throw e;
            }

            return getDeclaredMethodRecursive(superClass, methodName,
                    methodArgsClass);
        }

    }

    public static Method findMethod(Class clazz, String name,
                                    Class<?>... argTypes) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Android Q (API 29) and above take the reflected getDeclaredMethod path; older versions
        // call it directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getHiddenMethod(clazz, name,
                    argTypes);
        }
        return getDeclaredMethodRecursive(clazz,
                name, argTypes);
    }

    /**
     * Falls back to superclass constructors, so when clazz has no matching constructor the result
     * builds an instance of a superclass, not of clazz.
     */
    public static Constructor<?> getDeclaredConstructorRecursive(Class clazz,
                                                                 Class<?>... methodArgsClass) throws NoSuchMethodException {
        try {
            Constructor constructor = clazz
                    .getDeclaredConstructor(methodArgsClass);
            constructor.setAccessible(true);

            return constructor;

        } catch (NoSuchMethodException e) {
            Class superClass = clazz.getSuperclass();
            if (superClass == null) {
                throw e;
            }

            return getDeclaredConstructorRecursive(superClass, methodArgsClass);
        }

    }

    /**
     * For a static field, Field.setInt ignores obj.
     */
    public static void setIntField(Object obj, Class clazz,
                                   String methodName, int intVal) throws IllegalAccessException,
            NoSuchFieldException {
        Field field = findField(clazz, methodName);
        field.setAccessible(true);
        field.setInt(obj, intVal);
    }

    public static void setField(Object obj, Class clazz, String methodName,
                                Object val) throws IllegalAccessException, NoSuchFieldException {
        Field field = findField(clazz, methodName);
        field.setAccessible(true);
        field.set(obj, val);
    }

    /**
     * The value is cast unchecked to T; findField throws rather than returning null when no class
     * declares the field.
     */
    public static <T> T getFieldValue(Class clazz, String methodName, Object obj)
            throws IllegalAccessException, NoSuchFieldException {
        Field field = findField(clazz, methodName);
        if (null != field) {
            return (T) field.get(obj);
        }
        MLog.w("Meco.ReflectionUtil", "getFieldValue: can not find field, fieldName %s, class %s", methodName, StringHelper.toStringSafe(clazz));
        return null;
    }

    /**
     * Maps each argument to its exact runtime class; a null array maps to null.
     */
    private static Class<?>[] argTypes(Object[] args) {
        if (args == null) {
            return null;
        }
        Class[] classes = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            classes[i] = args[i].getClass();
        }
        return classes;
    }

    /**
     * Returns the nearest declaration of field on clazz or its superclasses, already accessible,
     * or throws NoSuchFieldException from the last class tried.
     */
    private static Field findField(Class clazz, String field)
            throws NoSuchFieldException {
        try {
            Field f = clazz.getDeclaredField(field);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            Class superClass = clazz.getSuperclass();
            if (superClass == null) {
                throw e;
            }

            return findField(superClass, field);
        }
    }

}
