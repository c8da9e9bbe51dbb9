/*
 * Entry points for patch code: the application context, event reporting tagged with the current
 * patch version, asset checks delegated to ResourcesInsurance, logging, and the reflective field
 * and method lookup that InvokeUtils builds on. Each lookup makes the found member accessible
 * before returning it.
 */
package com.android.efix.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.android.efix.EfixLogger;
import com.android.efix.PatchRunningInfo;
import com.android.efix.load.EfixUtils;
import com.android.efix.load.ResourcesInsurance;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

public class PatchKeepUtils {

    public static Context getAppContext() {
        return NewBaseApplication.getApplication().getApplicationContext();
    }

    /**
     * Tags the event with the version PatchRunningInfo holds at call time and goes through
     * EfixUtils.report, with no sampling.
     */
    public static void report(String event, Map<String, String> extraTags) {
        EfixUtils.report(event, PatchRunningInfo.LOAD_PATCH_VERSION, extraTags);
    }

    public static void reportNoSample(String event, Map<String, String> extraTags) {
        EfixUtils.reportNoSample(event, PatchRunningInfo.LOAD_PATCH_VERSION, extraTags);
    }

    public static boolean onApplicationGetAssets(AssetManager assetManager) {
        return ResourcesInsurance.checkApplicationAssets(assetManager);
    }

    public static boolean onActivityGetAssets(AssetManager assetManager) {
        return ResourcesInsurance.checkActivityAssets(assetManager);
    }

    /**
     * Object setter for static fields; failures are wrapped in EfixException like the InvokeUtils
     * setters.
     */
    public static void setStaticFieldValue(String name, Class<?> declaringClass, Object fieldValue) {
        try {
            Field field = PatchKeepUtils.getField(declaringClass, name);
            field.set(null, fieldValue);
        } catch (Exception e) {
            throw new EfixException("set Object " + name + " cls " + declaringClass + " v " + fieldValue, e);
        }
    }

    /**
     * Only fields declared on declareClass itself are found. A miss is rethrown as a new
     * NoSuchFieldException naming the class, without the original exception as its cause.
     */
    public static Field getField(Class<?> declareClass, String name)
            throws NoSuchFieldException {
        try {
            Field field = declareClass.getDeclaredField(name);
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }

            return field;
        } catch (NoSuchFieldException e) {
            throw new NoSuchFieldException("Field " + name + " not found in " + declareClass);
        }
    }

    // Searches the instance's class hierarchy upwards for a declared method.
    public static Method getMethod(Object isInstance, String name, Class<?>[] parameterTypes) throws NoSuchMethodException {
        // Starts at the runtime class, so a method declared in a parent is found too; after Object
        // the search ends with NoSuchMethodException, and a null instance throws
        // NullPointerException here.
        Class<?> instanceClass = isInstance.getClass();
        while (instanceClass != null) {
            try {
                Method method = instanceClass.getDeclaredMethod(name, parameterTypes);
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }

                return method;
            } catch (Exception e) {
                instanceClass = instanceClass.getSuperclass();
            }
        }

        throw new NoSuchMethodException("getMethod " + name
                + " params " + Arrays.toString(parameterTypes)
                + " object " + isInstance);
    }

    /**
     * A null declaringCls goes straight to the hierarchy search; otherwise declaringCls is tried
     * first, and a miss there falls back to searching from the instance's class.
     */
    public static Method getMethod(Object isInstance, String name, Class<?>[] parameterTypes, Class<?> declaringCls) throws NoSuchMethodException {
        if (declaringCls == null) {
            return getMethod(isInstance, name, parameterTypes);
        }

        try {
            Method method = declaringCls.getDeclaredMethod(name, parameterTypes);
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }

            return method;
        } catch (NoSuchMethodException e) {
            return getMethod(isInstance, name, parameterTypes);
        }
    }

    public static void logI(String tag, String content) {
        EfixLogger.info(tag, content);
    }

}
