/*
 * Copies a native library for the device ABI out of the installed APK, and hashes an already
 * extracted copy found in the application class loader's native library directories. getLibDirs
 * reads those directories by reflection, choosing a reader by API level, and findSoMd5 walks its
 * result. copyLibFromApk streams the zip entry to disk through writeStream. getLibDirs lets
 * reflection errors reach its caller; the other methods log and swallow exceptions.
 */
package com.valdanor.pinduoduo.so_loader.so;

import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.util.DeviceUtils;
import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.so_loader.SoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class BuildInSoFileUtils {
    /**
     * Copies lib<soName>.so for the device ABI from the APK to destPath and returns true only when
     * the entry exists and the whole stream was written. For example, soName "exp" on a 64-bit
     * device looks up "lib/arm64-v8a/libexp.so". destDir is created when absent, but nothing
     * checks that destPath lies inside it. A missing entry, an unopenable APK or a write error all
     * give false.
     */
    static boolean copyLibFromApk(String soName, String destDir, String destPath) {
        String soDirName = "arm64-v8a";
        boolean success = false;
        String libName = "lib" + soName + ".so";
        File destFile = new File(destDir);
        if (!NullSafeOps.safeFileExists(destFile))
            destFile.mkdirs();
        if (!DeviceUtils.is64Bit()) {
            soDirName = "armeabi-v7a";
        }
        ZipFile zipFile = null;
        try {
            // The installed APK is read as a zip archive, and its native libraries sit under
            // lib/<abi>/.
            zipFile = new ZipFile(NewBaseApplication.getApplication().getPackageResourcePath());
            ZipEntry soEntry = zipFile.getEntry("lib/" + soDirName + "/" + libName);
            if (soEntry != null) {
                success = writeStream(zipFile.getInputStream(soEntry), destPath, true);
                Logger.i("BuildInSoFileUtils", "copySuccess:" + libName + "," + success);
            }
        } catch (Exception e) {
            Logger.e("BuildInSoFileUtils", "copySoFileFromApk", e);
        } finally {
            // A close error is ignored, so it cannot change the result already decided.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }
        return success;
    }

    /**
     * Only logs whether the file was created; exceptions are logged and swallowed, so the caller
     * gets no outcome.
     */
    static void createFile(File target) {
        try {
            Logger.i("BuildInSoFileUtils", "createNewFile:%s, path:%s", target.createNewFile(), target.getAbsolutePath());
        } catch (Exception e) {
            Logger.e("BuildInSoFileUtils", "createNewFile err", e);
        }
    }

    /**
     * Returns the result of File.renameTo, or false if it throws, and logs both absolute paths.
     */
    static boolean renameFile(File odex, File target) {
        try {
            boolean success = odex.renameTo(target);
            Logger.i("BuildInSoFileUtils", "renameTo: succ:%s, src:%s, dest:%s", success, odex.getAbsolutePath(), target.getAbsolutePath());
            return success;
        } catch (Exception e) {
            Logger.e("BuildInSoFileUtils", "renameTo err", e);
        }
        return false;
    }

    /**
     * Returns the MD5 of the first lib<soName>.so found in the native library directories, in list
     * order, or null when none exists or anything throws. Directories whose path contains "kenit"
     * or the loader's own so directory path are skipped, as are paths that are not readable
     * directories.
     */
    static String findSoMd5(String soName) {
        String libName = "lib" + soName + ".so";
        String privateDir = PddSoLoader.getSoDirPath();
        List<String> libDirs = null;
        try {
            // A failure to read the directories is logged and leaves libDirs null, which leads to
            // a null result.
            try {
                libDirs = getLibDirs();
            } catch (Throwable e) {
                Logger.e("BuildInSoFileUtils", "getSoFileMd5FromApp", e);
            }
            if (libDirs != null) {
                for (String libDir : libDirs) {
                    if (TextUtils.isEmpty(libDir) || libDir.contains("kenit")) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(privateDir) && libDir.contains(privateDir)) {
                        continue;
                    }
                    File dirFile = new File(libDir);
                    if (!dirFile.isDirectory() || !dirFile.canRead()) {
                        continue;
                    }
                    File soFile = new File(dirFile, libName);
                    if (soFile.exists()) {
                        return SoUtil.getFileMd5(soFile.getAbsolutePath());
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the class loader's native library directories as absolute paths, or null without a
     * class loader. Above API 25, or on a 25 preview, the List reader is used. On 23 to 25 the
     * List reader is tried before the array reader. On 14 to 22 the array reader is used, and
     * below 14 libraryPathElements is read.
     */
    static List<String> getLibDirs() throws IllegalAccessException, NoSuchFieldException {
        ClassLoader classLoader = NewBaseApplication.getApplication().getClassLoader();
        if (classLoader == null) {
            return null;
        }
        // preview builds reporting API 25 already use the List-based field
        List<String> libDirs = null;
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 && Build.VERSION.PREVIEW_SDK_INT != 0) || Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            libDirs = PathListReaderV23.readNativeDirsV23(classLoader);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // A field holding the array form makes the List cast throw, which sends control to
                // the array reader.
                libDirs = PathListReaderV23.readNativeDirsV23(classLoader);
            } catch (Throwable e) {
                libDirs = PathListReader.readNativeDirs(classLoader);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                libDirs = PathListReader.readNativeDirs(classLoader);
            } else {
                libDirs = ElementsPathReader.readLibPathElements(classLoader);
            }
        }
        return libDirs;
    }

    /**
     * Copies ais to targetFile in 8 KB chunks. Returns true only if the copy and both explicit
     * closes finish without an exception. The input is closed only when autoClose is set. On
     * failure a partly written file may stay at targetFile.
     */
    private static boolean writeStream(InputStream ais, String targetFile, boolean autoClose) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(targetFile);
            int length = -1;
            byte[] buffer = new byte[8192];
            while ((length = ais.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
            if (autoClose) {
                ais.close();
            }
            fos.close();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (autoClose) {
                IoUtils.closeQuietly(ais);
            }
            IoUtils.closeQuietly(fos);
        }
    }


    /**
     * Casts libraryPathElements on the class loader straight to a list of path strings; getLibDirs
     * uses it only below API 14.
     */
    private static final class ElementsPathReader {
        @SuppressWarnings("unchecked")
        private static List<String> readLibPathElements(ClassLoader classLoader)
                throws IllegalAccessException, NoSuchFieldException {

            final Field libPathElements = SoUtil.findField(classLoader, "libraryPathElements");
            return (List<String>) libPathElements.get(classLoader);
        }
    }

    /**
     * Follows pathList to the File[] form of nativeLibraryDirectories and keeps the absolute paths
     * of non-null entries. A null array gives an empty list.
     */
    private static final class PathListReader {
        @SuppressWarnings("unchecked")
        private static List<String> readNativeDirs(ClassLoader classLoader)
                throws IllegalAccessException, NoSuchFieldException {

            final Field pathListField = SoUtil.findField(classLoader, "pathList");
            final Object dexPathList = pathListField.get(classLoader);
            final Field nativeLibraryDirsField = SoUtil.findField(dexPathList, "nativeLibraryDirectories");
            final File[] nativeDirs = (File[]) nativeLibraryDirsField.get(dexPathList);
            List<String> nativeDirsList = new ArrayList<>();
            if (nativeDirs != null) {
                for (File dir : nativeDirs) {
                    if (dir != null) {
                        nativeDirsList.add(dir.getAbsolutePath());
                    }
                }
            }
            return nativeDirsList;
        }
    }

    /**
     * Makes the same walk as PathListReader, for the List<File> form of nativeLibraryDirectories.
     */
    private static final class PathListReaderV23 {
        @SuppressWarnings("unchecked")
        private static List<String> readNativeDirsV23(ClassLoader classLoader)
                throws IllegalAccessException, NoSuchFieldException {

            final Field pathListField = SoUtil.findField(classLoader, "pathList");
            final Object dexPathList = pathListField.get(classLoader);
            final Field nativeLibraryDirsField = SoUtil.findField(dexPathList, "nativeLibraryDirectories");
            List<File> nativeDirs = (List<File>) nativeLibraryDirsField.get(dexPathList);
            List<String> nativeDirsList = new ArrayList<>();
            if (nativeDirs != null) {
                for (File dir : nativeDirs) {
                    if (dir != null) {
                        nativeDirsList.add(dir.getAbsolutePath());
                    }
                }
            }
            return nativeDirsList;
        }
    }
}
