/*
 * Manages patch files under the app's files directory. efix_download holds one
 * iv_<build>_epv_<epv> folder per patch, plus available_* and finish_install_* marker entries;
 * efix holds the watchdog and lock files; efix_black holds the blacklist. installPatch unzips an
 * archive, checks it against md5_config.txt and requires an efix.jar. updateAvailable then turns
 * the patch's version_file.txt into an available folder of empty marker files. clearVersionRecord
 * and disablePatch remove those markers, and disablePatch also blacklists the epv.
 */
package com.android.efix.storage;

import android.content.Context;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.android.efix.EfixIoUtils;
import com.android.efix.EfixLogger;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StorageHelper {

    final Context context;

    public StorageHelper(Context context) {
        this.context = context;
    }

    /**
     * Streams each entry into targetDir and creates the parent folders of every file, because a
     * zip can hold file entries without matching directory entries. At the first name containing
     * "../" the method returns without an exception and keeps the entries already written, and
     * installPatch goes on to checkMd5.
     */
    private void unzip(File patchFile, File targetDir) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(patchFile));
        try {
            ZipEntry zipEntry = zipInputStream.getNextEntry();

            while (zipEntry != null) {
                final String entryName = zipEntry.getName();
                EfixLogger.infoFormat("EfixStorageHelper", "unzip entryName: %s.", entryName);

                // prevent path traversal vulnerability
                if (entryName.contains("../")) {
                    EfixLogger.info("EfixStorageHelper", "detect illegal entry name");
                    zipInputStream.close();
                    return;
                }

                if (!zipEntry.isDirectory()) {
                    File innerFile = new File(targetDir, entryName);
                    ensureDir(innerFile.getParentFile());
                    BufferedOutputStream bufferedOutputStream =
                            new BufferedOutputStream(new FileOutputStream(innerFile));
                    try {
                        byte[] buffer = new byte[1024];
                        int len;

                        while ((len = zipInputStream.read(buffer)) != -1) {
                            bufferedOutputStream.write(buffer, 0, len);
                        }
                    } finally {
                        bufferedOutputStream.close();
                    }
                } else {
                    File innerDir = new File(targetDir, entryName);
                    ensureDir(innerDir);
                }

                zipInputStream.closeEntry();
                zipEntry = zipInputStream.getNextEntry();
            }

            zipInputStream.close();
        } finally {
            EfixIoUtils.closeQuietly(zipInputStream);
        }
    }

    /**
     * Creates missing ancestors first through recursion, then this directory with mkdir; a null
     * parent at the top of the path ends the recursion, and failures are ignored.
     */
    private static void ensureDir(File dir) {
        if (dir != null && !dir.exists()) {
            ensureDir(dir.getParentFile());
            dir.mkdir();
        }
    }

    /**
     * Returns true when the path already exists or was just created; it returns false only if
     * createNewFile returns false or throws IOException.
     */
    public static boolean createFile(File file) {
        if (!file.exists()) {
            try {
                boolean result = file.createNewFile();
                EfixLogger.infoFormat("EfixStorageHelper", "createNewFile %s, %s.", file.getName(),
                        result);
                return result;
            } catch (IOException e) {
                EfixLogger.error("EfixStorageHelper", "createNewFile fail");
                return false;
            }
        } else {
            EfixLogger.infoFormat("EfixStorageHelper", "%s file exist.", file.getName());
            return true;
        }
    }

    /**
     * A missing dir is created with all its parents and the result of mkdirs is returned; an
     * existing one returns true and is emptied first when needClear is set.
     */
    public static boolean createDir(File dir, boolean needClear) {
        if (!dir.exists()) {
            boolean result = dir.mkdirs();
            EfixLogger.infoFormat("EfixStorageHelper", "createNewDir %s, %s.", dir.getName(),
                    result);
            return result;
        } else {
            EfixLogger.infoFormat("EfixStorageHelper", "%s dir exist.", dir.getName());
            if (needClear) {
                clearDir(dir);
            }
            return true;
        }
    }

    /**
     * Empties dir depth-first but keeps dir itself; a file, or a path that does not exist
     * (listFiles gives null), is left as it is.
     */
    public static void clearDir(File dir) {
        if (dir.isFile()) {
            return;
        }

        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    clearDir(file);
                    file.delete();
                } else {
                    file.delete();
                }
            }
        }
    }

    public static boolean deleteFile(File file) {
        boolean result = file.delete();
        EfixLogger.infoFormat("EfixStorageHelper", "delete %s, %s.", file.getAbsolutePath(), result);
        return result;
    }

    /**
     * A blacklisted epv is stored only as an empty file named after it: epv 42 becomes
     * files/efix_black/42, which is the file isBlacklisted looks for.
     */
    public void addToBlacklist(long epv) {
        File blackDir = getFilesSubDir("efix_black");
        File blackEpvFile = new File(blackDir, String.valueOf(epv));
        createFile(blackEpvFile);
    }

    /**
     * Resolves to efix_download/iv_<buildTimestamp>_epv_<epv>/efix.jar, the folder name
     * getPatchDirName gives for buildTimestamp; this method does not create that folder.
     */
    public File getJarFile(long epv) {
        return new File(getDownloadDir(),
                String.format("iv_%s_epv_%s/%s", AppBuildConfig.buildTimestamp, epv,
                        "efix.jar"));
    }

    public File getResFile(long epv) {
        return new File(getDownloadDir(),
                String.format("iv_%s_epv_%s/%s", AppBuildConfig.buildTimestamp, epv,
                        "res.apk"));
    }

    /**
     * Each md5_config.txt line must have the form name##md5 for a file directly inside dir. A
     * malformed line, a named file that is missing or cannot be opened, or a digest mismatch fails
     * the check. Files the config does not name are not checked, and because listFiles is not
     * recursive, names that contain folder parts never match.
     */
    public boolean checkMd5(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            EfixLogger.info("EfixStorageHelper", "empty dir");
            return false;
        }

        File configFile = null;
        for (File file : files) {
            if (TextUtils.equals(file.getName(), "md5_config.txt")) {
                configFile = file;
                break;
            }
        }

        if (configFile == null) {
            EfixLogger.info("EfixStorageHelper", "not found md5 config");
            return false;
        }

        String[] md5Config = EfixIoUtils.readLines(configFile);
        if (md5Config == null || md5Config.length == 0) {
            EfixLogger.info("EfixStorageHelper", "md5 null or empty");
            return false;
        }

        for (String line : md5Config) {
            EfixLogger.infoFormat("EfixStorageHelper", "checkMd5 line %s.", line);
            // A blank line gives one part and "a##b##c" gives three, so either one fails the whole
            // check.
            String[] lineSplit = line.split("##");
            if (lineSplit.length != 2) {
                return false;
            }

            String name = lineSplit[0];
            String originMd5 = lineSplit[1];

            boolean find = false;
            for (File file : files) {
                if (TextUtils.equals(file.getName(), name)) {
                    FileInputStream inputStream;
                    try {
                        inputStream = new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        return false;
                    }

                    try {
                        String md5 = MD5Utils.digest(inputStream);
                        EfixLogger.infoFormat("EfixStorageHelper", "checkMd5 checkMd5 %s.", md5);
                        find = true;
                        if (!TextUtils.equals(originMd5, md5)) {
                            return false;
                        }
                    } finally {
                        EfixIoUtils.closeQuietly(inputStream);
                    }

                    break;
                }
            }

            if (!find) {
                return false;
            }
        }

        return true;
    }

    /**
     * Leaves watchdog_main holding one empty file named "0" once the other entries have been
     * removed.
     */
    public void resetWatchdog() {
        File watchdogDir = getEfixSubDir("watchdog_main");
        clearDir(watchdogDir);
        File targetFile = new File(watchdogDir, "0");
        createFile(targetFile);
    }

    /**
     * Returns "no_source_file", "unzip_fail", "check_md5_fail", "no_jar" or "suc", tested in that
     * order. fileName is the folder under efix_download; it is recreated empty before extraction,
     * so leftovers from an earlier attempt cannot satisfy the MD5 or jar checks.
     */
    public String installPatch(String targetProcess, String source, String fileName) {

        File patchFile = new File(source);
        if (!patchFile.exists()) {
            return "no_source_file";
        }

        File downloadDir = getDownloadDir();
        File targetDir = new File(downloadDir, fileName);
        createDir(targetDir, true);

        EfixLogger.infoFormat("EfixStorageHelper", "installPatch begin unzip %s, %s.", source, targetDir.getAbsolutePath());

        if (source.contains("../")) {
            EfixLogger.info("EfixStorageHelper", "detect illegal path");
            return "unzip_fail";
        }

        try {
            unzip(patchFile, targetDir);
        } catch (Exception e) {
            EfixLogger.errorWithThrowable("EfixStorageHelper", "unzip exception", e);
            return "unzip_fail";
        }

        if (!checkMd5(targetDir)) {
            return "check_md5_fail";
        }

        // The filter matches only the exact top-level name efix.jar, so the count is 0 or 1, and
        // "no_jar" means the jar is absent.
        File[] jarFiles = targetDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                EfixLogger.infoFormat("EfixStorageHelper", "accept: %s.", pathname.getName());
                return TextUtils.equals(pathname.getName(), "efix.jar");
            }
        });

        if (jarFiles == null || jarFiles.length != 1) {
            return "no_jar";
        }

        return "suc";
    }

    public File getDownloadDir() {
        File globalDir = getFilesSubDir("efix_download");
        return globalDir;
    }

    public File getEfixSubDir(String name) {
        File efixDir = new File(getFilesSubDir("efix"), name);
        if (!efixDir.exists()) {
            efixDir.mkdir();
        }
        return efixDir;
    }

    public File getEfixDir() {
        return getFilesSubDir("efix");
    }

    /**
     * Creates one level under context.getFilesDir(). The result of mkdir is not checked, so a
     * caller may receive a path that does not exist.
     */
    public File getFilesSubDir(String name) {
        File dir = new File(context.getFilesDir(), name);
        if (!dir.exists()) {
            dir.mkdir();
        }

        return dir;
    }

    /**
     * Example: iv 3 and epv 7 give "iv_3_epv_7"; getJarFile and getResFile use the same folder
     * name when iv equals buildTimestamp.
     */
    public String getPatchDirName(long iv, long epv) {
        return String.format("iv_%s_epv_%s", iv, epv);
    }

    /**
     * Only the folder's existence is tested, so an empty available folder still counts; during the
     * gap between delete and rename in updateAvailable, it reads as absent.
     */
    public boolean hasAvailable() {
        File availableDir = getAvailableDir();
        return availableDir.exists();
    }

    /**
     * The contents are removed first, because File.delete fails on a directory that is not empty.
     */
    public void clearAvailable() {
        File availableDir = getAvailableDir();
        clearDir(availableDir);
        deleteFile(availableDir);
    }

    public void clearSubAvailable() {
        File availableDir = getSubAvailableDir();
        clearDir(availableDir);
        deleteFile(availableDir);
    }

    /**
     * Removes the available_specify_ folders of every process and every build timestamp, not only
     * those of the current build.
     */
    public void clearSpecifyAvailable() {
        File globalDir = getDownloadDir();
        File[] availableList = globalDir.listFiles();
        if (availableList == null) {
            return;
        }

        for (File dir : availableList) {
            if (dir.getName().startsWith("available_specify_")) {
                clearDir(dir);
                deleteFile(dir);
            }
        }
    }

    public boolean prepareAvailable() {
        File availableDir = getAvailableDir();
        boolean result = createDir(availableDir, true);
        return result;
    }

    public boolean prepareSubAvailable() {
        File availableDir = getSubAvailableDir();
        boolean result = createDir(availableDir, true);
        return result;
    }

    /**
     * Example: with buildTimestamp 123 the folder is efix_download/available_123; the sub and
     * specify variants put available_sub_p_ or available_specify_<process>_ before the timestamp.
     */
    public File getAvailableDir() {
        File globalDir = getDownloadDir();
        return new File(globalDir,
                "available_" + AppBuildConfig.buildTimestamp);
    }

    public File getSubAvailableDir() {
        File globalDir = getDownloadDir();
        return new File(globalDir,
                "available_sub_p_" + AppBuildConfig.buildTimestamp);
    }

    public File getSpecifyAvailableDir(String process) {
        File globalDir = getDownloadDir();
        return new File(globalDir,
                String.format("%s%s_%s", "available_specify_", process,
                        AppBuildConfig.buildTimestamp));
    }

    /**
     * Builds the new marker set in a tmp_avail_<millis> folder, with one empty file per line of
     * the patch's version_file.txt. It then deletes availadleDir and renames the temporary folder
     * into its place, so old and new markers are never mixed. Returns false if the temporary
     * folder cannot be made, the version file gives no lines array, or the rename fails.
     */
    public boolean updateAvailable(long epv, File availadleDir) {
        final File tmpAvailableDir = new File(getDownloadDir(),
                "tmp_avail_" + System.currentTimeMillis());

        boolean result = tmpAvailableDir.mkdirs();
        if (!result) {
            EfixLogger.error("EfixStorageHelper", "tmpDir.mkdirs fail");
            return false;
        }

        File versionFile = new File(getDownloadDir(),
                String.format("iv_%s_epv_%s/%s", AppBuildConfig.buildTimestamp, epv,
                        "version_file.txt"));

        String[] lines = EfixIoUtils.readLines(versionFile);
        if (lines == null) {
            EfixLogger.error("EfixStorageHelper", "line null");
            return false;
        }

        for (String line : lines) {
            EfixLogger.infoFormat("EfixStorageHelper", "version and methodIds: %s.", line);
            createFile(new File(tmpAvailableDir, line));
        }

        if(availadleDir.exists()) {
            clearDir(availadleDir);
            availadleDir.delete();
        }

        result = tmpAvailableDir.renameTo(availadleDir);
        if (!result) {
            EfixLogger.error("EfixStorageHelper", "renameTo fail");
        }

        return result;
    }

    /**
     * Removes the install-finished markers and every available folder: the main one, the
     * sub-process one and all specify variants.
     */
    public void clearVersionRecord() {
        Logger.i("EfixStorageHelper", "clearVersionRecord in");
        clearInstallFinish();
        clearAvailable();
        clearSubAvailable();
        clearSpecifyAvailable();
    }

    /**
     * Deletes each top-level efix_download entry whose name starts with finish_install_, whatever
     * its build timestamp.
     */
    public void clearInstallFinish() {
        File globalDir = getDownloadDir();
        File[] availableList = globalDir.listFiles();
        if (availableList == null) {
            return;
        }

        for (File dir : availableList) {
            if (dir.getName().startsWith("finish_install_")) {
                deleteFile(dir);
            }
        }
    }

    /**
     * Makes sure the efix/install_lock file exists before returning it; if creation fails,
     * createFile only logs the failure.
     */
    public File getInstallLock() {
        File file = new File(getEfixDir(), "install_lock");
        createFile(file);

        return file;
    }

    /**
     * The records are cleared before the epv is blacklisted, so the rejected patch is no longer
     * listed in any available folder.
     */
    public void disablePatch(long epv) {
        EfixLogger.infoFormat("EfixStorageHelper", "disable patch %s.", epv);
        clearVersionRecord();
        addToBlacklist(epv);
    }

    public boolean isBlacklisted(long epv) {
        File blackFile = new File(getFilesSubDir("efix_black"),
                String.valueOf(epv));
        boolean flag = blackFile.exists();
        return flag;
    }
}
