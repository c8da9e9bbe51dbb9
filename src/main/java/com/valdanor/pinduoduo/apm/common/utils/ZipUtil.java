/*
 * Packs a set of files into one zip archive under a target directory. The archive is first written
 * to a ".temp" sibling and, only after every entry is written, replaces any existing destination
 * by rename, so a failed run leaves no partial archive at the final path. Source files are
 * optionally deleted, and only after the rename succeeds. Failures are logged and reported as a
 * null return.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.Log2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩文件工具类
 */
public class ZipUtil {

    /**
     * 压缩文件集合
     *
     * @param sourceFiles     要压缩的文件集合
     * @param targetDir       zip包保存路径
     * @param zipPath         zip包路径
     * @param isDeleteOri     是否删除要压缩的文件
     * @return 生成的zip包，若生成失败返回null
     */
    public static File zipFiles(File[] sourceFiles, File targetDir, String zipPath, boolean isDeleteOri) {
        try {
            if (sourceFiles == null || sourceFiles.length == 0 || targetDir == null || TextUtils.isEmpty(zipPath)) {
                Log2.verbose("Papm.ZipUtil", "do zip file argument invalid.");
                return null;
            }

            long totalLength = 0;
            // The temp file sits in the same directory as the destination, so the later renameTo
            // stays within one directory.
            File tmpFile = new File(targetDir, zipPath + ".temp");
            File destFile = new File(targetDir, zipPath);

            // zipPath may contain subdirectories; a missing parent is created, and a null parent
            // or failed mkdirs returns null.
            File file = destFile.getParentFile();

            if (file == null || (!file.exists() && !file.mkdirs())) {
                Log2.verbose("Papm.ZipUtil", "zip target dir error: " + destFile.getName());
                return null;
            }

            long startTime = System.currentTimeMillis();
            ZipOutputStream out = null;
            try {
                out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile)));

                // 开始压缩
                for (File srcFile : sourceFiles) {
                    // Null or missing sources are skipped, and totalLength counts only packed
                    // files, for the size ratio in the log.
                    if (srcFile == null || !srcFile.exists())
                        continue;
                    totalLength += srcFile.length();

                    // Entries carry only the file name, so two sources with the same name in
                    // different folders make putNextEntry throw a ZipException and the whole
                    // archive is abandoned.
                    ZipEntry zipEntry = new ZipEntry(srcFile.getName());
                    out.putNextEntry(zipEntry);
                    FileUtils.copyFileToStream(srcFile, out);
                    out.closeEntry();
                }
                out.close();

            } catch (Throwable e) {
                // Deleting the temp file on any failure is what the existence check below relies
                // on to return null.
                FileUtils.deleteFile(tmpFile);
                Log2.error("Papm.ZipUtil", "doZipFile error: ", e);
            } finally {
                FileUtils.closeQuietly(out);
            }

            // 压缩失败，返回
            if (!tmpFile.exists()) {
                Log2.verbose("Papm.ZipUtil", "do zip failed.");
                return null;
            }

            // The old target is removed first because renameTo may fail when the destination
            // exists; a failed rename returns null before any source is deleted.
            FileUtils.deleteFile(destFile);
            if (!tmpFile.renameTo(destFile)) {
                Log2.verbose("Papm.ZipUtil", "rename zip failed: " + destFile.getName());
                return null;
            }

            // 是否删除原文件
            if (isDeleteOri) {
                for (File file2 : sourceFiles) {
                    FileUtils.deleteFile(file2);
                }
            }

            long totalTime = System.currentTimeMillis() - startTime;

            long fileLength = destFile.length();

            Log2.debug("Papm.ZipUtil", "do zip file use total time:"
                    + totalTime + " result: "
                    + destFile.getName()
                    + " size:"
                    + fileLength
                    + "/" + totalLength);

            return destFile;

        } catch (Exception e) {
            Log2.error("Papm.ZipUtil", "doZipFile error: ", e);
        }
        return null;
    }

}
