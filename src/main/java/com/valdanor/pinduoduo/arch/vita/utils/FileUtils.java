/*
 * Moves, copies and measures component files. moveFile first tries a rename. For a file it then
 * tries Files.move on API 26 and above, and finally a byte copy through copyFile. A directory is
 * renamed whole when the target is absent; otherwise it is merged entry by entry through
 * recursion, with failure messages gathered into one MessageResult. copyFileList copies relative
 * paths between two roots, copyAssetsRecursively copies from app assets, and getFileSize sums
 * lengths recursively.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.os.Build;

import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;
import xmg.mobilebase.util.bytes.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class FileUtils {
    /**
     * A missing source fails at once. The target's parent directory is created first so that the
     * rename or copy has somewhere to land.
     */
    public static MessageResult moveFile(String oldPath, String compDir) {
        File oldFile = new File(oldPath);
        File compFile = new File(compDir);
        if (!NullSafeOps.safeFileExists(oldFile)) {
            Logger.i("Vita.FileUtils", "oldFile not exists, oldFile is %s", oldFile.getAbsolutePath());
            return MessageResult.of(false, "oldFile not exist");
        }

        if (compFile.getParentFile() != null && !NullSafeOps.safeFileExists(compFile.getParentFile())) {
            compFile.getParentFile().mkdirs();
        }

        if (oldFile.isFile()) {
            // 直接移动文件
            if (oldFile.renameTo(compFile)) {
                return MessageResult.of(true, "");
            }

            // Starts as success. The Files.move path then sets it from the returned path, and the
            // copy path replaces it with the copy result.
            MessageResult messageResult = MessageResult.of(true, "");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // REPLACE_EXISTING lets an existing target be overwritten. Success requires
                    // the returned path to equal the target path.
                    Path result = Files.move(oldFile.toPath(), compFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    messageResult.success = compFile.toPath().equals(result);
                    Logger.i("Vita.FileUtils", "move files result %s, oldPath is %s, compDir is %s",
                            messageResult.success,
                            oldPath,
                            compDir);
                } catch (Exception e) {
                    Logger.e("Vita.FileUtils", "Files move error", e);
                    messageResult.appendMessage("Files.move error: " + NullSafeOps.safeExceptionMessage(e));
                    // The copy fallback leaves oldFile in place. Both the move error and the copy
                    // message are kept in the result.
                    MessageResult copyResult = copyFile(oldFile, compFile);
                    messageResult.success = copyResult.success;
                    messageResult.appendMessage(copyResult.message);
                    Logger.i("Vita.FileUtils", "file.move fail, try copy file result: %s, oldPath is %s, ",
                            messageResult.success,
                            oldPath);
                }
            } else {
                // Below API 26 java.nio.file is unavailable, so the code goes straight to a byte
                // copy.
                messageResult = copyFile(oldFile, compFile);
                Logger.i("Vita.FileUtils", "rename file fail, try copy file result: %s", messageResult.success);
            }

            Logger.i("Vita.FileUtils", "rename file result: %s, oldPath is %s, compDir is %s", messageResult.success,
                    oldPath,
                    compDir);
            return messageResult;
        } else if (oldFile.isDirectory()) {
            // 移动整个目录
            if (!NullSafeOps.safeFileExists(compFile)) {
                // comp path不存在
                boolean succ = oldFile.renameTo(compFile);
                Logger.i("Vita.FileUtils", "rename dir result: %s, oldPath is %s, compDir is %s", succ, oldPath,
                        compDir);
                return MessageResult.of(succ, "renameTo failed");
            }

            // A plain file at the target blocks merging, so it is deleted first. If the delete
            // fails, the move stops.
            if (compFile.isFile()) {
                boolean delete = Storage.delete(compFile, "BS");
                Logger.i("Vita.FileUtils", "oldFile is dir but new file is file, delete file: %s", delete);
                if (!delete) {
                    return MessageResult.of(false, "delete file failed");
                }
            }

            Logger.i("Vita.FileUtils", "compFile exist %s", compFile.getAbsolutePath());
            // 遍历旧组件目录，并移动每一个旧文件到目的目录
            File[] files = oldFile.listFiles();
            // A null or empty listing fails with "files is empty". An empty source directory with
            // an existing target therefore reports failure.
            if (files != null && files.length > 0) {
                // 开始移动文件
                MessageResult allSuccess = MessageResult.of(true, "");
                // Each child is moved recursively under the same name in compDir, and a failure
                // does not stop the loop. If two of five children fail, success is false and both
                // messages are appended. The emptied source directory itself is left in place.
                for (File file : files) {
                    // 基于老组件目录，构造新目录
                    MessageResult singleResult = moveFile(oldPath + File.separator + file.getName(), compDir + File.separator + file.getName());
                    if (!singleResult.success) {
                        allSuccess.success = false;
                        Logger.e("Vita.FileUtils", "rename fail, file is %s", file.getAbsolutePath());
                        allSuccess.appendMessage(singleResult.message);
                    }
                }
                return allSuccess;
            }
            Logger.e("Vita.FileUtils", "files is empty");
            return MessageResult.of(false, "files is empty");
        }
        // Reached when the path exists but is neither a regular file nor a directory.
        Logger.e("Vita.FileUtils", "oldFile not file or dir, oldFile is %s", oldFile.getName());
        return MessageResult.of(false, "oldFile not file or dir");
    }


    /**
     * Copies each relative path from oldPath to the same relative path under targetPath. A null or
     * empty list returns false. The first failure returns false, and files copied before it stay.
     * For example, "a/b/c.txt" splits into parent "a/b" and name "c.txt", and targetPath/a/b is
     * created if missing.
     */
    public static boolean copyFileList(List<String> fileList, String oldPath, String targetPath) {
        if (fileList == null || fileList.isEmpty()) {
            return false;
        }
        for (String file : fileList) {
            String parentPath = "";
            String sonPath = "";
            int lastIndex;
            // 将该文件的父文件路径与子文件名字拆分
            if ((lastIndex = NullSafeOps.safeStringLastIndexOfChar(file, '/')) >= 0) {
                // The parent is everything before the last '/', without the slash itself.
                parentPath = SafeOperations.safeSubstringRange(file, 0, lastIndex);
                sonPath = SafeOperations.safeSubstring(file, lastIndex + 1);
            } else {
                sonPath = file;
            }

            File oldFile = new File(oldPath, file);
            File targetFile;
            // 如果有父文件路径
            if (!EmptyCheckUtils.isEmpty(parentPath)) {
                // 创建新的父文件夹，命名：targetPath + parentPath
                File targetParentPathFile = new File(targetPath, parentPath);
                // 如果父文件夹不存在，创建
                if (!NullSafeOps.safeFileExists(targetParentPathFile)) {
                    // If the directory cannot be created, the whole list is abandoned.
                    if (!targetParentPathFile.mkdirs()) {
                        Logger.i("Vita.FileUtils", "can not create dir, parentPath: %s, sonPath: %s", targetPath,
                                parentPath);
                        return false;
                    }
                }
                // 新的子文件路径
                targetFile = new File(targetParentPathFile, sonPath);
            } else {
                // 没有父文件类型，直接就是targetPath + sonPath
                targetFile = new File(targetPath, file);
            }
            MessageResult messageResult = copyFile(oldFile, targetFile);
            if (!messageResult.success) {
                Logger.e("Vita.FileUtils", "isCopyFailed, oldFile %s, newFile %s", oldFile, targetFile);
                return false;
            }
        }
        return true;
    }

    // copy单个文件
    public static MessageResult copyFile(File oldFile, File compFile) {
        // Only regular files are copied. FileOutputStream truncates an existing target, the source
        // is never removed, and both streams are closed in finally on every path.
        if (!oldFile.isFile()) {
            return MessageResult.of(false, "oldFile is not file");
        }

        if (compFile.getParentFile() != null && !NullSafeOps.safeFileExists(compFile.getParentFile())) {
            compFile.getParentFile().mkdirs();
        }

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = new FileInputStream(oldFile);
            fileOutputStream = new FileOutputStream(compFile);
            // Copies in 1024-byte chunks until read returns -1, writing only the len bytes
            // actually read.
            byte[] b = new byte[1024];
            int len;
            while ((len = inputStream.read(b)) != -1) {
                fileOutputStream.write(b, 0, len);
            }
            fileOutputStream.flush();
        } catch (Exception e) {
            Logger.e("Vita.FileUtils", "copy file fail when copy folder", e);
            // The failure message is the exception's message. A partly written target is not
            // removed.
            return MessageResult.of(false, NullSafeOps.safeExceptionMessage(e));
        } finally {
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(fileOutputStream);
        }
        return MessageResult.of(true, "");
    }

    /**
     * A path whose asset listing is null or empty is opened as a single asset and written to
     * targetPath. Otherwise each child is copied recursively. IOException propagates to the
     * caller.
     */
    public static void copyAssetsRecursively(String sourcePath, String targetPath) throws IOException {
        String[] fileList = VitaContext.getApplicationContext2().getAssets().list(sourcePath);
        if (fileList == null || fileList.length <= 0) {
            // copy单个文件
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                File file = new File(targetPath);
                // 　如果文件的父目录不存在，新建一个
                File parentFile = file.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    file.getParentFile().mkdirs();
                }

                inputStream = VitaContext.getApplicationContext2().getAssets().open(sourcePath);
                fileOutputStream = new FileOutputStream(targetPath);
                byte[] b = new byte[1024];
                int len;
                while ((len = inputStream.read(b)) != -1) {
                    fileOutputStream.write(b, 0, len);
                }
                fileOutputStream.flush();
            } finally {
                StreamUtils.closeQuietly(inputStream);
                StreamUtils.closeQuietly(fileOutputStream);
            }
        } else {
            // 遍历目录
            for (String fileName : fileList) {
                String newSourcePath;
                // At the asset root (null, "" or the separator) the child name is used alone, so
                // asset paths never start with a separator. "web" plus "index.html" gives
                // "web/index.html".
                if (sourcePath == null || "".equals(sourcePath) || File.separator.equals(sourcePath)) {
                    newSourcePath = fileName;
                } else {
                    if (sourcePath.endsWith(File.separator)) {
                        newSourcePath = sourcePath + fileName;
                    } else {
                        newSourcePath = sourcePath + File.separator + fileName;
                    }
                }
                copyAssetsRecursively(newSourcePath, targetPath + File.separator + fileName);
            }
        }
    }

    /**
     * Returns 0 for a missing path. A directory's size is the recursive sum of its entries'
     * lengths.
     */
    public static long getFileSize(File file) {
        if (!NullSafeOps.safeFileExists(file)) {
            return 0;
        } else {
            return file.isDirectory() ? getDirSize(file) : file.length();
        }
    }

    private static long getDirSize(File dirFile) {
        File[] children = dirFile.listFiles();
        // An unlistable directory counts as 0.
        if(children == null){
            return  0;
        }
        long size = 0;
        for (File child : children) {
            size += getEntrySize(child);
            // A negative sum means the long total wrapped around. Summing stops and that negative
            // value is returned.
            if (size < 0) {
                break;
            }
        }

        return size;
    }

    private static long getEntrySize(File file) {
        return file.isDirectory() ? getDirSize(file) : file.length();
    }
}
