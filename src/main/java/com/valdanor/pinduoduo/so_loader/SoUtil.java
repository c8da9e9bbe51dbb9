/*
 * Support routines for loading native libraries. A lazily parsed dependency map from the build
 * config decides which already-loaded libraries' directories must be added to a class loader's
 * native search path. That path is changed by reflection in installLibPaths, which
 * installDependencyPaths and installSymlinkPath both use. Other helpers check a file's MD5 against
 * the hash suffix in a library name and create symbolic links using the API suited to each Android
 * level. They also cache whether the library directory is valid and record loaded paths until the
 * build info map is initialised.
 */
package com.valdanor.pinduoduo.so_loader;

import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.so_loader.so.BuildInSoFixManager;
import com.valdanor.pinduoduo.so_loader.so.SoBuildInfoMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SoUtil {
//   soName => dependName,dependName
   private static volatile Map<String,List<String>> dependencyMap;
   private static final Object dependencyLock = new Object();
    /**
     * Returns null when the library has no listed dependencies, and otherwise a message that is
     * empty on full success. For example, with dependencies [a, b], where a was loaded from
     * /x/a/liba.so and b is unloaded, the result is "b hasn't loaded;" and /x/a is installed.
     */
    protected static String installDependencyPaths(ClassLoader classLoader, String soName) {
        Map<String, List<String>> dependMap = loadSoDependencies();
        if (dependMap == null || !dependMap.containsKey(soName)) {
            return null;
        }
        List<String> dependencies = (List<String>) NullSafeOps.safeMapGet(dependMap, soName);
        if (dependencies == null || dependencies.isEmpty()) {
            return null;
        }
        List<String> dependencyPaths = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = NullSafeOps.safeListIterator(dependencies);
        while (iterator.hasNext()) {
            String depend = iterator.next();
            String loadedPath = PddSoLoader.getLoadedFullPath(depend);
            if (loadedPath == null) {
                sb.append(depend).append(" hasn't loaded;");
            } else {
                // The dependency's directory, not its file, is added, because the class loader
                // searches directories.
                dependencyPaths.add(new File(loadedPath).getParent()
                );
            }
        }
        // When no dependency is loaded, nothing is installed and only the "hasn't loaded" text
        // comes back.
        if (dependencyPaths.isEmpty()) {
            return sb.toString();
        }
        String errMsg = installLibPaths(classLoader, dependencyPaths, soName);
        if (!TextUtils.isEmpty(errMsg)) {
            sb.append(errMsg);
        }
        return sb.toString();
    }

    public static Field findField(Object instance, String name) throws NoSuchFieldException {
        // Walks from the runtime class up through its superclasses and returns the first declared
        // match, made accessible. It throws only after Object has also been checked.
        for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(name);

                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }

                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException("Field " + name + " not found in " + instance.getClass());
    }

    public static boolean checkMd5(String soName, String soPath) {
        // The expected hash is the last underscore-separated part, taken only when there are at
        // least three parts. For example, "foo_1_ab12" yields "ab12", while "foo_ab12" yields none
        // and the check fails.
        String[] separateItem = NullSafeOps.safeStringSplit(soName,"_");
        String soMd5 = null;
        if (separateItem != null && separateItem.length >= 3) {
            soMd5 = separateItem[separateItem.length - 1];
        }
        String fileMd5 = getFileMd5(soPath);
        if (fileMd5 != null) {
            fileMd5 = fileMd5.toLowerCase();
        }
        // An unreadable file makes getFileMd5 return "", so it fails here too.
        if (TextUtils.isEmpty(fileMd5) || TextUtils.isEmpty(soMd5)) {
            return false;
        }
        // This is a prefix match against the lowercased digest, so a shortened hash in the name
        // still passes. The name part itself is not lowercased.
        boolean equal = fileMd5.startsWith(soMd5);
        if (!equal) {
            Logger.e("Pdd.PddSoUtil", "checkoutMd5 failed,file:%s fileMd5:%s", soPath, fileMd5);
        }
        return equal;
    }

    public static String getFileMd5(String soPath) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(soPath);
            return MD5Utils.digest(fileInputStream);
        } catch (IOException err) {
            Logger.e("Pdd.PddSoUtil", "getMd5 err", err);
            return "";
        } finally {
            IoUtils.closeQuietly(fileInputStream);
        }
    }

    public static void createSoPathDirs() {
        try {
            String bySoPath = PddSoLoader.getSoDirPath();
            // The result of mkdirs is ignored, and any exception is only logged.
            if (bySoPath != null) {
                File file = new File(bySoPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        } catch (Exception e) {
            Logger.e("Pdd.PddSoUtil", "soPathMkdirs", e);
        }
    }

    /**
     * Paths are recorded only until SoBuildInfoMap is initialised. After that, addLoadedSo ignores
     * its input.
     */
    private static Set<String> loadedSoPaths = new CopyOnWriteArraySet<>();

    public static void addLoadedSo(String path) {
        if (!SoBuildInfoMap.isInitialized()) {
            loadedSoPaths.add(path);
        }
    }

    public static Set<String> getLoadedSos() {
        // Returns a copy, so callers cannot change the recorded set.
        return new HashSet<>(loadedSoPaths);
    }

    /**
     * Null means the value has not been checked yet. It is computed once per process and kept even
     * if the config file appears later.
     */
    private static volatile Boolean soDirValid = null;
    private static final Object soDirLock = new Object();

    public static boolean isSoDirValid() {
        if (soDirValid == null) {
            synchronized (soDirLock) {
                if (soDirValid == null) {
                    soDirValid = NullSafeOps.safeFileExists(new File(PddSoLoader.getSoDirPath(), BuildInSoFixManager.getSymbolicLinkConfigName()));
                }
            }
        }
        return UnboxGuard.unboxBoolean(soDirValid);
    }

    public static String getSymDirPath() {
        // A sibling of the library directory with "_sym" appended, created when missing.
        File file = new File(PddSoLoader.getSoDirPath() + "_sym");
        if (!NullSafeOps.safeFileExists(file)) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    private static volatile boolean symlinkDone = false;

    protected static void installSymlinkPath(ClassLoader classLoader) {
        // Once the flag is set, the path is never installed again. The flag is set even when
        // installLibPaths reports an error.
        if (symlinkDone) {
            return;
        }
        String symPath = getSymDirPath();
        List<String> libPaths = new ArrayList<>();
        libPaths.add(symPath);
        installLibPaths(classLoader, libPaths, "symlink");
        symlinkDone = true;
    }

    public static boolean createSymbolicLink(String path, String symbolicPath) throws ErrnoException, IOException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // The first argument is the link to create and the second is its target. An existing link
        // that already resolves canonically to the target returns true untouched. Any other
        // existing file is deleted recursively and recreated.
        File file = new File(symbolicPath);
        boolean targetExists = file.exists();
        File linkFile = new File(path);
        String message = "createSymbolicLink: link: " + path + ", linkExists: " + linkFile.exists() + ", target: " + symbolicPath + ", targetExists: " + targetExists;
        Logger.i("Pdd.PddSoUtil", message);
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(symbolicPath) || !targetExists) {
            throw new IllegalArgumentException(message);
        }
        if (linkFile.exists()) {
            String rightLinkPath =linkFile.getCanonicalFile().getAbsolutePath();
            String rightTargetPath =file.getCanonicalFile().getAbsolutePath();
            boolean sameValue = TextUtils.equals(
                    rightLinkPath,
                    rightTargetPath);
            Logger.i("Pdd.PddSoUtil", "createSymbolicLink: equals: " + sameValue + "\nlinkCanonicalPath: " +rightLinkPath + "\ntargetCanonicalPath: " + rightTargetPath);
            if (sameValue) {
                return true;
            } else {
                Logger.i("Pdd.PddSoUtil", "createSymbolicLink: link: " + path + " is dirty, delete it now");
                PddSoLoader.deleteRecursively(linkFile);
            }
        }

        // API 26 and above uses java.nio Files, and API 21 and above uses Os.symlink with the
        // argument order (target, link). Older levels call the same method on Libcore's os object
        // by reflection and return false only when that object is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Files.createSymbolicLink(FileSystems.getDefault().getPath(path), FileSystems.getDefault().getPath(symbolicPath));
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Os.symlink(symbolicPath, path);
            return true;
        } else {
            Class<?> libcoreClass = Class.forName("libcore.io.Libcore");
            Field osField = libcoreClass.getDeclaredField("os");
            osField.setAccessible(true);
            Object libcoreOs = osField.get(null);
            if (libcoreOs == null) {
                return false;
            }
            Method symlinkMethod = libcoreOs.getClass().getMethod("symlink", String.class, String.class);
            symlinkMethod.invoke(libcoreOs, symbolicPath, path);
        }
        return true;
    }

    private static Map<String, List<String>> loadSoDependencies() {
        if (dependencyMap == null) {
            // Parsing happens once under the lock. A parse failure is logged and replaced by an
            // empty map, so later calls neither parse again nor see null. The JSON maps a library
            // name to a list of dependency names, as the comment on the field states.
            synchronized (dependencyLock) {
                if (dependencyMap == null) {
                    try {
                        dependencyMap = JSONFormatUtils.fromJson(AppBuildConfig.soDependencyJson, HashMap.class);
                        Logger.i("Pdd.PddSoUtil", "soDepenMaps:%s",
                                dependencyMap
                        );
                    } catch (Exception e) {
                        Logger.e("Pdd.PddSoUtil", "parse AppBuildInfo.soDependencies err:%s, " + e,
                                AppBuildConfig.soDependencyJson
                        );
                    }
                    if (dependencyMap == null) {
                        dependencyMap = new HashMap<>(0);
                    }
                }
            }
        }
        return dependencyMap;
    }
    /**
     * Rebuilds the class loader's nativeLibraryDirectories array. Directories outside the library
     * directory are kept first in their original order, then the new paths follow, then earlier
     * entries under the library directory that are not in the new list. Those earlier entries are
     * dropped once the total reaches 8. For example, [sys, app, d1] with new [d2] becomes [sys,
     * app, d2, d1].
     */
    private static String installLibPaths(ClassLoader classLoader, List<String> newLibPaths, String tag) {
        if (newLibPaths.isEmpty()) {
            return null;
        }
        String errMsg = null;
        try {
            Field pathListField = findField(classLoader, "pathList");
            pathListField.setAccessible(true);
            Object dexPathList = pathListField.get(classLoader);
            Field nativeLibraryDirField = findField(dexPathList, "nativeLibraryDirectories");
            nativeLibraryDirField.setAccessible(true);
            File[] nativeLibDirsArr = (File[]) nativeLibraryDirField.get(dexPathList);
            List<File> nativeLibDirs = new ArrayList<>();
            String soPath = PddSoLoader.getSoDirPath();
            List<File> addedLibDirs = new ArrayList<>();
            for (File libDir : nativeLibDirsArr) {
                // The path test is a plain prefix match on the library directory. An entry equal
                // to a new path is skipped here because the next loop adds it again.
                if (soPath != null && libDir.getAbsolutePath().startsWith(soPath)) {
                    if (!newLibPaths.contains(libDir.getAbsolutePath())) {
                        addedLibDirs.add(libDir);
                    }
                } else {//add orign
                    nativeLibDirs.add(libDir);
                    Logger.i("Pdd.PddSoUtil", "installLibPath(%s) :%s", tag, libDir.getAbsolutePath());
                }
            }
            for (String newLibPath : newLibPaths) {//add new
                nativeLibDirs.add(new File(newLibPath));
                Logger.i("Pdd.PddSoUtil", "installLibPath(%s): %s", tag, newLibPath);
            }
            // Exceeding 8 only records an error. The list is still written in full, and no earlier
            // library-directory entries are re-added.
            if (nativeLibDirs.size() > 8) {
                errMsg = "too many dependencies(" + tag + "):" + nativeLibDirs;
                Logger.e("Pdd.PddSoUtil", "installLibPath err:%s", errMsg);
            }
            for (File addedLibDir : addedLibDirs) {
                if (nativeLibDirs.size() >= 8) {
                    break;
                }
                nativeLibDirs.add(addedLibDir);
                Logger.i("Pdd.PddSoUtil", "installLibPath(%s): %s", tag, addedLibDir);
            }
            // A new array replaces the field, so any failure before this line leaves the loader
            // unchanged.
            nativeLibraryDirField.set(dexPathList, nativeLibDirs.toArray(new File[0]));
        } catch (Throwable th) {
            Logger.e("Pdd.PddSoUtil", "installLibPath(%s) th:" + th, tag);
            // Any throwable is turned into a message that also carries the earlier errMsg, which
            // may be null.
            return "installLibPath err:" + errMsg + ", " + th;
        }
        return errMsg;
    }
}
