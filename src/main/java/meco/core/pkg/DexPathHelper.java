/*
 * Appends a dex file to an existing class loader so its classes can be found there. On API levels
 * above Q it calls the loader's hidden addDexPath method, declared on DexClassLoader's superclass.
 * On older levels it reads the pathList.dexElements array, builds one new element for the dex, and
 * writes back a copy that is one entry longer. Either way the new dex is searched after every
 * entry the loader already had. All reflection failures reach the caller as the declared checked
 * exceptions.
 */
package meco.core.pkg;

import android.os.Build;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import meco.logger.MLog;

public class DexPathHelper {

  private static final String TAG = "Meco.BaseDexClassLoaderHookHelper";

  public static void addDexPath(ClassLoader classLoader, String dexPath, String odexPath) throws IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
    addDexPathInternal(classLoader, dexPath, odexPath);
  }

  private static void addDexPathInternal(ClassLoader classLoader, String dexPath, String odexPath) throws IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
    MLog.i(TAG, "addDexPathNew: before add dex %s, classloader is %s", dexPath, classLoader);
    // Q is API 29, so the method-based path runs from API 30 upward and the field-based path runs
    // on 29 and below.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
      DexPathHelper.addDexPathByMethod(classLoader, dexPath);
    } else {
      DexPathHelper.addDexPathByField(classLoader, dexPath);
    }
    MLog.i(TAG, "addDexPathNew: after add dex classloader is %s", classLoader);
  }

  private static void addDexPathByMethod(ClassLoader classLoader, String dexPath) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    MLog.i(TAG, "addDexPathByReflectMethod");
    // The lookup class is BaseDexClassLoader, the superclass of DexClassLoader, and the call is
    // made on the given loader instance with the single String argument.
    com.android.common.util.ReflectionUtil.invokeMethod(classLoader, DexClassLoader.class.getSuperclass(),
            "addDexPath", new Class[] {String.class}, new Object[]{dexPath});
  }

  private static void addDexPathByField(ClassLoader classLoader, String dexPath) throws IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
    MLog.i(TAG, "addDexPathByReflectField");
    // pathList is declared on BaseDexClassLoader, so the field is looked up there and then read
    // from the passed loader.
    Object dexPathList = com.android.common.util.ReflectionUtil.getFieldValue(DexClassLoader.class.getSuperclass(), "pathList", classLoader);

    Object[] dexElements = (Object[]) com.android.common.util.ReflectionUtil.getFieldValue(dexPathList.getClass(), "dexElements", dexPathList);

    // The element type comes from the array's component type, so the hidden element class never
    // has to be named.
    Class<?> elementCls = dexElements.getClass().getComponentType();
    // The new array has one extra slot. For example, 3 existing elements give a length of 4, and
    // the new dex goes at index 3.
    Object[] newDexElements = (Object[]) Array.newInstance(elementCls, dexElements.length +1);

    Constructor<?> constructor = null;
    // The element constructor differs by API level: O and later take only a DexFile, while earlier
    // levels take (File, boolean, File, DexFile). If the constructor is missing, getConstructor
    // throws NoSuchMethodException.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      constructor = elementCls.getConstructor(DexFile.class);
    } else {
      constructor = elementCls.getConstructor(File.class, boolean.class, File.class, DexFile.class);
    }
    DexFile dexFile = null;
    try {
      // An open failure is wrapped in InvocationTargetException, so callers only see the
      // exceptions this method declares.
      dexFile = new DexFile(dexPath);
    } catch (IOException e) {
      MLog.e(TAG, "addDexPathByReflectField, e:", e);
      throw new InvocationTargetException(e, "cannot open dex " + dexPath);
    }
    Object element;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      element = constructor.newInstance(dexFile);
    } else {
      File file = new File(dexPath);
      // The same File goes in both file parameters, with false for the boolean.
      element = constructor.newInstance(file, false, file, dexFile);
    }

    Object[] addition = new Object[] { element };
    // Existing elements keep their positions and order, so classes already resolvable are still
    // found first.
    System.arraycopy(dexElements, 0, newDexElements, 0, dexElements.length);
    System.arraycopy(addition, 0, newDexElements, dexElements.length, 1);

    // Class lookups through this loader use the replaced array from this point on.
    com.android.common.util.ReflectionUtil.setField(dexPathList, dexPathList.getClass(), "dexElements", newDexElements);
  }
}
