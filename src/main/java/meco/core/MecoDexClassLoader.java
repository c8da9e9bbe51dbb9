/*
 * Dex class loader for the engine APK. It loads engine and support classes from its own dex first,
 * and all other classes from the parent first.
 */
package meco.core;

import android.os.Build;
import android.text.TextUtils;

import dalvik.system.DexClassLoader;

import meco.logger.MLog;

public class MecoDexClassLoader extends DexClassLoader {

    public MecoDexClassLoader(String dexPath, String optimizedDirectory, String libraryPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, libraryPath, parent);
    }

    public static void registerParallel() {
        // Only attempted on API 24 and higher, and the result is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            boolean r = ClassLoader.registerAsParallelCapable();
            MLog.i("Meco.MecoDexClassLoader", "registerAsParallelCapable:" + r);
        }
    }

    private static boolean shouldLoadLocally(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // Names with no dot and names with the listed prefixes count as classes to load from this
        // dex first.
        return !name.contains(".")
                || name.startsWith("org.chromium.")
                || name.startsWith("androidx.")
                || name.startsWith("com.android.meco.chromium.")
                || name.startsWith("com.android.webview.chromium.")
                ;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        Class<?> clazz = findLoadedClass(name);
        if (clazz == null) {
            if(shouldLoadLocally(name)){
                try {
                    // A miss here is swallowed so that the parent still gets a chance.
                    clazz = findClass(name);
                }catch (ClassNotFoundException ex){
                }
            }
            if(clazz == null){
                ClassLoader sysClassLoader = getParent();
                if(sysClassLoader != null){
                    try {
                        clazz = sysClassLoader.loadClass(name);
                    } catch (ClassNotFoundException e) {
                    }
                }
                if(clazz == null){
                    // This is the last resort after the parent fails; findClass throws
                    // ClassNotFoundException out of loadClass when the class is found nowhere.
                    clazz = findClass(name);
                }
            }
        }
        return clazz;
    }
}
