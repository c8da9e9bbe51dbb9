/*
 * Builds a delegate-last class loader for a selected APK that reuses the native library
 * directories of the app's own class loader. createClassLoader takes the base loader from the
 * context and hands off to createNewClassLoader. That method reads the hidden pathList and
 * nativeLibraryDirectories fields through findField, joins the directories into one search path
 * and constructs the loader. The result is null below API 26, when pathList is null, or when
 * disableHiddenApiBlock is false or the API level is below 27, so callers must handle null.
 */
package meco.core.classloader;

import android.content.Context;
import android.os.Build;

import dalvik.system.DelegateLastClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import meco.logger.MLog;

public class ClassLoaderInjector {

    private static final String TAG = "Meco.NewClassLoaderInjector";

    /**
     * Passes false for definingContext, so this path only reads the base loader's fields and never
     * writes one.
     */
    public static ClassLoader createClassLoader(Context context, final File selectedApk, boolean disableHiddenApiBlock, String... soDirs) throws ClassNotFoundException,
            IllegalAccessException, NoSuchFieldException {

        final ClassLoader baseClassLoader = context.getClassLoader();
        return createNewClassLoader(baseClassLoader, selectedApk, disableHiddenApiBlock, false, soDirs);
    }

    private static ClassLoader createNewClassLoader(ClassLoader baseClassLoader, final File selectedApk,
                                                    boolean disableHiddenApiBlock, boolean definingContext, String... soDirs)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            MLog.i(TAG, "createNewClassLoader: api is lower than 26, return null");
            return null;
        }
        // pathList is declared on BaseDexClassLoader, so that class is looked up by name through
        // the base loader without initializing it.
        final Class<?> pathClassLoaderClass = Class.forName("dalvik.system.BaseDexClassLoader", false,
                baseClassLoader);
        final Field pathListField = findField(pathClassLoaderClass, "pathList");
        final Object oldPathList = pathListField.get(baseClassLoader);
        if (oldPathList == null) {
            MLog.i(TAG, "createNewClassLoader: oldPathList is null, return null");
            return null;
        }

        // The soDirs are joined into one path string, e.g. {"/a", "/b"} becomes
        // "/a:/b" with ':' as separator. Null or empty soDirs give "".
        StringBuilder libsNeedRemove = new StringBuilder();
        boolean hasGig = soDirs != null && soDirs.length > 0;
        if (hasGig) {
            for (int i = 0; i < soDirs.length; i++) {
                if (i > 0) {
                    libsNeedRemove.append(File.pathSeparator);
                }
                libsNeedRemove.append(soDirs[i]);
            }
        }

        // The field is found on the runtime class of the path list object, because that concrete
        // type is not visible to this code.
        final Field nativeLibraryDirectoriesField = findField(oldPathList.getClass(),
                "nativeLibraryDirectories");
        // Value of "nativeLibraryDirectories" itself. Can be either a
        // File[] or a List<File>.
        final Object nativeLibraryDirectoriesCollection = nativeLibraryDirectoriesField
                .get(oldPathList);
        // We always convert into a list of File.
        final List<File> nativeLibraryDirectories;

        // The declared field type decides the cast: an array is wrapped by Arrays.asList, and
        // anything else is treated as a List<File>.
        if (nativeLibraryDirectoriesField.getType().isArray()) {
            nativeLibraryDirectories = Arrays
                    .asList((File[]) nativeLibraryDirectoriesCollection);
        } else {
            nativeLibraryDirectories = (List<File>) nativeLibraryDirectoriesCollection;
        }

        // Null entries are skipped, and separators go only between kept entries, so {/a, null, /b}
        // gives "/a:/b" with no empty segment.
        StringBuilder libPaths = new StringBuilder();
        boolean isFirstValid = true;
        for (final File libDir : nativeLibraryDirectories) {
            if (libDir == null) {
                continue;
            }

            if (isFirstValid) {
                isFirstValid = false;
            } else {
                libPaths.append(File.pathSeparator);
            }
            libPaths.append(libDir.getAbsolutePath());
        }
        String nativeLibraries = libPaths.toString();

        // Before Android 12 the system class loader is the parent instead of the base class loader.
        ClassLoader classLoader = null;
        // Only here is a loader created, and only with the flag set and API 27 or higher, where
        // DelegateLastClassLoader exists. That loader searches the APK before its parent, so APK
        // classes win over same-named parent classes, boot classes aside.
        if (disableHiddenApiBlock && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                classLoader = new DelegateLastClassLoader(selectedApk.getAbsolutePath(), nativeLibraries,
                        baseClassLoader);
            } else {
                classLoader = new DelegateLastClassLoader(selectedApk.getAbsolutePath(), nativeLibraries,
                        ClassLoader.getSystemClassLoader());
            }
        }

        if (definingContext && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            final Field definingContextField = findField(oldPathList.getClass(),
                    "definingContext");
            definingContextField.set(oldPathList, classLoader);
        }

        return classLoader;
    }

    /**
     * Walks from originClazz up through its superclasses and returns the first declared field with
     * this name, made accessible. A failure at one level is swallowed and the search moves up.
     * Reaching Object without a match throws NoSuchFieldException naming the starting class.
     */
    private static Field findField(Class<?> originClazz, String name)
            throws NoSuchFieldException {

        Class<?> clazz = originClazz;
        while (true) {
            try {
                final Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (Throwable t) {
                // ignore
            }

            if (clazz == Object.class) {
                throw new NoSuchFieldException("Cannot find field " + name
                        + " in class " + originClazz.getName()
                        + " and its super classes.");
            }

            clazz = clazz.getSuperclass();
        }
    }

}
