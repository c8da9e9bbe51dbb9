/*
 * Static helpers for reading, writing, copying, hashing, listing and deleting files, and for
 * reading app assets as text. Most methods catch their own exceptions, log them through Log2 or
 * print a stack trace, and report failure as false, null, 0 or a partial result instead of
 * throwing. Streams are released through closeQuietly or try-with-resources. forEachLine feeds a
 * LineVisitor one line at a time, and FilteredLineVisitor passes each line its LineFilter accepts
 * to a LineConsumer. File deletions go through SensitiveApiGuard.deleteFile.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

/**
 *
 * <p>
 * 针对 {@link java.io.File} 进行了额外的功能增强
 * <p>
 *
 */
public class FileUtils {

    /**
     * Joins the papm directory with "common" and a trailing separator, so "/data/x/papm" gives
     * "/data/x/papm/common/". If PapmContext has no directory yet, it logs and returns the empty
     * string.
     */
    public static String getCommonPath() {
        String papmDir = PapmContext.getInstance().getPapmDir();
        String path = "";
        if (TextUtils.isEmpty(papmDir)) {
            Log2.verbose("Papm.Common.FileUtils", "please init papm!");
        } else {
            path = papmDir + File.separator + "common" + File.separator;
        }
        return path;
        
    }

    /**
     * 做文件的写操作
     *
     * @param bytes 写入文件的数据
     * @param destFile 写入的文件
     * @return 当写成功的时候返回 true，否则返回 false
     */
    public static boolean writeBytesToFile(byte[] bytes, File destFile) {
        // A null array or file fails before any disk access. A zero-length array is accepted and
        // leaves an empty file.
        if (bytes == null || destFile == null) {
            Log2.verbose("Papm", "writeBytesToFile bytes is empty or file is null.");
            return false;
        }
        FileOutputStream file = null;
        try {
            // The return values of mkdirs and createNewFile are not checked. If creation fails,
            // opening the stream below throws, and the catch turns that into false.
            if (!destFile.exists()) {
                File parentFile = destFile.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    parentFile.mkdirs();
                }

                destFile.createNewFile();
            }
            // Opening without append truncates existing content, so afterwards the file holds
            // exactly these bytes.
            file = new FileOutputStream(destFile);
            file.write(bytes, 0, bytes.length);
            file.flush();
        } catch (Throwable e) {
            Log2.warnWithCause("Papm", "writeBytesToFile fail", e);
            return false;
        } finally {
            // A failure while closing is only printed, and the method still returns true.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * 做文件写的操作
     *
     * @param str 写入文件的字符串
     * @param destFile 写入的文件
     * @return 有写成功的时候返回 true，否则返回 false
     */
    public static boolean writeStringToFile(String str, File destFile) {
        // An empty string is rejected, unlike an empty byte array in writeBytesToFile. getBytes
        // encodes with the platform default charset.
        if (TextUtils.isEmpty(str) || destFile == null) {
            Log2.verbose("Papm", "writeBytesToFile str is empty or file is null.");
            return false;
        }
        return writeBytesToFile(str.getBytes(), destFile);
    }

    /**
     * 做文件的读取操作
     */
    public static byte[] readBytesFromFile(File file) {
        // The array is sized from file.length() and filled by one read call. This sizing line runs
        // outside the try, while any exception from opening or reading makes the result null.
        byte[] contents = new byte[(int) file.length()];
        try (FileInputStream fis = new FileInputStream(file)) {
            fis.read(contents);
            // Closed automatically, even if read throws.
        } catch (Exception e) {
            contents = null;
            e.printStackTrace();
        }
        return contents;
    }

    /**
     * Lines are concatenated with no separator, so a file "a\nb\n" reads as "ab".
     */
    public static String readFileAsString(String filePath) {
        return readFileAsStringWithNewlines(filePath, false);
    }

    /**
     * 读取文件中的数据并以字符串的形式返回
     *
     * @param filePath 文件路径
     * @return 字符串的文件内容
     */
    public static String readFileAsStringWithNewlines(String filePath, boolean containsNewlines) {
        // readLine strips the terminators. With containsNewlines true, each line gets "\n", so
        // "a\r\nb" becomes "a\nb\n". Any exception, such as a missing file, logs and returns null.
        FileInputStream fis = null;
        BufferedReader reader = null;
        try {
            StringBuilder buffer = new StringBuilder();
            fis = new FileInputStream(filePath);
            reader = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
                if (containsNewlines) {
                    buffer.append("\n");
                }
            }
            return buffer.toString();
        } catch (Exception e) {
            Log2.error("Papm.Common.FileUtils", "readStringFromFile error", e);
        } finally {
            // Closing the reader also closes fis, and a second close of a FileInputStream does
            // nothing. fis is closed separately for the case where the reader was never built.
            closeQuietly(reader);
            closeQuietly(fis);
        }
        return null;
    }

    /**
     * Streams the file in 8 KB chunks into MD5 and renders the digest as lowercase hex. If
     * anything fails, a random 32-character UUID hex is returned instead, so two calls on a
     * missing file give different values.
     */
    public static String getFileMd5(File file) {
        String value;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    md.update(buffer, 0, len);
                }
                byte[] bytes = md.digest();
                BigInteger bi = new BigInteger(1, bytes);
                // BigInteger drops leading zero nibbles, so a digest starting 0x0f prints 31
                // digits. %32s pads it on the left with spaces, and replace turns them into zeros,
                // giving "0f..." at 32 characters.
                value = String.format("%32s", bi.toString(16)).replace(' ', '0');
            }
        } catch (Exception e) {
            // 文件找不到等特殊异常，直接生成随机值
            value = UUID.randomUUID().toString().replace("-", "");
        }
        return value;
    }


    /**
     * A null context or empty name returns null. Otherwise the asset's lines are joined without
     * separators. After an error, whatever was read so far is returned, possibly "".
     */
    public static String readAssetAsString(Context context, String fileName) {
        InputStream input = null;
        if (context != null && !TextUtils.isEmpty(fileName)) {
            StringBuilder ret = new StringBuilder();
            try {
                AssetManager am = context.getAssets();
                input = am.open(fileName);
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                String line;
                while ((line = reader.readLine()) != null) {
                    ret.append(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Only the asset stream is closed. The reader wraps it and holds no other
                // resource.
                closeQuietly(input);
            }
            return ret.toString();
        }
        return null;
    }

    /**
     * 列出给定目录下的所有文件，包括目录
     *
     * @param parentDir 父目录
     * @return 该目录下所有文件的路径
     */
    public static List<String> listFilesRecursive(File parentDir, int maxDepth) {
        // With maxDepth 1 on a directory holding a.txt and sub/, both paths are listed without
        // looking inside sub. With maxDepth 0, only parentDir's own path is listed. A directory
        // reached before the depth runs out is not itself listed, so an empty one adds nothing.
        List<String> files = new ArrayList<>();
        collectFiles(parentDir, files, maxDepth);
        return files;
    }

    /**
     * 删除该目录下的所有文件，包括该目录本身
     * <p>
     * 注意这个方法不会检测递归层数，极端情况下可能导致栈溢出
     *
     * @param dir 需要删除的目录
     */
    public static void deleteRecursively(File dir) {
        // listFiles returns null for a plain file or on an I/O error. Calling this on a file, or
        // on an unreadable directory, therefore deletes nothing.
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file == null) {
                continue;
            }
            // Subdirectories are emptied and removed first, so that each directory is empty by the
            // time it is deleted.
            if (file.isDirectory()) {
                deleteRecursively(file);
                continue;
            }
            SensitiveApiGuard.deleteFile(file);
        }
        // The directory itself is removed last, after its contents.
        SensitiveApiGuard.deleteFile(dir);
    }

    /**
     * Only an existing non-directory is deleted; directories need deleteRecursively. Exceptions
     * are logged with the file.
     */
    public static void deleteFile(File f) {
        try {
            if (f != null && !f.isDirectory() && f.exists()) {
                SensitiveApiGuard.deleteFile(f);
            }
        } catch (Exception e) {
            Log2.debugFormat("Papm.Common.FileUtils", "deleteFile error!", f);
        }
    }

    /**
     * 在两个文件直接拷贝数据
     *
     * @param originFile origin file
     * @param targetFile the target file
     * @return copied bytes
     */
    public static long copyFile(File originFile, File targetFile) {
        // Returns the number of bytes written. The result is 0 when the origin is missing or the
        // target directory cannot be made. After a mid-copy failure it is the partial count, which
        // callers can compare with originFile.length(). An existing target is overwritten.
        long copiedBytes = 0;
        try {
            if (!originFile.exists()) {
                Log2.verbose("Papm.Common.FileUtils", "copy file but origin not exist");
                return 0;
            }

            File parent = targetFile.getParentFile();
            // getParentFile is null for a bare relative name such as "out.bin", so such a target
            // is refused with 0.
            if (parent == null || (!parent.exists() && !parent.mkdirs())) {
                Log2.verbose("Papm.Common.FileUtils", "copy target dir invalid.");
                return 0;
            }

            FileInputStream fis = null;
            OutputStream fos = null;
            try {
                fis = new FileInputStream(originFile);
                fos = new FileOutputStream(targetFile);
                byte[] bytes = new byte[8192];
                int len;
                while ((len = fis.read(bytes)) > 0) {
                    fos.write(bytes, 0, len);
                    copiedBytes += len;
                }
                fos.flush();
            } catch (Throwable t) {
                Log2.warnWithCause("Papm.Common.FileUtils", "copy file fail.", t);
            } finally {
                closeQuietly(fis);
                closeQuietly(fos);
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.Common.FileUtils", "copyFile error.", e);
        }
        return copiedBytes;
    }

    /**
     * 将输入流安全地关闭
     */
    public static void closeQuietly(Closeable closeable) {
        // A null argument is ignored. Any Throwable from close is logged and never propagates.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
            Log2.warnWithCause("Papm.Common.FileUtils", "closeQuietly error.", t);
        }
    }

    /**
     * 将文件的数据移到输出流
     *
     * @param srcFile 需要被 copy 的文件
     * @param os 被 copy 的输出流
     */
    public static void copyFileToStream(File srcFile, OutputStream os) {
        // A null file, a missing file or a directory, or a null stream, is logged and skipped.
        if (srcFile == null || !NullSafeOps.safeFileExists(srcFile) || !srcFile.isFile() || os == null) {
            Log2.verbose("Papm.Common.FileUtils", "copyFileToStream argument invalid");
            return;
        }
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(srcFile));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = bis.read(buffer)) > 0) {
                os.write(buffer, 0, read);
            }
            // os is flushed but not closed, so the caller keeps ownership of it. Only the input
            // side is closed here.
            os.flush();
        } catch (Exception e) {
            Log2.warnWithCause("Papm.Common.FileUtils", "copyFileToStream error", e);
        } finally {
            closeQuietly(bis);
        }
    }


    /**
     * 逐行遍历一个文本文件
     *
     * @param file    目标文本文件
     * @param visitor 行数据访问器
     */
    public static void forEachLine(String file, LineVisitor visitor) {
        // Reads with FileReader in the default charset. Reading stops at end of file or after the
        // first line for which the visitor returns false. Exceptions thrown by the visitor are
        // caught here as well and end the walk.
        if (file == null || visitor == null) {
            Log2.debug("Papm.Common.FileUtils", "forEachLine: param not legal! return!");
            return;
        }
        try {
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
                String lineContent;
                // 读到文件末尾或访问器返回 false 时停止
                while ((null != (lineContent = bufferedReader.readLine()))
                        && visitor.visit(lineContent)) {
                }
            }
        } catch (Throwable t) {
            Log2.error("Papm.Common.FileUtils", "forEachLine", t);
        }
    }


    /**
     * A path is added when dir is not a directory or the depth is used up. Each level down
     * subtracts one from maxDepth. A directory whose listFiles is null adds nothing.
     */
    private static void collectFiles(File dir, List<String> container, int maxDepth) {
        if (!dir.isDirectory() || maxDepth <= 0) {
            container.add(NullSafeOps.safeGetFilePath(dir));
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file == null) {
                continue;
            }
            collectFiles(file, container, maxDepth - 1);
        }
    }

    public interface LineVisitor {
        // 返回true继续访问，返回false停止访问
        boolean visit(String lineContent);

        /**
         * Defaults to no consumer. FilteredLineVisitor overrides it to expose the consumer it
         * feeds.
         */
        default LineConsumer getConsumer() {
            return null;
        }
    }

    public interface LineConsumer {
        void accept(String lineContent);

        /**
         * The default payload is null and the default label is "".
         */
        default Object getPayload() {
            return null;
        }

        default String getLabel() { return "";};
    }

    public interface LineFilter {
        boolean test(String lineContent);
    }

    public static class FilteredLineVisitor implements LineVisitor {
        private LineFilter filter;
        private LineConsumer consumer;

        /**
         * With this constructor the consumer is null, so visit returns false on the first line and
         * forEachLine stops there.
         */
        public FilteredLineVisitor(){}
        public FilteredLineVisitor(LineFilter filter, LineConsumer consumer){
            this.filter = filter;
            this.consumer = consumer;
        }

        @Override
        public boolean visit(String lineContent) {
            // With no consumer there is nowhere to send lines, so the walk is ended.
            if (consumer == null) {
                return false;
            }
            // A null filter passes every line through.
            if (filter == null || filter.test(lineContent)) {
                consumer.accept(lineContent);
            }

            // true is returned even for lines the filter rejects, so filtering never stops the
            // walk.
            return true;
        }

        @Override
        public LineConsumer getConsumer() {
            return consumer;
        }
    }
}
